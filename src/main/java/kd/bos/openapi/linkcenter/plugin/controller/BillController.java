/*
 * Exposes bill endpoints under /bill. Query and count go to BillQueryService, save goes to a new
 * SaveService, and the eight status operations go to OperationService.executeOperation with a
 * default operation key. loadMeta gathers three metadata strings through DispatchServiceHelper.
 * Query, count and save wrap their results in CustomApiResult and log every failure. A KDException
 * keeps its own error code and message, while any other Throwable becomes ApiErrorCode.ERROR with
 * a fixed text. The status endpoints return whatever OperationService builds.
 */
package kd.bos.openapi.linkcenter.plugin.controller;

import com.alibaba.fastjson.JSON;

import javax.validation.constraints.NotNull;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.linkcenter.plugin.dto.ApiSaveItemData;
import kd.bos.openapi.linkcenter.plugin.dto.ApiSaveResult;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryRequest;
import kd.bos.openapi.linkcenter.plugin.dto.BillQueryResponse;
import kd.bos.openapi.linkcenter.plugin.dto.BillSaveRequest;
import kd.bos.openapi.linkcenter.plugin.dto.RuntimeMetadataReq;
import kd.bos.openapi.linkcenter.plugin.dto.RuntimeMetadataResp;
import kd.bos.openapi.linkcenter.plugin.dto.SaveResponse;
import kd.bos.openapi.linkcenter.plugin.dto.StatusConvertRequest;
import kd.bos.openapi.linkcenter.plugin.service.BillQueryService;
import kd.bos.openapi.linkcenter.plugin.service.OperationService;
import kd.bos.openapi.linkcenter.plugin.service.SaveService;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据管理服务
 */
@ApiController(value = "单据管理", desc = "单据管理")
@ApiMapping("/bill")
public class BillController extends BaseController {

  private static Log log = LogFactory.getLog(BillController.class);

  /**
   * 单据查询
   */
  @ApiPostMapping(value = "/query", desc = "查询表单")
  public CustomApiResult<BillQueryResponse> query(
      @NotNull @ApiParam("查询参数") BillQueryRequest request) {
    // Each branch below assigns result exactly once, so it is always set when returned.
    CustomApiResult<BillQueryResponse> result;
    try {
      BillQueryResponse response = BillQueryService.getInstance().query(request);
      result = CustomApiResult.success(response);
    } catch (KDException kdException) {
      // The caller gets the exception's own error code and message; the failure is logged after
      // the result is built.
      result = CustomApiResult.fail(kdException.getErrorCode().getCode(), kdException.getMessage());
      log.error("查询表单报错", kdException);
    } catch (Throwable e) {
      // Catching Throwable also covers Errors and runtime exceptions; the client sees only a fixed
      // text, and the cause is kept only in the log.
      result = CustomApiResult.fail(ApiErrorCode.ERROR.getStatusCode(), "查询表单报错");
      log.error("查询表单报错", e);
    }
    return result;
  }

  /**
   * 表单保存
   */
  @ApiPostMapping(value = "/save", desc = "保存表单")
  public CustomApiResult<SaveResponse> save(@NotNull @ApiParam("保存请求") BillSaveRequest saveRequest) {
    // isAnyBlank with one argument rejects a null, empty or whitespace-only formId. This check
    // runs even though the parameter is marked @NotNull, and it returns early without logging or
    // calling the service.
    if (saveRequest == null || saveRequest.getData() == null
        || StringUtils.isAnyBlank(saveRequest.getFormId())) {

      return CustomApiResult.fail(ApiErrorCode.Data_Invalid.getStatusCode(), "请求数据异常，请检查");
    }

    try {
      // A new SaveService is created on every call, unlike the shared getInstance() services used
      // by the other endpoints.
      ApiSaveResult apiSaveResult = new SaveService().save(saveRequest);
      // Success requires every item's billStatus to be true. For example, with two items where one
      // is false, the whole call fails and the message comes from fetchFirstErrorMessage.
      boolean match = apiSaveResult.getResult().stream().allMatch(ApiSaveItemData::isBillStatus);
      if (match) {
        // Only the first item is turned into the response, and the result list holds inserts
        // before updates.
        return CustomApiResult.success(SaveResponse.from(apiSaveResult.getResult().get(0)));
      } else {
        return CustomApiResult.fail(ApiErrorCode.ERROR.getStatusCode(),
            apiSaveResult.fetchFirstErrorMessage());
      }
    } catch (KDException kdException) {
      log.error("保存表单报错", kdException);
      return CustomApiResult.fail(kdException.getErrorCode().getCode(), kdException.getMessage());
    } catch (Throwable e) {
      log.error("保存表单报错", e);
      return CustomApiResult.fail(ApiErrorCode.ERROR.getStatusCode(), "保存表单报错");
    }
  }

  /**
   * 提交
   */
  @ApiPostMapping(value = "/submit", desc = "提交表单")
  public CustomApiResult<OperationResult> submit(@NotNull @ApiParam("提交表单") StatusConvertRequest convertRequest) {
    // firstNonBlank keeps the request's operationKey when it is non-blank, so "mysubmit" is sent
    // as is, while a null or blank key falls back to "submit". Each status endpoint below follows
    // this rule with its own default.
    return OperationService.getInstance().executeOperation(convertRequest,
        StringUtils.firstNonBlank(convertRequest.getOperationKey(), "submit"));
  }

