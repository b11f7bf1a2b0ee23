/*
 * Drives each bill operation endpoint on a freshly saved demo bill and checks the effect by
 * querying the bill back. Every test saves its own bill with a distinct number. Later calls depend
 * on the state earlier ones left, so the order of calls matters.
 */
package kd.bos.openapi.linkcenter.plugin.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryRequest;
import kd.bos.openapi.linkcenter.plugin.dto.BillSaveRequest;
import kd.bos.openapi.linkcenter.plugin.dto.StatusConvertRequest;

import org.junit.jupiter.api.Test;

class BillOperationTest {

  private final BillController controller = new BillController();

  /**
   * Saves a minimal demo_bill with the given number and organization ORG-01, then returns the new
   * bill's ID.
   */
  private String newBill(String billNo) {
    return controller.save(JSON.parseObject("{\"formId\":\"demo_bill\",\"data\":{\"billno\":\"" + billNo
        + "\",\"org\":{\"number\":\"ORG-01\"}}}", BillSaveRequest.class)).getData().getId();
  }

  private static StatusConvertRequest request(String id, String operationKey) {
    return JSON.parseObject("{\"formId\":\"demo_bill\",\"id\":\"" + id + "\",\"operationKey\":" + JSON.toJSONString(operationKey) + "}",
        StatusConvertRequest.class);
  }

  private List<Map<String, Object>> rows(String id) {
    return controller.query(JSON.parseObject("{\"formId\":\"demo_bill\",\"fields\":\"billstatus,enable,cancelstatus\",\"filters\":"
        + "[{\"fieldName\":\"id\",\"compareType\":\"=\",\"value\":\"" + id + "\"}]}", BillQueryRequest.class)).getData().getRows();
  }

  /**
   * Sends a null operation key, so the endpoint's own operation runs. It then asserts success,
   * that the first success key is this bill, and that the named field of the bill's row holds the
   * expected code.
   */
  private void run(Function<StatusConvertRequest, CustomApiResult<OperationResult>> endpoint, String id, String field, String expected) {
    CustomApiResult<OperationResult> result = endpoint.apply(request(id, null));
    assertTrue(result.isStatus(), result.getMessage());
    assertEquals(id, result.getData().getSuccessPkIds().get(0).toString());
    assertEquals(expected, rows(id).get(0).get(field));
  }

  @Test
  void everyOperationMovesTheBill() {
    String id = newBill("O-1");
    run(controller::submit, id, "billstatus", "B");
    run(controller::audit, id, "billstatus", "C");
    run(controller::unaudit, id, "billstatus", "A");
    run(controller::submit, id, "billstatus", "B");
    run(controller::unsubmit, id, "billstatus", "A");
    run(controller::disable, id, "enable", "0");
    run(controller::enable, id, "enable", "1");
    run(controller::invalid, id, "cancelstatus", "B");
    assertTrue(controller.delete(request(id, null)).isStatus());
    assertTrue(rows(id).isEmpty());
  }

  @Test
  void operationKeyOverridesTheEndpointsOperation() {
    String id = newBill("O-2");
    controller.submit(request(id, null));
    assertTrue(controller.submit(request(id, "audit")).isStatus());
    assertEquals("C", rows(id).get(0).get("billstatus"));
  }

  @Test
  void failuresNameTheBillAndTheOperation() {
    String id = newBill("O-3");
    CustomApiResult<OperationResult> audit = controller.audit(request(id, null));
    assertFalse(audit.isStatus());
    assertTrue(audit.getMessage().contains(id) && audit.getMessage().contains("audit"), audit.getMessage());
    assertTrue(controller.delete(request("300002", null)).getMessage().contains("300002"));
    assertTrue(controller.submit(request("999", null)).getMessage().contains("999"));
    assertEquals("请求数据异常，请检查", controller.submit(request(" ", null)).getMessage());
    assertEquals("请求数据异常，请检查", controller.audit(JSON.parseObject("{\"id\":\"1\"}", StatusConvertRequest.class)).getMessage());
  }
}
