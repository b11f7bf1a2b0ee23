package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DataStore;

// Stand-in for the host platform (not its real code): runs the operations of forms.json. An operation with a
// field moves it from one value to another; delete removes the bill; save checks the must-input
// fields and stores the bills.
public class OperationServiceHelper {
    /**
     * No operation plugin or validator runs here as it would on the platform: an operation only
     * checks and moves the field that forms.json names, or deletes the bill, and option is not
     * read.
     */
    public static OperationResult executeOperate(String operationKey, String formId, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject operation = findOperation(formId, operationKey, result);
        for (int i = 0; operation != null && i < ids.length; i++) {
            run(formId, operation, ids[i], result);
        }
        result.setSuccess(result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    /** Saves the objects that have every must-input field; another operation key then runs on them. */
    public static OperationResult executeOperate(String operationKey, String formId, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject operation = findOperation(formId, operationKey, result);
        for (int i = 0; operation != null && i < objects.length; i++) {
            int errors = result.getAllErrorOrValidateInfo().size();
            checkMustInput(formId, objects[i], objects[i], "", result);
            if (errors == result.getAllErrorOrValidateInfo().size()) {
                DataStore.save(objects[i]);
                saveAttachmentPanel(objects[i].getPkValue(), option.getVariableValue("attachmentpanel"));
                if ("save".equals(operationKey)) {
                    result.getSuccessPkIds().add(objects[i].getPkValue());
                } else {
                    run(formId, operation, objects[i].getPkValue(), result);
                }
            }
        }
        result.setSuccess(result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static JSONObject findOperation(String formId, String operationKey, OperationResult result) {
        for (Object operation : EntityMetadataCache.getForm(formId).getJSONArray("operations")) {
            if (((JSONObject) operation).getString("key").equals(operationKey)) {
                return (JSONObject) operation;
            }
        }
        result.setSuccess(false);
        result.setMessage("表单" + formId + "没有操作" + operationKey);
        return null;
    }

    private static void run(String formId, JSONObject operation, Object id, OperationResult result) {
        String key = operation.getString("key");
        String field = operation.getString("field");
        DynamicObject bill = DataStore.load(formId, id);
        if (bill == null) {
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(formId, id, "单据" + id + "不存在，不能执行操作" + key));
        } else if (field != null && !operation.getString("from").equals(bill.getString(field))) {
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(formId, bill.getPkValue(),
                    "单据" + id + "的" + field + "为" + bill.getString(field) + "，不能执行操作" + key));
        } else {
            if ("delete".equals(key)) {
                DataStore.delete(formId, bill.getPkValue());
            } else if (field != null) {
                bill.set(field, operation.getString("to"));
                DataStore.save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
    }

    private static void checkMustInput(String formId, DynamicObject bill, DynamicObject row, String where, OperationResult result) {
        for (DynamicProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.get(property);
            if (property instanceof FieldProp && ((FieldProp) property).isMustInput() && (value == null || "".equals(value))) {
                String entityKey = where.isEmpty() ? formId : row.getDataEntityType().getName();
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(entityKey, bill.getPkValue(), where + "字段" + property.getName() + "必须录入"));
            } else if (property instanceof EntryProp) {
                List<DynamicObject> rows = row.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    checkMustInput(formId, bill, rows.get(i), "分录" + property.getName() + "第" + (i + 1) + "行", result);
                }
            }
        }
    }

    /** The attachment panel option: JSON with AttachmentInfo, a list of attachments per panel. */
    private static void saveAttachmentPanel(Object billPkId, String attachmentPanel) {
        if (attachmentPanel == null) {
            return;
        }
        JSONObject panel = JSON.parseObject(attachmentPanel);
        JSONObject info = panel.getJSONObject("AttachmentInfo");
        for (String attKey : info.keySet()) {
            for (Object attachment : info.getJSONArray(attKey)) {
                AttachmentServiceHelper.store(panel.getString("FormId"), (Map<String, Object>) attachment, String.valueOf(billPkId), attKey, null);
            }
        }
    }
}
