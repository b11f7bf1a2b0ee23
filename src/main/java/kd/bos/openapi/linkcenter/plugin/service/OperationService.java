/*
 * Runs a named operation on a single bill and wraps the outcome in a CustomApiResult.
 * executeOperation validates the request and builds an OperateOption in createOption from the
 * caller's extra options plus two fixed flags. It then calls OperationServiceHelper. On failure,
 * fetchErrorMessage condenses the result's error and validation messages into one text. The shared
 * instance has no instance fields.
 */
package kd.bos.openapi.linkcenter.plugin.service;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.linkcenter.plugin.dto.StatusConvertRequest;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行通用操作
 *
 */
public class OperationService {
    private static Log log = LogFactory.getLog(OperationService.class);
    private static final OperationService instance = new OperationService();

    public static OperationService getInstance() {
        return instance;
    }

    /**
     * 调用操作的数据转换接口
     */
    public CustomApiResult<OperationResult> executeOperation(StatusConvertRequest convertRequest, String operationNumber) {
        // A null request, or a blank formId or id, fails with Data_Invalid before any operation
        // runs.
        if (convertRequest == null || StringUtils.isAnyBlank(convertRequest.getFormId(), convertRequest.getId())) {
            return CustomApiResult.fail(ApiErrorCode.Data_Invalid.getStatusCode(), "请求数据异常，请检查");
        }
        // The id is wrapped in a one-element array, so each call acts on exactly one bill.
        OperationResult operationResult = OperationServiceHelper.executeOperate(operationNumber, convertRequest.getFormId(),
                new Object[]{convertRequest.getId()}, createOption(convertRequest.getExtOption()));
        if (!operationResult.isSuccess()) {
            return CustomApiResult.fail(ApiErrorCode.Data_UpdateFail.getStatusCode(), fetchErrorMessage(operationResult));
        }
        return CustomApiResult.success(operationResult);
    }


    /**
     * Copies each extOption entry as an option variable; a null or empty map adds nothing. The
     * ignorewarn and ignoreinteraction flags are written after the caller's entries on every call.
     * The method is protected, so subclasses can override it.
     */
    protected OperateOption createOption(Map<String, String> extOption) {
        OperateOption option = OperateOption.create();

        if (extOption != null && !extOption.isEmpty()) {
            for (Map.Entry<String, String> entry : extOption.entrySet()) {
                option.setVariableValue(entry.getKey(), entry.getValue());
            }
        }
        // ignore warn
        option.setVariableValue("ignorewarn", String.valueOf(true));
        // ignore interaction 不处理交互
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }


    /**
     * With no info entries it falls back to the result's own message, or 处理失败 when that is blank.
     * Up to 10 messages are joined with semicolons. Beyond that, only the first message is shown
     * with the total count, e.g. 12 errors give "first...等12处错误".
     */
    private String fetchErrorMessage(OperationResult operationResult) {
        List<IOperateInfo> iOperateInfos = operationResult.getAllErrorOrValidateInfo();

        if (iOperateInfos.isEmpty()) {
            return StringUtils.isNotBlank(operationResult.getMessage()) ? operationResult.getMessage() : "处理失败";
        }
        if (iOperateInfos.size() <= 10) {
            return iOperateInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(";"));
        }
        return MessageFormat.format("{0}...等{1}处错误", iOperateInfos.get(0).getMessage(), iOperateInfos.size());
    }


}
