/*
 * Checks the query side of the controller against fixed demo data: the version string, form
 * metadata, filtered and paged queries, referenced and entry fields, permission filtering and
 * counting. Requests are written as JSON and bound to the request types. The rows helper fails the
 * test with the controller's message whenever a query reports failure.
 */
package kd.bos.openapi.linkcenter.plugin.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryRequest;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryResponse;
import kd.bos.openapi.linkcenter.plugin.dto.RuntimeMetadataReq;
import kd.bos.openapi.linkcenter.plugin.dto.RuntimeMetadataResp;

import org.junit.jupiter.api.Test;

class BillQueryTest {

  private final BillController controller = new BillController();

  private CustomApiResult<BillQueryResponse> query(String json) {
    return controller.query(JSON.parseObject(json, BillQueryRequest.class));
  }

  private List<Map<String, Object>> rows(String json) {
    CustomApiResult<BillQueryResponse> result = query(json);
    assertTrue(result.isStatus(), result.getMessage());
    return result.getData().getRows();
  }

  @Test
  void versionAndLoadMeta() {
    assertEquals("0.0.7", controller.version().getData());
    RuntimeMetadataResp meta = controller.loadMeta(JSON.parseObject("{\"formId\":\"demo_bill\"}", RuntimeMetadataReq.class)).getData();
    assertTrue(meta.getEntityMeta().contains("entryentity"));
    assertTrue(meta.getOperation().contains("audit"));
    assertTrue(meta.getControl().contains("billno"));
    assertThrows(KDBizException.class, () -> controller.loadMeta(JSON.parseObject("{\"formId\":\"nope\"}", RuntimeMetadataReq.class)));
  }

  @Test
  void queryAllRowsAndByFilters() {
    CustomApiResult<BillQueryResponse> all = query("{\"formId\":\"bos_org\",\"fields\":\"number\",\"filters\":[]}");
    assertEquals("[null]", all.getData().getFilter());
    assertEquals(2, all.getData().getRows().size());
    assertEquals("ORG-01", rows("{\"formId\":\"bos_org\",\"fields\":\"number\",\"filters\":"
        + "[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":\"ORG-01\"}]}").get(0).get("number"));
    assertEquals(2, rows("{\"formId\":\"bos_org\",\"fields\":\"number\",\"filters\":[{\"leftBracket\":\"(\",\"fieldName\":\"number\","
        + "\"compareType\":\"=\",\"value\":\"ORG-01\",\"logic\":\"or\"},{\"fieldName\":\"id\",\"compareType\":\"in\",\"value\":[\"100002\"],"
        + "\"rightBracket\":\")\"},{\"fieldName\":\"status\",\"compareType\":\"=\",\"value\":\"C\"}]}").size());
  }

  @Test
  void queryReadsReferencedAndEntryFields() {
    List<Map<String, Object>> bills = rows("{\"formId\":\"demo_bill\",\"fields\":\"billno,org.number,entryentity.qty,"
        + "entryentity.material.number\",\"filters\":[],\"orderBys\":\"billno\"}");
    assertEquals("ORG-01", ((Map<?, ?>) bills.get(0).get("org")).get("number"));
    List<Map<String, Object>> entries = (List<Map<String, Object>>) bills.get(0).get("entryentity");
    assertEquals(2, entries.size());
    assertEquals("MAT-02", ((Map<?, ?>) entries.get(1).get("material")).get("number"));
  }

  @Test
  void entryFilterKeepsOnlyMatchingEntryRowsAndPagesByBill() {
    String fields = "{\"formId\":\"demo_bill\",\"fields\":\"billno,entryentity.qty\",\"orderBys\":\"billno\",";
    List<Map<String, Object>> bills = rows(fields + "\"filters\":[{\"fieldName\":\"entryentity.qty\",\"compareType\":\">\",\"value\":\"4\"}]}");
    assertEquals(2, bills.size());
    for (Map<String, Object> bill : bills) {
      assertEquals(1, ((List<?>) bill.get("entryentity")).size());
    }
    List<Map<String, Object>> page = rows(fields + "\"pageSize\":1,\"filters\":[{\"fieldName\":\"entryentity.qty\",\"compareType\":\">\",\"value\":\"0\"}]}");
    assertEquals(1, page.size());
    assertEquals(2, ((List<?>) page.get(0).get("entryentity")).size());
  }

  @Test
  void pagesAndOrders() {
    List<Map<String, Object>> page = rows("{\"formId\":\"demo_material\",\"fields\":\"number,createorg.number\",\"filters\":[],"
        + "\"orderBys\":\"number desc\",\"pageNo\":2,\"pageSize\":1}");
    assertEquals(1, page.size());
    assertEquals("MAT-01", page.get(0).get("number"));
    assertEquals("ORG-01", ((Map<?, ?>) page.get(0).get("createorg")).get("number"));
  }

  @Test
  void permissionOrgsAreMergedWithTheCallersFilter() {
    System.setProperty("permOrgs", "100001");
    try {
      assertEquals(1, rows("{\"formId\":\"demo_bill\",\"fields\":\"billno\",\"filters\":[]}").size());
      CustomApiResult<BillQueryResponse> result = query("{\"formId\":\"demo_bill\",\"fields\":\"billno\",\"filters\":"
          + "[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":\"B-0002\"}]}");
      assertEquals("[org in (100001) AND billno = 'B-0002']", result.getData().getFilter());
      assertTrue(result.getData().getRows().isEmpty());
      System.setProperty("permOrgs", "");
      assertTrue(rows("{\"formId\":\"demo_bill\",\"fields\":\"billno\",\"filters\":[]}").isEmpty());
      assertEquals(0L, controller.count(JSON.parseObject("{\"formId\":\"demo_bill\",\"filters\":[]}", BillQueryRequest.class)).getData());
    } finally {
      System.clearProperty("permOrgs");
    }
  }

  @Test
  void countsAndReportsUnknownFields() {
    assertEquals(2L, controller.count(JSON.parseObject("{\"formId\":\"demo_bill\",\"filters\":[]}", BillQueryRequest.class)).getData());
    assertEquals(1L, controller.count(JSON.parseObject("{\"formId\":\"demo_bill\",\"filters\":"
        + "[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":\"B-0001\"}]}", BillQueryRequest.class)).getData());
    CustomApiResult<BillQueryResponse> unknown = query("{\"formId\":\"demo_bill\",\"filters\":"
        + "[{\"fieldName\":\"nope\",\"compareType\":\"=\",\"value\":\"1\"}]}");
    assertFalse(unknown.isStatus());
    assertTrue(unknown.getMessage().contains("nope"));
    assertEquals("查询表单报错", query("{\"formId\":\"demo_bill\",\"fields\":\"billno\"}").getMessage());
    assertEquals("查询总数报错", controller.count(JSON.parseObject("{\"formId\":\"demo_bill\"}", BillQueryRequest.class)).getMessage());
  }
}
