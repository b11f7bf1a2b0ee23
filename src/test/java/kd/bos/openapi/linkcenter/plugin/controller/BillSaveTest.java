/*
 * Saves bills and materials through the controller and checks what was stored by querying it back.
 * Counts taken before and after show whether a failed save left anything behind. Each case builds
 * its request from the BILL template, which fixes the form and organization.
 */
package kd.bos.openapi.linkcenter.plugin.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryRequest;
import kd.bos.openapi.linkcenter.plugin.dto.BillSaveRequest;
import kd.bos.openapi.linkcenter.plugin.dto.SaveResponse;

import org.junit.jupiter.api.Test;

class BillSaveTest {

  /**
   * The first %s takes option fields, each ending in a comma. The second takes the bill number,
   * and the third takes extra data fields placed after org.
   */
  private static final String BILL = "{\"formId\":\"demo_bill\",%s\"data\":{\"billno\":\"%s\",\"org\":{\"number\":\"ORG-01\"},%s}}";

  private final BillController controller = new BillController();

  private CustomApiResult<SaveResponse> save(String json) {
    return controller.save(JSON.parseObject(json, BillSaveRequest.class));
  }

  private CustomApiResult<SaveResponse> saveBill(String options, String billNo, String data) {
    return save(String.format(BILL, options, billNo, data));
  }

  private List<Map<String, Object>> query(String formId, String fields, String field, Object value) {
    return controller.query(JSON.parseObject("{\"formId\":\"" + formId + "\",\"fields\":\"" + fields + "\",\"orderBys\":\"id\","
        + "\"filters\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"=\",\"value\":\"" + value + "\"}]}",
        BillQueryRequest.class)).getData().getRows();
  }

  private Map<String, Object> bill(String billNo) {
    // Reads one bill by number, with its status, org and entries. When numbers repeat it takes the
    // row with the lowest id.
    return query("demo_bill", "id,billno,remark,billstatus,org.number,entryentity.id,entryentity.qty,entryentity.material.number",
        "billno", billNo).get(0);
  }

  private long count() {
    return controller.count(JSON.parseObject("{\"formId\":\"demo_bill\",\"filters\":[]}", BillQueryRequest.class)).getData();
  }

  private static List<Map<String, Object>> entries(Map<String, Object> bill) {
    return (List<Map<String, Object>>) bill.get("entryentity");
  }

  @Test
  void insertsAndUpdatesABill() {
    long before = count();
    SaveResponse added = saveBill("", "S-1", "\"bizdate\":\"2026-12-01\",\"remark\":\"new\",\"entryentity\":"
        + "[{\"material\":{\"number\":\"MAT-01\"},\"qty\":2},{\"material\":{\"number\":\"MAT-02\"},\"qty\":3}]").getData();
    assertEquals("Add", added.getType());
    assertEquals("S-1", added.getNumber());
    assertEquals(before + 1, count());
    Map<String, Object> bill = bill("S-1");
    assertEquals(added.getId(), bill.get("id").toString());
    assertEquals("ORG-01", ((Map<?, ?>) bill.get("org")).get("number"));
    assertEquals("MAT-02", ((Map<?, ?>) entries(bill).get(1).get("material")).get("number"));

    Object secondRow = entries(bill).get(1).get("id");
    SaveResponse updated = saveBill("", "S-1", "\"id\":" + added.getId() + ",\"remark\":\"changed\","
        + "\"entryentity\":[{\"id\":" + secondRow + ",\"qty\":9}]").getData();
    assertEquals("Update", updated.getType());
    bill = bill("S-1");
    assertEquals("changed", bill.get("remark"));
    assertEquals(2, entries(bill).size());
    assertEquals(0, new java.math.BigDecimal("9").compareTo((java.math.BigDecimal) entries(bill).get(1).get("qty")));

    assertTrue(saveBill("\"overrideEntry\":\"true\",", "S-1", "\"id\":" + added.getId() + ",\"entryentity\":"
        + "[{\"id\":" + secondRow + ",\"qty\":4,\"material\":{\"number\":\"MAT-02\"}}]").isStatus());
    assertEquals(1, entries(bill("S-1")).size());
    assertEquals(secondRow, entries(bill("S-1")).get(0).get("id"));
  }