  /**
   * 撤销
   */
  @ApiPostMapping(value = "/unsubmit", desc = "撤销表单")
  public CustomApiResult<OperationResult> unsubmit(@NotNull @ApiParam("撤销表单") StatusConvertRequest convertRequest) {
    return OperationService.getInstance().executeOperation(convertRequest,
        StringUtils.firstNonBlank(convertRequest.getOperationKey(), "unsubmit"));
  }

  /**
   * 审核
   */
  @ApiPostMapping(value = "/audit", desc = "审核表单")
  public CustomApiResult<OperationResult> audit(@NotNull @ApiParam("审核表单") StatusConvertRequest convertRequest) {
    return OperationService.getInstance().executeOperation(convertRequest,
        StringUtils.firstNonBlank(convertRequest.getOperationKey(), "audit"));
  }

  /**
   * 反审核
   */
  @ApiPostMapping(value = "/unaudit", desc = "反审核表单")
  public CustomApiResult<OperationResult> unaudit(@NotNull @ApiParam("反审核表单") StatusConvertRequest convertRequest) {
    return OperationService.getInstance().executeOperation(convertRequest,
        StringUtils.firstNonBlank(convertRequest.getOperationKey(), "unaudit"));
  }

  /**
   * 启用
   */
  @ApiPostMapping(value = "/enable", desc = "启用表单")
  public CustomApiResult<OperationResult> enable(@NotNull @ApiParam("启用表单") StatusConvertRequest convertRequest) {
    return OperationService.getInstance().executeOperation(convertRequest,
        StringUtils.firstNonBlank(convertRequest.getOperationKey(), "enable"));
  }

  /**
   * 禁用
   */
  @ApiPostMapping(value = "/disable", desc = "禁用表单")
  public CustomApiResult<OperationResult> disable(@NotNull @ApiParam("禁用表单") StatusConvertRequest convertRequest) {
    return OperationService.getInstance().executeOperation(convertRequest,
        StringUtils.firstNonBlank(convertRequest.getOperationKey(), "disable"));
  }

  /**
   * 删除
   */
  @ApiPostMapping(value = "/delete", desc = "删除表单")
  public CustomApiResult<OperationResult> delete(@NotNull @ApiParam("删除表单") StatusConvertRequest convertRequest) {
    return OperationService.getInstance().executeOperation(convertRequest,
        StringUtils.firstNonBlank(convertRequest.getOperationKey(), "delete"));
  }

  /**
   * 作废
   */
  @ApiPostMapping(value = "/invalid", desc = "作废表单")
  public CustomApiResult<OperationResult> invalid(@NotNull @ApiParam("作废表单") StatusConvertRequest convertRequest) {
    return OperationService.getInstance().executeOperation(convertRequest,
        StringUtils.firstNonBlank(convertRequest.getOperationKey(), "invalid"));
  }

  /**
   * 元数据获取
   */
  @ApiPostMapping(value = "/loadMeta", desc = "查询元数据")
  public CustomApiResult<RuntimeMetadataResp> loadMeta(
      @NotNull @ApiParam("元数据请求") RuntimeMetadataReq metadataRequest) {
    // Only a null appId becomes "bos"; an empty string is passed on unchanged. The three metadata
    // calls below have no try/catch, so any failure propagates out of this method.
    String appId = metadataRequest.getAppId() == null ? "bos" : metadataRequest.getAppId();
    // 元数据
    String entityMeta = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
        "MetadataService", "loadEntityMeta", new Object[]{metadataRequest.getFormId()});
    // 操作
    String operation = JSON.toJSONString(
        DispatchServiceHelper.invokeBOSServiceByAppId(appId, "MetadataService",
            "loadEntityAllOperationMeta", new Object[]{metadataRequest.getFormId()}));
    // 控件
    String control = (String) (DispatchServiceHelper.invokeBOSServiceByAppId(appId,
        "MetadataService", "getControls", new Object[]{metadataRequest.getFormId()}));

    // entityMeta and control are the String results of their calls as returned, while operation is
    // fastjson's serialization of the operation-meta call's result.
    RuntimeMetadataResp resp = new RuntimeMetadataResp();
    resp.setEntityMeta(entityMeta);
    resp.setOperation(operation);
    resp.setControl(control);

    return CustomApiResult.success(resp);
  }

  @ApiPostMapping(value = "/version", desc = "版本号")
  public CustomApiResult<String> version() {
    // Returns a constant string and takes no input.
    return CustomApiResult.success("0.0.7");
  }

  @ApiPostMapping(value = "/count", desc = "查询总数")
  public CustomApiResult<Long> count(@NotNull @ApiParam("查询参数") BillQueryRequest request) {
    CustomApiResult<Long> result;
    try {
      // Mirrors query's error handling; the primitive long count is boxed into
      // CustomApiResult<Long>.
      long response = BillQueryService.getInstance().count(request);
      result = CustomApiResult.success(response);
    } catch (KDException kdException) {
      result = CustomApiResult.fail(kdException.getErrorCode().getCode(), kdException.getMessage());
      log.error("查询总数报错", kdException);
    } catch (Throwable e) {
      result = CustomApiResult.fail(ApiErrorCode.ERROR.getStatusCode(), "查询总数报错");
      log.error("查询总数报错", e);
    }
    return result;
  }
}