  @Test
  void zeroIdCountsAsNoId() {
    long before = count();
    for (String id : new String[] {"0", "\"0\""}) {
      String billNo = "T" + id.length();
      CustomApiResult<SaveResponse> saved = saveBill("", billNo, "\"id\":" + id + ",\"entryentity\":"
          + "[{\"id\":" + id + ",\"material\":{\"number\":\"MAT-01\"},\"qty\":1}]");
      assertTrue(saved.isStatus());
      assertEquals("Add", saved.getData().getType());
      Map<String, Object> bill = bill(billNo);
      assertEquals(saved.getData().getId(), bill.get("id").toString());
      assertEquals(1, entries(bill).size());
    }
    assertEquals(before + 2, count());
  }

  @Test
  void importTypeLimitsInsertAndUpdate() {
    assertEquals("通过id{300001}查找到数据已存在,不能新增",
        saveBill("\"importType\":\"new\",", "B-0001", "\"id\":300001").getMessage());
    assertEquals("通过候选键{id=}未找到需要修改的数据", saveBill("\"importType\":\"override\",", "S-2", "\"remark\":\"x\"").getMessage());
  }

  @Test
  void badValuesAndMissingFieldsStoreNothing() {
    long before = count();
    assertTrue(saveBill("", "S-3", "\"bizdate\":\"not-a-date\"").getMessage().contains("not-a-date"));
    assertTrue(save("{\"formId\":\"demo_bill\",\"data\":{\"billno\":\"S-3\",\"org\":{\"number\":\"ORG-99\"}}}").getMessage().contains("ORG-99"));
    assertTrue(save("{\"formId\":\"demo_bill\",\"data\":{\"org\":{\"number\":\"ORG-01\"}}}").getMessage().contains("billno"));
    assertTrue(saveBill("", "S-3", "\"entryentity\":[{\"qty\":1}]").getMessage().contains("material"));
    assertEquals("保存表单报错", saveBill("", "S-3", "\"entryentity\":\"x\"").getMessage());
    assertEquals(before, count());
    assertEquals("请求数据异常，请检查", save("{\"formId\":\" \",\"data\":{}}").getMessage());
    assertEquals("请求数据异常，请检查", save("{\"formId\":\"demo_bill\"}").getMessage());
  }

  @Test
  void auditedDataIsLockedUnlessBasedataOwnsItsMaster() {
    CustomApiResult<SaveResponse> audited = saveBill("", "B-0002", "\"id\":300002,\"remark\":\"x\"");
    assertFalse(audited.isStatus());
    assertEquals("已审核状态下的单据不允许修改", audited.getMessage());
    assertTrue(save("{\"formId\":\"demo_material\",\"data\":{\"id\":200001,\"number\":\"MAT-01\",\"name\":\"renamed\"}}").isStatus());
    assertEquals("renamed", query("demo_material", "name", "id", 200001).get(0).get("name"));
  }

  @Test
  void savesAttachmentsAndRunsTheOperationKey() {
    SaveResponse saved = saveBill("\"operationKey\":\"submit\",\"attachmentFields\":[\"attachmentfield\"],\"attachments\":"
        + "[{\"field\":\"attachmentpanel\",\"name\":\"panel.pdf\",\"url\":\"/panel.pdf\",\"size\":10}],", "S-4",
        "\"attachmentfield\":[{\"name\":\"field.png\",\"url\":\"/field.png\",\"size\":20}]").getData();
    assertEquals("B", bill("S-4").get("billstatus"));
    List<Map<String, Object>> stored = query("demo_bill", "attachmentfield", "id", saved.getId());
    String number = ((List<Map<String, Object>>) stored.get(0).get("attachmentfield")).get(0).get("number").toString();
    assertEquals("field.png", query("bos_attachment", "name", "number", number).get(0).get("name"));
    assertEquals("panel.pdf", query("bos_attachment", "name", "billpkid", saved.getId()).get(0).get("name"));
  }
}
