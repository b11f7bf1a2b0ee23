/*
 * Saves one bill or base-data record received through the open API. buildSaveParam first turns the
 * request into a SaveParam. That param holds the import options, the attachment options and a key
 * map that uses "id" for the header and for every entry entity. classifyByKey then looks the
 * record up by id and header keys and puts it in the insert or the update list. executeSave loads
 * or creates the record in the data model of a web API form view, and resolve checks the mode and
 * entry keys, converts the source map and fires the plugin import events. One operation call then
 * saves every bill that converted, and its errors are mapped back to per-bill results keyed by
 * primary key. The view, blank template, converter and permission result are created on first use
 * and reused by later calls on the same instance.
 */
package kd.bos.openapi.linkcenter.plugin.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.linkcenter.plugin.dto.ApiSaveItemData;
import kd.bos.openapi.linkcenter.plugin.dto.ApiSaveResult;
import kd.bos.openapi.linkcenter.plugin.dto.ApiSaveRowErrorData;
import kd.bos.openapi.linkcenter.plugin.dto.AttachmentRequest;
import kd.bos.openapi.linkcenter.plugin.dto.BillSaveRequest;
import kd.bos.openapi.linkcenter.plugin.dto.Option;
import kd.bos.openapi.linkcenter.plugin.dto.SaveDataConvertResult;
import kd.bos.openapi.linkcenter.plugin.dto.SaveParam;
import kd.bos.openapi.service.save.service.convert.FormatConverter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class SaveService extends BaseService {
    /**
     * Written to only by queryId, which logs a warning when the incoming id cannot be cast to the
     * primary key type and is dropped.
     */
    private static Log log = LogFactory.getLog(SaveService.class);

    // 保存参数
    private SaveParam param;

    // 保存选项
    private Map<String, Object> options;

    // 用户自定义选项
    private Map<String, Object> userOptions;

    // 表单视图
    private IFormView view;

    // 表单ID
    private String formId;

    // 新单数据模板对象
    private DynamicObject blankDataEntity;

    // 数据转换器
    private OperateDataConverter dataConverter;

    // 有权限的对象结果集
    private HasPermDimObjResult hasPermOrgResult;

    // 数据转换顺序
    private List<String> dataConvertOrder = new ArrayList<>();

    /**
     * Both option maps start empty so that preExecute and getOperateOption can fill and read them
     * without null checks; param, view and formId stay null until save runs.
     */
    public SaveService() {
        this.options = new HashMap<>();
        this.userOptions = new HashMap<>();
    }

    /**
     * 根据选项返回是否仅修改模式
     *
     * @return
     */
    private boolean current_override() {
        // The check is case-sensitive and reads the camel-case "importType" key. A missing option
        // or any value other than exactly "override" gives false, and then both existing and new
        // records are accepted.
        return options != null && options.get("importType") != null && options.get("importType").equals("override");
    }

    /**
     * 根据选项返回是否仅新增模式
     *
     * @return
     */
    private boolean current_new() {
        // True only for the exact value "new". current_override and current_new are never both
        // true, and both are false when the request gives no import type.
        return options != null && options.get("importType") != null && options.get("importType").equals("new");
    }

    /**
     * fireAfterImportData 选项控制导入单据是否执行插件的afterImportData 默认值true
     */
    private boolean current_fireAfterImportData() {
        // A missing or blank value keeps the default of true. Any other value goes through
        // Boolean.parseBoolean, so "TRUE" gives true while "yes" or "1" gives false. resolve later
        // ANDs this with the flag returned by the before-import event.
        boolean fireAfterImportData = true;
        if (this.options != null) {
            Object paramValue = this.options.get("fireAfterImportData");
            // 为空时默认为true,有值执行判断
            fireAfterImportData = StringUtils.isBlank(paramValue) || Boolean.parseBoolean(paramValue.toString());
        }
        return fireAfterImportData;
    }

    /**
     * <B>初始化</B>
     *
     * @param param 保存数据
     */
    private void initialize(SaveParam param) {
        // formId must be set before getView, because createShowParameter reads this.formId. The
        // view is built only on the first call, so later saves on the same instance reuse it even
        // if the form id changes.
        this.formId = param.getFormId();
        getView();
    }

    /**
     * 预执行，将部分保存选项记录下来，后续生效。
     *
     * @param extOption
     */
    public void preExecute(Map<String, String> extOption) {
        // Marks the single data map as bill index 0. executeSave and resolve parse "_index_" back
        // as the bill index, and it is the key into the convert result's error map. These two
        // lines dereference param, so save must assign it before calling this method.
        this.param.getData().put("_index_", 0);
        this.param.getData().put("rowNum", this.param.getData().get("_index_"));
        if (this.param != null) {
            if (this.param.getOption() != null) {
                for (Option item : this.param.getOption()) {
                    this.options.put(item.getKey(), item.getValues());
                }
                // 兼容平台关于当前模式的大小写写法
                if (this.options.containsKey("importType")) {
                    // Copies the import type under the lower-case key as well. The options map is
                    // handed to the import plugin events, and they can then read either spelling.
                    this.options.put("importtype", this.options.get("importType"));
                }
            }

            // Attachment options go to userOptions, not options, because only userOptions are
            // passed on as operation variables by getOperateOption.
            if (this.param.getAttachmentOptions() != null) {
                for (Option item : this.param.getAttachmentOptions()) {
                    this.userOptions.put(item.getKey(), item.getValues());
                }
            }

            // Extension options are copied after the attachment options, so an extension key such
            // as "attachmentpanel" replaces the value built from the request's attachments.
            if (extOption != null && !extOption.isEmpty()) {
                for (Map.Entry<String, String> entry : extOption.entrySet()) {
                    this.userOptions.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The app id is stored even when the request carries no options, so event plugins always
        // find "appid" in the map they receive.
        this.options.put("appid", this.param.getAppId());
    }

    /**
     * <B>取得视图</B>
     *
     * @return 视图
     */
    protected IFormView getView() {
        // The view is created lazily and cached. getView is the only path into createView, so each
        // instance builds at most one view.
        if (this.view == null) {
            createView();
        }
        return this.view;
    }

    // *** 私有方法

    /**
     * <B>视图创建</B>
     */
    private void createView() {
        // The show parameter carries only the form id. The same parameter object is used both to
        // create the web API view and to initialize it, and the model of that view is the one
        // executeSave fills.
        FormShowParameter parameter = createShowParameter();
        this.view = parameter.createViewForWebApi();
        this.view.initialize(parameter);
    }

    /**
     * 根据参数构建视图
     *
     * @return 视图参数
     */
    @SuppressWarnings("deprecation")
    private FormShowParameter createShowParameter() {
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("formId", this.formId);
        return FormShowParameter.createFormShowParameter(mapParam);
    }

    /**
     * 按照给定情形保存数据
     *
     * @param saveRequest 保存请求对象
     * @return 保存结果
     */
    public ApiSaveResult save(BillSaveRequest saveRequest) {
        // The order matters. buildSaveParam converts the JSON values and builds the key map.
        // initialize needs the form id. preExecute writes "_index_" and the options before
        // classifyByKey queries the database and adds "_pkid_", "_keymapid_" or "id" to the data.
        this.param = buildSaveParam(saveRequest);
        initialize(this.param);
        preExecute(saveRequest.getExtOption());
        List<Map<String, Object>> insertList = new ArrayList<>(); // 需做新增操作的数据集
        List<Map<String, Object>> updateList = new ArrayList<>(); // 需要做变更操作的数据集
        // The request holds one data map, so it ends up in exactly one of the two lists and the
        // other stays empty.
        classifyByKey(param, insertList, updateList);
        // Java evaluates the arguments left to right, so inserts run before updates. The empty
        // list returns an empty result without touching the model.
        return ApiSaveResult.of(batchInsert(insertList), batchUpdate(updateList));
    }

    /**
     * 批量新增
     *
     * @param insertList 增数据
     */
    private List<ApiSaveItemData> batchInsert(List<Map<String, Object>> insertList) {
        // An empty or null list skips executeSave entirely, so no init event fires for it.
        return CollectionUtils.isEmpty(insertList) ? Collections.emptyList() : executeSave(insertList, true);
    }

    /**
     * 批量修改
     *
     * @param updateList 改数据
     */
    private List<ApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList) {
        // Same guard as batchInsert, with isInsert false so that resolve loads the existing record
        // instead of creating one.
        return CollectionUtils.isEmpty(updateList) ? Collections.emptyList() : executeSave(updateList, false);
    }

    /**
     * Each source map is loaded or created in the shared model and converted by resolve. Bills
     * that convert without errors are collected and saved with one executeOperate call. Results
     * are kept in a map keyed by the primary key as a string, because operation errors and success
     * ids are matched back by that key.
     */
    private List<ApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert) {
        List<DynamicObject> billObjs = new ArrayList<>();
        IDataModel model = getView().getModel();
        // The variable is put on the model before any import event fires, so plugin handlers run
        // with it already set.
        model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
        // 触发导入初始化事件，插件可在此取消导入
        ModelEventProxy eventProxy = (ModelEventProxy) model.getService(ModelEventProxy.class);
        if (eventProxy != null) {
            InitImportDataEventArgs initImportDataEventArgs = new InitImportDataEventArgs(model, sourceDatas, options, dataConvertOrder);
            eventProxy.fireInitImportData(initImportDataEventArgs);
            List<ApiSaveItemData> initResults = new ArrayList<>();
            // Only cancel messages filed under index 0 are read. All their lists are merged into
            // one set, so a message repeated by several plugins appears once. When any exist, a
            // single failed result is returned and nothing is converted or saved.
            Collection<List<String>> messages = initImportDataEventArgs.getCancelMessage(0).values();
            if (!messages.isEmpty()) {
                ApiSaveItemData importInitResult = new ApiSaveItemData();
                // 初始化事件中取消导入时，错误信息默认索引值为0
                importInitResult.setBillIndex(0);
                setKeys(model, importInitResult, this.param.getData());
                List<ApiSaveRowErrorData> errors = new ArrayList<>();
                ApiSaveRowErrorData saveRowErrorData = new ApiSaveRowErrorData();
                HashSet<String> rowMessages = new HashSet<>();
                for (List<String> message : messages) {
                    rowMessages.addAll(message);
                }
                saveRowErrorData.setRowMsg(rowMessages);
                errors.add(saveRowErrorData);
                importInitResult.setErrors(errors);
                initResults.add(importInitResult);
            }

            if (!initResults.isEmpty()) {
                return initResults;
            }
        }
        // convertResult is shared by all bills in the loop. Its success flag is set back to true
        // after each failure so that the next bill starts clean.
        Map<String, ApiSaveItemData> results = new HashMap<>(sourceDatas.size());
        SaveDataConvertResult convertResult = SaveDataConvertResult.of(System.currentTimeMillis());
        for (Map<String, Object> sourceData : sourceDatas) {
            ApiSaveItemData apiSaveData = new ApiSaveItemData();
            // String.valueOf makes an Integer 0, a Long 0 and the string "0" all match, and any of
            // them is dropped so the record is treated as having no id.
            if ("0".equals(String.valueOf(sourceData.get("id")))) {
                // id为0视为未传入id
                sourceData.remove("id");
            }
            // 遍历所有分录实体，清除值为0的分录id
            Set<String> entityKeys = model.getDataEntityType().getAllEntities().keySet();
            for (String entitykey : entityKeys) {
                if (sourceData.get(entitykey) != null) {
                    removeId(sourceData, entitykey);
                    List<Map<String, Object>> entrys = (List<Map<String, Object>>) (sourceData.get(entitykey));
                    for (Map<String, Object> entry : entrys) {
                        for (String subkey : entityKeys) {
                            if (entry.get(subkey) != null) {
                                removeId(entry, subkey);
                            }
                        }
                    }
                }
            }
            // The keys are filled before resolve, so the id reported here is the incoming one.
            // setBillNo overwrites it with the saved id when the operation succeeds.
            setKeys(model, apiSaveData, sourceData);
            resolve(model, sourceData, isInsert, convertResult);
            // This is read after resolve, so an id generated there becomes the result key. When
            // there is still no id, the fresh Object's toString gives a key that no other bill
            // shares.
            String pkValue = sourceData.getOrDefault("id", new Object()).toString();
            int index = Integer.parseInt(sourceData.get("_index_").toString());
            apiSaveData.setBillIndex(index);
            results.put(pkValue, apiSaveData);
            // model.getDataEntity is collected only when conversion succeeded. On failure, the
            // error that resolve stored under this bill's index is copied to the result and the
            // bill is not saved.
            if (convertResult.isSuccess()) {
                apiSaveData.setBillStatus(true);
                billObjs.add(model.getDataEntity(true));
            } else {
                apiSaveData.setBillStatus(false);
                apiSaveData.getErrors().add(convertResult.getErrorInfos().get(index));
                convertResult.setSuccess(true);
            }
        }
        convertResult.setEndTime(System.currentTimeMillis());
        // Every bill that converted is passed in one operation call, using the operation number
        // and the options built from userOptions.
        if (!billObjs.isEmpty()) {
            OperationResult result =
                    OperationServiceHelper.executeOperate(getOperationNumber(), model.getDataEntityType().getName(), billObjs.toArray(new DynamicObject[billObjs.size()]), getOperateOption());
            // All results are first marked failed. setBillNo then sets success back only for the
            // ids the operation reports as saved, so a bill that converted but failed validation
            // ends up false.
            for (ApiSaveItemData itemData : results.values()) {
                itemData.setBillStatus(false);
            }
            setBillNo(model, results, result);
            // Each error or validation info becomes a row error. An error on the header entity
            // carries no keys. For an entry-level error, the source map whose "id" equals the
            // error's pk is found, with the pk parsed to Long when the primary key is a LongProp,
            // and the values of that entity's key fields are copied from it.
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo)operateInfo;
                ApiSaveRowErrorData saveErrorData = new ApiSaveRowErrorData();
                saveErrorData.setEntityKey(operateErrorInfo.getEntityKey());
                PKFieldProp pkProp = (PKFieldProp)model.getDataEntityType().getPrimaryKey();
                if (operateErrorInfo.getEntityKey().equals(this.formId)) {
                    saveErrorData.setKeys(null);
                } else {
                    // 适配分录情况 key匹配Keymap中的key
                    if (this.param.getKeyMap().get(operateErrorInfo.getEntityKey()) != null) {
                        for (String entityKey : this.param.getKeyMap().get(operateErrorInfo.getEntityKey())) {
                            Map<String, Object> objectMap =
                                    sourceDatas.stream().filter(item -> item.get("id").equals(pkProp instanceof LongProp ? Long.parseLong(operateErrorInfo.getPkValue().toString()) : operateErrorInfo.getPkValue())).findFirst().get();
                            if (entityKey.contains(".")) {
                                Object sourceBaseDataValue = getSourceBaseDataValue(objectMap, entityKey);
                                saveErrorData.getKeys().put(entityKey, sourceBaseDataValue.toString());
                            } else {
                                String sValue = objectMap.getOrDefault(entityKey, "").toString();
                                saveErrorData.getKeys().put(entityKey, sValue);
                            }
                        }
                    }
                }
                saveErrorData.getRowMsg().add(operateErrorInfo.getMessage());
                // The error is attached through the pk string, which works because results were
                // keyed by the same string form of the id in the loop above.
                results.get(operateErrorInfo.getPkValue().toString()).getErrors().add(saveErrorData);
            }
            // 操作结果只有整体消息而无明细错误时
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(result.getMessage()) && CollectionUtils.isEmpty(result.getAllErrorOrValidateInfo())) {
                ApiSaveRowErrorData saveErrorData = new ApiSaveRowErrorData();
                saveErrorData.getRowMsg().add(result.getMessage());
                // 没有错误数据的赋值异常信息（包含整个单据的异常）
                for (ApiSaveItemData itemData : results.values()) {
                    if (!itemData.isBillStatus() && itemData.getErrors().isEmpty()) {
                        itemData.getErrors().add(saveErrorData);
                    }
                }
            }

        }
        // The results come back in HashMap order, not in input order; billIndex on each item
        // identifies the bill.
        return results.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * 取得操作编码，未指定时为save
     *
     * @return
     */
    public String getOperationNumber() {
        // The operation falls back to "save" when the option is missing, null or an empty string.
        // For example operationKey "submit" returns "submit", while "" returns "save".
        if (options != null && options.get("operationKey") != null) {
            String operationKey = options.get("operationKey").toString();
            if (org.apache.commons.lang3.StringUtils.isEmpty(operationKey)) {
                return "save";
            } else {
                return operationKey;
            }
        } else {
            return "save";
        }
    }

    /**
     * 保存成功后回填单据编号和ID
     * 
     * @param model
     * @param results
     * @param result
     */
    private void setBillNo(IDataModel model, Map<String, ApiSaveItemData> results, OperationResult result) {

        // The cast requires the form to be a bill type. A bill number is read only when the type
        // names a bill number field whose property has an alias. One query then fetches id and
        // number for all saved ids, and each saved bill that is in results gets its status, id and
        // number.
        BillEntityType type = (BillEntityType)model.getDataEntityType();
        String billNo = type.getBillNo();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(billNo) && org.apache.commons.lang3.StringUtils.isNotEmpty(type.getProperty(billNo).getAlias())) {
            // 一次查询出所有的单据ID 和 billNo
            String selectFields = "id".concat(",").concat(billNo);
            // The "in" filter takes the whole success id list, so the number of queries does not
            // grow with the number of saved bills.
            DynamicObjectCollection returnFields = QueryServiceHelper.query(this.formId, selectFields, new QFilter[] {new QFilter("id", "in", result.getSuccessPkIds())});
            // 批量取值
            for (Object successPkId : result.getSuccessPkIds()) {
                String sPkId = successPkId.toString();
                ApiSaveItemData apiSaveData = results.get(sPkId);
                if (apiSaveData != null) {
                    apiSaveData.setBillStatus(true);
                    DynamicObject row =
                            returnFields.stream().filter(i -> i.getString("id").equals(sPkId)).findFirst().get();
                    apiSaveData.setNumber(row.getString(billNo));
                    apiSaveData.setId(sPkId);
                }
            }
        } else {
            // 未配置单据编号
            for (Object successPkId : result.getSuccessPkIds()) {
                // Without a stored bill number field, only the success flag and the id are filled;
                // the number stays unset.
                String sPkId = successPkId.toString();
                ApiSaveItemData apiSaveData = results.get(sPkId);
                if (apiSaveData != null) {
                    apiSaveData.setBillStatus(true);
                    apiSaveData.setId(sPkId);
                }
            }
        }
    }

    /**
     * <B>解析</B><BR>
     * 校验并将传入数据转换到模型中,出错时将错误信息记录到操作结果。
     *
     * @param model 针对单据对象构建的模型
     * @param sourceData 操作数据
     * @param insert 是否新增数据,若false则指明修改数据
     * @param result 操作结果
     */
    private void resolve(final IDataModel model, final Map<String, Object> sourceData, final boolean insert, final SaveDataConvertResult result) {
        // The lambda runs inside createNewData or load, after the entity exists in the model. It
        // returns a failed OperationResult whose message is the JSON of an index-to-messages map.
        // The catch below reads a KDBizException message either as plain text or as that JSON map.
        try {
            prepareDataEntity(model, sourceData, insert, () -> {
                // Validation messages collect under index 0. If any exist, the method returns
                // before converting, so no data is written into the model.
                Map<Integer, List<String>> optionval = new HashMap<>();
                List<String> vals = new ArrayList<>();
                optionval.put(0, vals);
                // 格式转换
                FormatConverter formatConverter = new FormatConverter();
                // FormatConverter rewrites sourceData in place for this entity, and any errors it
                // reports are added to the validation messages.
                formatConverter.replaceParamData(sourceData, model.getDataEntityType().getName());
                if (formatConverter.geterrorInfos() != null && formatConverter.geterrorInfos().size() > 0) {
                    vals.addAll(formatConverter.geterrorInfos());
                }
                // 通过传入id查得的id
                Object pkId = sourceData.get("_pkid_");
                // 通过候选键查得的id
                Object keyMapId = sourceData.get("_keymapid_");
                // 构建主表候选键数据
                Map<String, String> keyValues = new HashMap<>(param.getKeyMap().get("$").size());
                for (String key : param.getKeyMap().get("$")) {
                    keysAppend(model, sourceData, keyValues, new StringBuilder(), key);
                }
                // The check is skipped in new-only mode. It fails when a record was found by id
                // but the candidate key lookup returned a different id or none, for example pkId
                // 100 and keyMapId 200.
                if (!current_new() && pkId != null && !pkId.equals(keyMapId)) {
                    vals.add(String.format(ResManager.loadKDString("传入id{%1$s}与通过候选键%2$s获取id{%3$s}不一致", "AbstractSaveService_0", "bos-open-service"), pkId, keyValues.toString(), keyMapId));
                }
                // 确定要更新的单据不存在
                if (current_override() && insert) {
                    Object id = sourceData.get("id");
                    if (id != null) {
                        vals.add(String.format(ResManager.loadKDString("通过id{%s}未找到需要修改的数据", "AbstractSaveService_1", "bos-open-service"), id));
                    } else {
                        vals.add(String.format(ResManager.loadKDString("通过候选键%s未找到需要修改的数据", "AbstractSaveService_2", "bos-open-service"), keyValues.toString()));
                    }
                }
                // 确定只新增时数据已存在
                if (current_new() && (!insert)) {
                    Object id = sourceData.get("_pkid_");
                    if (id != null) {
                        vals.add(String.format(ResManager.loadKDString("通过id{%s}查找到数据已存在,不能新增", "AbstractSaveService_3", "bos-open-service"), id));
                    } else {
                        vals.add(String.format(ResManager.loadKDString("通过候选键%s查找到数据已存在,不能新增", "AbstractSaveService_4", "bos-open-service"), keyValues.toString()));
                    }
                }
                // 分录信息判断
                entryVals(model, sourceData, insert, vals);
                if (!vals.isEmpty()) {
                    return buildInitResult(optionval);
                }
                // The same converter is reused across bills. An existing primary key in the model
                // means the converter modifies; an empty one means a new record.
                OperateDataConverter convert = getDataConverter(model);
                PKFieldProp pkProp = (PKFieldProp)model.getDataEntityType().getPrimaryKey();
                // 主键为空视为新增
                Object pkValue = model.getDataEntity().getPkValue();
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    convert.setModify(true);
                } else {
                    convert.setModify(false);
                    // 新增且未传入id则生成ID
                    if (sourceData.get("id") == null) {
                        if (pkProp instanceof LongProp) {
                            model.getDataEntity().set(pkProp, DBServiceHelper.genGlobalLongId());
                            sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
                        } else if (pkProp instanceof VarcharProp) {
                            model.getDataEntity().set(pkProp, DBServiceHelper.genStringId());
                            sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
                        }
                    }
                }
                // 设置数据转换顺序
                convert.setDataConvertOrder(this.dataConvertOrder);
                // 转换期间忽略重新加载数据模型
                model.putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
                // Errors found during conversion collect in this map, and buildInitResult turns a
                // non-empty map into a failed result.
                Map<Integer, List<String>> contextErrorMap = convert.getContextErrorInfo();
                boolean fireAfterImportData = current_fireAfterImportData();
                // 触发导入事件入口
                ModelEventProxy eventProxy = convert.getModelEventProxy();
                if (eventProxy != null) {
                    // 导入前置事件入口
                    BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(model, sourceData, convert.getBasePKs(), options);
                    eventProxy.fireBeforeImportData(e);
                    convert.setCheckImportable(e.isCheckImportable());
                    fireAfterImportData = fireAfterImportData && e.isFireAfterImportData();
                    // 取消导入事件入口
                    if (e.isCancel()) {
                        mergeCancelMessages(e.getCancelMessages(), contextErrorMap);
                        return buildInitResult(contextErrorMap);
                    }
                }

                boolean overrideEntry = false;
                // 处理分录选项
                if (null != options.get("OverrideEntry")) {
                    overrideEntry = Boolean.parseBoolean(options.get("OverrideEntry").toString());
                    if (convert.isModify() && !overrideEntry) {
                        // 修改且不覆盖分录时，按主键匹配分录行
                        convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey); // 分录行数据填入方式采用id
                    } else if (!convert.isModify()) {
                        // 新增状态
                        convert.setEntyRowMatchStyle(EntyRowMatchStyle.Postion); // 分录行数据填入方式采用位置匹配
                    }
                } else {
                    convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey); // 分录行数据填入方式采用id
                }

                // The three calls run in this order for data index 0: filter the base data
                // options, cache the base data pks, then write the values into the model's data
                // entity.
                convert.filterBasedatas(sourceData, model.getDataEntity(), 0); // 过滤基础资料选项
                convert.cacheBasedataPKIds(); // 缓存PK集合
                convert.convertComplexProperty(sourceData, model.getDataEntity(), 0); // 转换单据
                // The "_ERROR_DATA_" marker in sourceData means conversion failed. The
                // after-import event is then skipped, and the result is marked failed even when
                // the error map is empty.
                boolean errorOccurred = (sourceData.get("_ERROR_DATA_") != null);
                if (!errorOccurred && eventProxy != null && fireAfterImportData) {
                    ImportDataEventArgs e = new ImportDataEventArgs(model, sourceData, convert.getBasePKs(), options);
                    eventProxy.fireAfterImportData(e);
                    if (e.isCancel()) {
                        // 合并两个来源的消息
                        mergeCancelMessages(e.getCancelMessages(), contextErrorMap);
                        return buildInitResult(contextErrorMap);
                    }
                }
                // Empty entry rows are removed before the reload flag is cleared and the result is
                // built, so they are not included in the saved entity.
                model.clearNoDataRow(); // 去掉空的分录行
                model.removeContextVariable("IGNORE_RELOADDATAMODEL");
                OperationResult initResult = buildInitResult(contextErrorMap);
                if (errorOccurred) {
                    initResult.setSuccess(false);
                }
                return initResult;
            });
        } catch (KDBizException e) {
            result.setSuccess(false);
            ApiSaveRowErrorData ed = new ApiSaveRowErrorData();
            ed.setEntityKey(model.getDataEntityType().getName());
            String eMessage = e.getMessage();
            if (!JSONObject.isValid(e.getMessage())) {
                ed.getRowMsg().add(eMessage);
            } else {
                // A JSON message is read as the index-to-list map that buildInitResult writes.
                // Only the message lists are used and the keys are ignored, so all messages are
                // flattened into one set.
                Map<Integer, List<String>> hashMap = JSONObject.parseObject(eMessage, Map.class);
                for (Map.Entry<Integer, List<String>> listEntry : hashMap.entrySet()) {
                    for (String s : listEntry.getValue()) {
                        ed.getRowMsg().add(s);
                    }
                }
            }
            // A key that is missing or null is reported as an empty string, so the error always
            // carries every header key field.
            for (String key : param.getKeyMap().get("$")) {
                Object oValue = sourceData.getOrDefault(key, "");
                String sValue = oValue != null ? oValue.toString() : "";
                ed.getKeys().put(key, sValue);
            }
            // The error is stored under the bill's "_index_", the same index executeSave uses to
            // copy it into the item's errors.
            int index = Integer.parseInt(sourceData.get("_index_").toString());
            result.getErrorInfos().put(index, ed);
        }

    }

    /**
     * 赋值单据id和候选键值
     *
     * @param model
     * @param apiSaveData
     * @param sourceData
     */
    private void setKeys(IDataModel model, ApiSaveItemData apiSaveData, final Map<String, Object> sourceData) {
        // A missing id gives "" through getOrDefault. An id key that is present but null gives ""
        // through the Optional. Keys and id are filled only for bill entity types.
        Object id = sourceData.getOrDefault("id", "");
        String pkValue = Optional.ofNullable(id).orElse("").toString();
        if (model.getDataEntityType() instanceof BillEntityType) {
            apiSaveData.setId(pkValue);
            for (String key : param.getKeyMap().get("$")) {
                // A dotted key such as "org.number" is read from the nested map under "org". Any
                // other key is read directly, with null reported as "".
                if (key.contains(".")) {
                    // 获取source值
                    Object sourceBaseDataValue = getSourceBaseDataValue(sourceData, key);
                    // 设置基础资料属性key名称
                    apiSaveData.getKeys().put(key, sourceBaseDataValue.toString());
                } else {
                    Object keyValue = sourceData.getOrDefault(key, "");
                    apiSaveData.getKeys().put(key, keyValue != null ? keyValue.toString() : "");
                }
            }
        }
    }

    // 清除分录中值为0的id
    private void removeId(Map<String, Object> objectMap, String entryKey) {
        // Only list values are touched. Rows whose id is 0, "0" or 0L lose the key, so they are
        // treated as new entry rows.
        Object o = objectMap.get(entryKey);
        if (o instanceof List) {
            List<Map<String, Object>> entrys = (List<Map<String, Object>>)o;
            for (Map<String, Object> entry : entrys) {
                if ("0".equals(String.valueOf(entry.get("id")))) {
                    entry.remove("id");
                }
            }

        }

    }

    /**
     * 修改时，按分录候选键匹配已有分录行，回填分录id并校验唯一性
     *
     * @param model
     * @param sourceData
     * @param insert
     * @param vals
     */
    private void entryVals(final IDataModel model, final Map<String, Object> sourceData, final boolean insert, final List<String> vals) {
        // 修改分录判断
        if (!insert && !current_new()) {
            // Runs only for updates outside new-only mode, and checks first-level entries that
            // have key fields and source rows. Each existing row is encoded as
            // "index$pk:key=value…", for example "2$555:id=555". A source row {"id":555} is
            // encoded as "id=555" and matched against the part after ':'. One match writes "555"
            // back as the row id and checks sub-entries of row 2. No match is reported only in
            // update-only mode, and several matches are always reported.
            for (Map.Entry<String, List<String>> keys : param.getKeyMap().entrySet()) {
                String entryName = keys.getKey();
                if ("$".equals(entryName)) {
                    continue;
                }
                // 子分录不在此遍历
                if (entryName.contains(".")) {
                    continue;
                } else {
                    List<String> value = keys.getValue();

                    // 无候选键不判断
                    if (value.size() == 0) {
                        continue;
                    }
                    List<Object> sourceEntryRows = (List<Object>)sourceData.get(entryName);
                    if (null == sourceEntryRows) {
                        continue;
                    }
                    // The entry rows come from the loaded model, because this runs inside the load
                    // callback; the encoding reflects the stored record before conversion.
                    int entrySize = model.getEntryEntity(entryName).size();
                    List<String> entryRecords = new ArrayList<>(entrySize);
                    for (int i = 0; i < entrySize; i++) {
                        DynamicObject row = model.getEntryRowEntity(entryName, i);
                        StringBuilder sb = new StringBuilder();
                        sb.append(i);
                        sb.append('$');
                        sb.append(row.getPkValue());
                        sb.append(':');
                        // Values are concatenated with no separator, in key map order, which is
                        // the same order keysAppend uses for the source row, so equal values give
                        // equal strings.
                        for (String key : keys.getValue()) {
                            sb.append(key.concat("=").concat(row.getString(key) != null ? row.getString(key) : ""));
                        }
                        entryRecords.add(sb.toString());
                    }

                    // 根据候选键查找已有的分录记录
                    Map<String, String> keyValues = new HashMap<>(keys.getValue().size());
                    for (Object sourceEntryRow : sourceEntryRows) {
                        Map<String, Object> sourceEntryRowMap = (Map<String, Object>)sourceEntryRow;
                        StringBuilder sb2 = new StringBuilder();
                        for (String key : keys.getValue()) {
                            keysAppend(model, sourceEntryRowMap, keyValues, sb2, key);
                        }
                        String sourceKey = sb2.toString();
                        // Only the text after the first ':' is compared, so the index and pk
                        // prefix never affect matching.
                        long count = entryRecords.stream().filter(s -> s.substring(s.indexOf(":") + 1).equals(sourceKey)).count();
                        if (count == 0) {
                            if (current_override()) {
                                vals.add(String.format(ResManager.loadKDString("分录：%1$s 通过候选键：%2$s 未找到需要修改的数据", "AbstractSaveService_5", "bos-open-service"), entryName, keyValues.toString()));
                            }
                        } else if (count == 1) {
                            String entryidstr =
                                    entryRecords.stream().filter(s -> s.substring(s.indexOf(":") + 1).equals(sourceKey)).findFirst().get();
                            // The pk is the text between '$' and ':', and the row index is the
                            // text before '$'. It is written back as a string, which replaces any
                            // id the source row carried.
                            String entryid = entryidstr.substring(entryidstr.indexOf("$") + 1, entryidstr.indexOf(":"));
                            sourceEntryRowMap.put("id", entryid);
                            String entryIndex = entryidstr.substring(0, entryidstr.indexOf("$"));
                            // 对子分录进行判断，仅支持二级
                            subEntryVals(model, sourceEntryRowMap, keys, entryIndex, vals);

                        }
                        if (count > 1) {
                            vals.add(String.format(ResManager.loadKDString("数据不唯一，分录：%1$s 通过候选键：%2$s 找到 %3$s 数据",
                                "AbstractSaveService_6", "bos-open-service"), entryName, keyValues.toString(), count));
                        }
                    }
                }

            }
        }
    }

    /**
     * 子分录判断
     *
     * @param model
     * @param sourceRowMap
     * @param keys
     * @param entryIndex
     * @param vals
     */
    private void subEntryVals(final IDataModel model, final Map<String, Object> sourceRowMap,
        final Map.Entry<String, List<String>> keys, final String entryIndex, final List<String> vals) {
        // Handles key map entries named "entry.subentry" whose first part is the current entry,
        // using the model row at entryIndex. Sub rows are encoded as "pk:key=value…" without an
        // index. When the id is extracted, indexOf("$") is -1, so the substring starts at 0; for
        // example "777:id=777" gives "777".
        for (Map.Entry<String, List<String>> se : param.getKeyMap().entrySet()) {
            String s = se.getKey();
            // 有子分录，进行判断
            if (s.contains(".")) {
                String entryKey = s.substring(0, s.indexOf("."));
                String subEntryKey = s.substring(s.indexOf(".") + 1);
                // 获取当前分录
                if (!entryKey.equals(keys.getKey())) {
                    continue;
                }
                if (se.getValue().size() == 0) {
                    continue;
                } else {
                    // entryIndex is the index text taken from the first-level encoding, so it
                    // points to the matched existing row in the loaded model.
                    DynamicObject object = model.getEntryEntity(entryKey).get(Integer.parseInt(entryIndex));
                    int subEntrySize = object.getDynamicObjectCollection(subEntryKey).size();
                    List<String> subEntryRecords = new ArrayList<>(subEntrySize);
                    for (int i = 0; i < subEntrySize; i++) {
                        DynamicObject entryRow = object.getDynamicObjectCollection(subEntryKey).get(i);
                        StringBuilder sbsub = new StringBuilder();
                        sbsub.append(entryRow.getPkValue());
                        sbsub.append(':');
                        for (String key : param.getKeyMap().get(s)) {
                            sbsub.append(key.concat("=").concat(entryRow.getString(key) != null ? entryRow.getString(key) : ""));
                        }
                        subEntryRecords.add(sbsub.toString());
                    }

                    // 取子分录
                    Object subObjs = sourceRowMap.get(subEntryKey);
                    // A source row without that sub-entry list skips only this sub-entry; the
                    // other key map entries are still checked.
                    if (subObjs == null) {
                        continue;
                    }
                    List<Object> subEntryRows = (List<Object>)subObjs;
                    Map<String, String> subkeyValues = new HashMap<>(keys.getValue().size());
                    for (Object subEntryRow : subEntryRows) {
                        Map<String, Object> sourceSubEntryRowMap = (Map<String, Object>)subEntryRow;
                        StringBuilder sbsourcesub = new StringBuilder();
                        for (String key : param.getKeyMap().get(s)) {
                            keysAppend(model, sourceSubEntryRowMap, subkeyValues, sbsourcesub, key);
                        }
                        String sourcesubKey = sbsourcesub.toString();
                        // Matching uses the same text-after-':' rule as the first level. A single
                        // match writes the pk back as the sub row id.
                        long subcount = subEntryRecords.stream().filter(subs -> subs.substring(subs.indexOf(":") + 1).equals(sourcesubKey)).count();
                        if (subcount == 0) {
                            if (current_override()) {
                                vals.add(String.format(ResManager.loadKDString("子分录：%1$s 通过候选键：%2$s 未找到需要修改的数据",
                                    "AbstractSaveService_7", "bos-open-service"), subEntryKey, subkeyValues.toString()));
                            }
                        } else if (subcount == 1) {
                            String subentryidstr =
                                    subEntryRecords.stream().filter(subs -> subs.substring(subs.indexOf(":") + 1).equals(sourcesubKey)).findFirst().get();
                            String subentryid = subentryidstr.substring(subentryidstr.indexOf("$") + 1, subentryidstr.indexOf(":"));
                            sourceSubEntryRowMap.put("id", subentryid);
                        } else if (subcount > 1) {
                            vals.add(String.format(ResManager.loadKDString("数据不唯一，子分录：%1$s 通过候选键：%2$s 找到 %3$s 数据",
                                "AbstractSaveService_8", "bos-open-service"), subEntryKey, subkeyValues.toString(), subcount));
                        }
                    }

                }

            }

        }

    }

    /**
     * 根据候选键将数据分为新增和修改两类
     *
     * @param saveParam 保存参数
     * @param insertList 新增数据集
     * @param updateList 修改数据集
     */
    private void classifyByKey(SaveParam saveParam, List<Map<String, Object>> insertList,
        List<Map<String, Object>> updateList) {
        // A found id is written into the data, replacing any id that was sent, and the record goes
        // to the update list; otherwise it goes to the insert list unchanged.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(saveParam.getFormId());
        // 验证数据实体属性实际值的类型合法性,并且支持BasedataProp的多属性取值
        Object id = queryId(entityType, saveParam.getData(), saveParam.getKeyMap());
        if (id == null) {
            insertList.add(saveParam.getData());
        } else {
            saveParam.getData().put("id", id);
            updateList.add(saveParam.getData());
        }

    }

    /**
     * 待保存数据已存在数据库,查询ID(不为空)
     * 
     * @param entityType
     * @param dataMap
     * @param keyMap
     * @return
     */
    private Object queryId(MainEntityType entityType, Map<String, Object> dataMap, Map<String, List<String>> keyMap) {
        // The lookup by id runs first, and its result is recorded as "_pkid_". The candidate key
        // lookup runs next, and its result is recorded as "_keymapid_". When both exist, the id
        // lookup wins. resolve later compares the two to detect a mismatch.
        DynamicProperty pkProperty = getProperty(entityType, "id");
        Object pkValue = null;
        Object pkId = null;
        try {
            // If casting the id throws, the id is removed from the data and logged, and only the
            // candidate keys decide whether the record exists.
            Object sourceId = dataMap.get("id");
            // 不修改源数据，转换后的值仅用于过滤
            pkValue = castSingleValue(pkProperty, "id", sourceId);
        } catch(Exception e) {
            log.warn("id:" + dataMap.remove("id") + "，类型非法，将通过候选键找目标单ID。");
        }
        if (pkValue != null) {
            QFilter filter = new QFilter("id", "=", pkValue);
            Object id = innerGetPk(entityType.getName(), new QFilter[] {filter}, Collections.singletonList("id"), dataMap);
            if (id != null) {
                dataMap.put("_pkid_", id);
                pkId = id;
            }
        }
        // One equality filter is built per header key field. Dotted fields read the nested map
        // value and resolve the property through the referenced base data type. Each value is cast
        // to that property's type only for the filter.
        List<String> fields = keyMap.get("$");
        QFilter[] filters = new QFilter[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            Object sourceBaseDataValue;
            // 兼容基础资料属性
            if (field.indexOf(".") < 0) {
                sourceBaseDataValue = dataMap.get(field);
            } else {
                sourceBaseDataValue = getSourceBaseDataValue(dataMap, field);
            }
            // 不修改源数据，转换后的值仅用于过滤
            Object v = castSingleValue(getProperty(entityType, field), field, sourceBaseDataValue);
            filters[i] = new QFilter(field, "=", v);
        }

        Object keyMapId = innerGetPk(entityType.getName(), filters, fields, dataMap);
        if (keyMapId != null) {
            dataMap.put("_keymapid_", keyMapId);
        }
        // pkId takes precedence, so an existing record found by id is updated even when the keys
        // point elsewhere.
        return pkId != null ? pkId : keyMapId;
    }

    /**
     * 根据实体和字段名称递归获取字段属性
     * 
     * @param entityType
     * @param field
     * @return
     */
    public static DynamicProperty getProperty(EntityType entityType, String field) {
        // A plain name is looked up on the given type. For "org.number", "org" must be a base data
        // property; the rest of the name is resolved recursively on the referenced entity type.
        // Any other prefix is rejected with a bad request error.
        int index = field.indexOf(".");
        if (index < 0) {
            return entityType.getProperty(field);
        }
        DynamicProperty property = entityType.getProperty(field.substring(0, index));
        if (property instanceof BasedataProp) {
            String name = ((BasedataProp)property).getComplexType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            return getProperty(type, field.substring(index + 1));
        }
        throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
            ResManager.loadKDString(String.format(
                "只支持引用类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件!!",
                entityType.getName(), property.getName()), "AbstractSaveService_11", "bos-open-service"));
    }

    /**
     * Converts a raw value to the type of the property. null stays null. A multi-language map
     * yields the entry for the current language's name. Long and varchar references follow the
     * base data ref id type. Anything unmatched is returned as is. Any failure becomes a bad
     * request error, and its message includes s, which is set only when the varchar conversion
     * ran.
     */
    private Object castSingleValue(DynamicProperty property, String field, Object oldValue) {
        Object s = null;
        try {
            if (oldValue == null) {
                return null;
            }
            if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
                return ((Map<String, Object>)oldValue).get(Lang.get().name());
            } else if (property instanceof DateTimeProp) {
                return DataUtil.t(oldValue);
            } else if (property instanceof LongProp) {
                return DataUtil.l(oldValue);
            } else if (property instanceof IntegerProp) {
                return DataUtil.i(oldValue);
            } else if (property instanceof BooleanProp) {
                return DataUtil.x(oldValue);
            } else if (property instanceof VarcharProp && (s = DataUtil.s(oldValue)) != null) {
                return s;
            } else if (property instanceof BasedataProp) {
                return ((BasedataProp)property).getRefIdProp() instanceof LongProp ? DataUtil.l(oldValue) : DataUtil.s(oldValue);
            } else if (property instanceof TextProp) {
                return oldValue.toString();
            }
            return oldValue;
        } catch(Exception e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString(String.format(
                    "无法将属性%1$s的值%2$s转换为%3$s类型!", field, s, property.getClass()), "AbstractSaveService_12", "bos-open-service"));
        }
    }

    /**
     * Source基础属性解析
     * 
     * @param value
     * @param key
     * @return
     */
    private Object getSourceBaseDataValue(Map value, String key) {
        // Splits at the first dot. For {"org":{"number":"A1"}} and "org.number" the result is
        // "A1". If the value under the first part is not a map, the result is "". If the nested
        // value is itself a map, the same remaining key is resolved again inside it.
        String basefieldKey = key.substring(0, key.indexOf("."));
        String basefieldRefKey = key.substring(key.indexOf(".") + 1);
        if (value.get(basefieldKey) instanceof Map) {
            Object baseRefValue = ((Map)value.get(basefieldKey)).get(basefieldRefKey);
            if (baseRefValue instanceof Map) {
                // 递进查找引用属性的引用属性
                return getSourceBaseDataValue((Map)baseRefValue, basefieldRefKey);
            } else {
                return baseRefValue;
            }
        } else {
            return "";
        }
    }

    /**
     * Selects id together with the key fields. No rows gives null. If the set built from the rows
     * has more than one element, a Data_Duplicate error is thrown. Otherwise the id of the first
     * row is returned.
     */
    private static Object innerGetPk(String entity, QFilter[] filters, List<String> fields, Map<String, Object> data) {
        HashSet<String> requires = new HashSet<>();
        requires.add("id");
        requires.addAll(fields);
        List<DynamicObject> ids = QueryServiceHelper.query(entity, String.join(",", requires), filters);
        if (ids.isEmpty()) {
            return null;
        }
        // 都是同样的候选键时，候选键对应数据只能有一个
        Set<Object> set = new HashSet<>(ids);
        if (set.size() > 1) {
            throw new OpenApiException(ApiErrorCode.Data_Duplicate, ResManager.loadKDString(
                String.format("实体 %1$s根据候选键%2$s查询到多条记录!", entity, String.join(",", fields)), "AbstractSaveService_13", "bos-open-service"));
        }
        return ids.get(0).get("id");
    }

    /**
     * <B>构造实体候选键</B> 主表及各分录均以id作为候选键。
     * 
     * @param entityNumber 实体编号
     */
    private Map<String, List<String>> buildKeyMap(String entityNumber) {
        // The header is stored under "$". Every entity in the runtime metadata that is an
        // EntryEntity gets a list holding only "id", so both records and entry rows are matched by
        // id.
        Map<String, List<String>> keyMap = new HashMap<>();
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        keyMap.put("$", Stream.of("id").collect(Collectors.toList()));
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            if (entity instanceof EntryEntity) {
                keyMap.put(entity.getKey(), Stream.of("id").collect(Collectors.toList()));
            }
        }
        return keyMap;
    }

    /**
     * 根据请求对象构建保存参数类
     * 
     * @param request 请求对象
     * @return 保存参数类
     */
    private SaveParam buildSaveParam(BillSaveRequest request) {
        // JSON values are converted first, so the attachment handling and all later instanceof Map
        // and List checks work on plain HashMap and List copies.
        changeJSONValueToHashMap(request.getData());

        SaveParam saveParam = new SaveParam();
        // The five request options are stored in this order. A value the request leaves unset is
        // stored as null, and the option readers treat null as missing.
        saveParam.setOption(Lists.newArrayList(new Option("importType", request.getImportType()),
            new Option("firePropChanged", request.getFirePropChanged()), new Option("forcedSubmit", request.getForcedSubmit()),
            new Option("OverrideEntry", request.getOverrideEntry()), new Option("operationKey", request.getOperationKey())));

        List<Option> attachmentOptions = new ArrayList<>();
        // 处理面板附件
        List<AttachmentRequest> attachmentReqs = request.getAttachments();
        // Attachments are grouped by their field. The panel option holds PkId (0 when the data has
        // no id), AppId, FormId and a map from each field to its attachment info list, serialized
        // as JSON text.
        if (CollectionUtils.isNotEmpty(attachmentReqs)) {
            Map<String, List<AttachmentRequest>> attachmentMap =
                    attachmentReqs.stream().collect(Collectors.groupingBy(AttachmentRequest::getField));
            JSONObject attachmentPanelJSON = new JSONObject();
            attachmentMap.forEach((field, atts) -> {
                List<Map<String, Object>> attachmentList =
                        atts.stream().map(att -> getAttachmentInfo(request.getFormId(), att)).collect(Collectors.toList());
                attachmentPanelJSON.put(field, attachmentList);
            });
            JSONObject optionValue = new JSONObject();
            Object pkId = request.getData().get("id");
            optionValue.put("PkId", pkId == null ? 0 : pkId);
            optionValue.put("AppId", request.getAppId());
            optionValue.put("FormId", request.getFormId());
            optionValue.put("AttachmentInfo", attachmentPanelJSON);

            Option userOption = new Option();
            userOption.setKey("attachmentpanel");
            userOption.setValues(optionValue.toString());
            attachmentOptions.add(userOption);
        }
        // 处理附件字段
        Map<String, Object> attachmentFieldOption = dealWithAttachmentField(request);
        if (attachmentFieldOption != null) {
            Option userOption = new Option();
            userOption.setKey("attachmentfield");
            userOption.setValues(JSONObject.toJSONString(attachmentFieldOption));
            attachmentOptions.add(userOption);
        }
        saveParam.setAttachmentOptions(attachmentOptions);

        saveParam.setFormId(request.getFormId());
        saveParam.setData(request.getData());
        saveParam.setKeyMap(buildKeyMap(request.getFormId()));
        saveParam.setAppId(request.getAppId());
        return saveParam;
    }

    /**
     * Fills defaults for an attachment. Missing times become the current millis, a blank uid is
     * generated, a blank bill pk becomes "0", filesource is 1, and creator is the current user id.
     */
    private Map<String, Object> getAttachmentInfo(String formId, AttachmentRequest attachmentRequest) {
        JSONObject json = new JSONObject();
        json.put("lastModified", attachmentRequest.getLastModified() == null ? System.currentTimeMillis()
            : attachmentRequest.getLastModified().getTime());
        json.put("name", attachmentRequest.getName());
        json.put("size", attachmentRequest.getSize());
        json.put("status", "success");
        json.put("type", attachmentRequest.getType());
        json.put("uid", org.apache.commons.lang3.StringUtils.isNotBlank(attachmentRequest.getUid()) ? attachmentRequest.getUid()
            : AttachmentServiceHelper.generateUid());
        json.put("url", attachmentRequest.getUrl());
        json.put("uploadTime", attachmentRequest.getUploadTime() == null ? System.currentTimeMillis() : attachmentRequest.getUploadTime().getTime());
        json.put("filesource", 1);
        json.put("entityNum", formId);
        json.put("billPkId",
            org.apache.commons.lang3.StringUtils.isNotBlank(attachmentRequest.getBillPkId()) ? attachmentRequest.getBillPkId() : "0");
        json.put("billno", attachmentRequest.getBillNo());
        json.put("client", "web");
        json.put("endProgress", true);
        json.put("creator", RequestContext.get().getCurrUserId());
        return json;
    }

    /**
     * 递归替换所有的JSONObject为Map
     * 
     * @param mapList 请求数据
     */
    private void changeJSONValueToHashMap(List<Map<String, Object>> mapList) {
        // Applies the map conversion to each element in place; the list itself is not replaced.
        for (Map<String, Object> map : mapList) {
            changeJSONValueToHashMap(map);
        }
    }

    /**
     * 递归替换所有的JSONObject为Map
     * 
     * @param map 请求数据
     */
    @SuppressWarnings("unchecked")
    private void changeJSONValueToHashMap(Map<String, Object> map) {
        // setValue on an entry during iteration is not a structural change, so values can be
        // replaced inside the loop. Each nested object becomes a HashMap copy. Each array becomes
        // a list of HashMap copies, and every copy is converted recursively.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                Map<String, Object> hashMap = new HashMap<>((Map<String, Object>)entry.getValue());
                entry.setValue(hashMap);
                changeJSONValueToHashMap(hashMap);
            }
            // JSONArray中的JSONObject逐个转换为HashMap
            if (entry.getValue() instanceof JSONArray) {
                List<Map<String, Object>> mapList = ((List<JSONObject>)entry.getValue()).stream().map(jsonObj -> new HashMap<>(jsonObj))
                    .collect(Collectors.toList());
                entry.setValue(mapList);
                changeJSONValueToHashMap(mapList);
            }
        }
    }

    /**
     * 处理附件字段
     * 
     * @param saveRequest 请求数据
     */
    private Map<String, Object> dealWithAttachmentField(BillSaveRequest saveRequest) {
        // One random page id is shared by all fields. PageId and PkId 0 are recorded once any
        // field stores attachments, even if a later field stores none.
        if (CollectionUtils.isEmpty(saveRequest.getAttachmentFields())) {
            return null;
        }
        List<String> attachmentFields = saveRequest.getAttachmentFields();
        String pageId = UUID.randomUUID().toString();
        boolean updateFlag = false;
        Map<String, Object> attachmentFieldOption = new HashMap<>();
        for (String attachmentField : attachmentFields) {
            updateFlag = updateAttachmentFieldValue(pageId, saveRequest.getFormId(), attachmentField, saveRequest.getData());
            if (updateFlag) {
                attachmentFieldOption.put("PageId", pageId);
                attachmentFieldOption.put("PkId", 0);
            }
        }
        return attachmentFieldOption;
    }

    /**
     * 更新附件字段值
     * 
     * @param pageId 页面Id
     * @param formId 表单标识
     * @param attachmentField 附件字段
     * @param data 附件列表
     */
    private boolean updateAttachmentFieldValue(String pageId, String formId, String attachmentField, Map<String, Object> data) {
        // A plain field is read from the header map. For "entry.attachments" the field key is the
        // last part, and getValueList collects every entry row map that holds it. Each row's
        // attachment maps are filled with metadata and saved, and the field value is replaced by a
        // list of {"number": …} maps.
        boolean updateFlag = false;
        String fieldKey = attachmentField;
        List<Map<String, Object>> sourceValueList = Collections.singletonList(data);
        if (attachmentField.contains(".")) {
            String[] keys = attachmentField.split("\\.");
            fieldKey = keys[keys.length - 1];
            sourceValueList = getValueList(data, keys, 0);
        }
        for (Map<String, Object> sourceMap : sourceValueList) {
            if (sourceMap == null || sourceMap.get(fieldKey) == null) {
                continue;
            }
            List<Map<String, Object>> fieldValues = (List<Map<String, Object>>)sourceMap.get(fieldKey);
            if (CollectionUtils.isEmpty(fieldValues)) {
                continue;
            }
            for (Map<String, Object> fieldValue : fieldValues) {
                fieldValue.put("lastModified", fieldValue.get("lastModified") != null ? fieldValue.get("lastModified")
                    : System.currentTimeMillis());
                fieldValue.put("status", "success");
                fieldValue.put("uid", AttachmentServiceHelper.generateUid());
                // 附件登记非面板附件
                fieldValue.put("filesource", 1);
                fieldValue.put("entityNum", formId);
                // billPkId and billno come from the header data even when the field sits in an
                // entry row.
                fieldValue.put("billPkId", data.get("id") != null ? String.valueOf(data.get("id")) : "0");
                fieldValue.put("billno", data.get("number"));
                fieldValue.put("client", "web");
                fieldValue.put("endProgress", true);
                fieldValue.put("attKey", fieldKey);
            }
            // When the service returns nothing, the row keeps its enriched attachment maps and
            // does not count as updated.
            List<DynamicObject> fileDynamicObjs = AttachmentFieldServiceHelper.saveAttachments(formId, pageId, fieldValues);
            if (CollectionUtils.isEmpty(fileDynamicObjs)) {
                continue;
            }
            List<Map<String, String>> attachmentFieldValues = fileDynamicObjs.stream().map(obj -> {
                Map<String, String> map = new HashMap<>();
                map.put("number", obj.getString("number"));
                return map;
            }).collect(Collectors.toList());
            sourceMap.put(fieldKey, attachmentFieldValues);
            updateFlag = true;
        }
        return updateFlag;
    }

    /**
     * 递归取值(可取分录、子分录的附件字段集合)
     * 
     * @param data 附件列表
     * @param keys 附件key集合
     * @param startIndex 起始下标
     */
    private List<Map<String, Object>> getValueList(Map<String, Object> data, String[] keys, int startIndex) {
        // Walks every key except the last. A map is descended into. A list makes each element
        // recurse from the next key and ends the loop. A missing key yields an empty list. For
        // ["entry","sub","att"] the result is every sub row of every entry row. If nothing was
        // collected, the map reached last is returned alone.
        List<Map<String, Object>> valueList = new ArrayList<>();
        for (int i = startIndex; i < keys.length - 1; i++) {
            Object sourceData = data.get(keys[i]);
            if (sourceData == null) {
                return Collections.emptyList();
            }
            if (sourceData instanceof Map) {
                data = (Map<String, Object>)sourceData;
            } else if (sourceData instanceof List) {
                // The key at i named the list, so i is advanced first and the elements continue
                // from the following key.
                i++;
                int start = i;
                ((List<Map<String, Object>>)sourceData).forEach(map -> valueList.addAll(getValueList(map, keys, start)));
                break;
            }
        }
        if (valueList.isEmpty()) {
            valueList.add(data);
        }
        return valueList;
    }

    /**
     * <B>数据实体准备</B>
     *
     * @param model 数据模型
     * @param sourceData 待处理数据
     * @param insert 是否新增
     * @param initializer 初始化器
     */
    private void prepareDataEntity(final IDataModel model, final Map<String, Object> sourceData, final boolean insert,
        final Supplier<OperationResult> initializer) {
        // The initializer runs inside createNewData or load, so the whole of resolve's conversion
        // happens inside these calls. Inserts are always wrapped in beginInit and endInit. Updates
        // are wrapped only when firePropChanged is off.
        if (insert) {
            initInsertModel(model, sourceData, initializer);
        } else {
            if (!isFirePropChanged()) {
                model.beginInit(); // 忽略对象属性变化
            }
            initUpdateModel(model, sourceData.get("id"), sourceData, initializer);
            if (!isFirePropChanged()) {
                model.endInit();
            }
        }
    }

    /**
     * 以空数据模板创建新数据
     *
     * @param model 数据模型
     * @param dataObject 数据集
     * @param initializer 初始化器
     */
    private void initInsertModel(final IDataModel model, final Map<String, Object> dataObject,
        final Supplier<OperationResult> initializer) {
        // The blank template is cloned by getBlankDataEntity, so each new bill starts from a fresh
        // copy.
        model.beginInit();
        model.createNewData(getBlankDataEntity(model), initializer);
        model.endInit();
    }

    /**
     * 加载已有数据，并校验单据状态是否允许修改
     *
     * @param model 数据模型
     * @param pkId 数据pk
     * @param dataObject 数据集
     * @param initializer 初始化器
     */
    private void initUpdateModel(final IDataModel model, final Object pkId, final Map<String, Object> dataObject,
        final Supplier<OperationResult> initializer) {
        ((IBillModel)model).load(pkId, () -> {
            // Runs after load. If the status field is set and stored, status B is rejected. Status
            // C is accepted only when the status property's default value is C, or for base data
            // with createorg and ctrlstrategy whose loaded masterid equals pkId. A rejected bill
            // returns before the initializer runs, so nothing is converted. For example, status C
            // with default A on a plain bill is rejected.
            OperationResult result = new OperationResult();
            BillEntityType dt = (BillEntityType)model.getDataEntityType();
            String billStatusKey = dt.getBillStatus();
            if (StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
                Object status = model.getValue(billStatusKey);
                if (BillStatus.B.name().equals(status)) {
                    result.setSuccess(false);
                    result.setMessage(String.format(
                        ResManager.loadKDString("%s状态下的单据不允许修改", "SaveService_0", "bos-open-service"),
                        getStatusCaption(dt, billStatusKey, BillStatus.B)));
                } else if (BillStatus.C.name().equals(status)) {
                    boolean allowOverrideAudit = BillStatus.C.name().equals(((FieldProp)dt.getProperty(billStatusKey)).getDefValue());
                    if (!allowOverrideAudit && dt instanceof BasedataEntityType) {
                        String masterIdProp = ((BasedataEntityType)dt).getMasteridPropName();
                        if (StringUtils.isNotBlank(masterIdProp)) {
                            Object masterId = model.getValue(masterIdProp);
                            if (hasCtrlStrategy(dt) && pkId.equals(masterId)) {
                                allowOverrideAudit = true;
                            }
                        }
                    }
                    if (!allowOverrideAudit) {
                        result.setSuccess(false);
                        result.setMessage(String.format(ResManager.loadKDString("%s状态下的单据不允许修改", "SaveService_0", "bos-open-service"),
                            getStatusCaption(dt, billStatusKey, BillStatus.C)));
                    } else {
                        return initializer.get();
                    }
                } else {
                    return initializer.get();
                }
            } else {
                return initializer.get();
            }
            return result;
        });
    }

    /**
     * 是否支持控制策略方式(目前主要用于判断单据是否允许修改已审核数据)
     *
     * @param dt 单据元数据
     * @return
     */
    private boolean hasCtrlStrategy(BillEntityType dt) {
        // Both fields must exist on the type; only their presence is checked, not their values.
        return dt.getProperty("createorg") != null && dt.getProperty("ctrlstrategy") != null;
    }

    /**
     * 返回是否触发属性值改变事件
     *
     * @return boolean
     */
    private boolean isFirePropChanged() {
        // A missing, null or blank value gives false. Any other value goes through
        // Boolean.parseBoolean, so only a case-insensitive "true" enables it.
        boolean firePropChanged = false;
        if (this.options != null) {
            Object paramValue = this.options.get("firePropChanged");
            if (paramValue != null) {
                // 如果为空 默认为否
                if (StringUtils.isBlank(paramValue)) {
                    firePropChanged = false;
                } else {
                    firePropChanged = Boolean.parseBoolean(paramValue.toString());
                }
            }
        }
        return firePropChanged;
    }

    /**
     * Returns the display name of the combo item whose value equals the status name, and falls
     * back to the enum's own value when no item matches.
     */
    private Object getStatusCaption(BillEntityType dt, String billStatusKey, BillStatus status) {
        BillStatusProp statusProp = (BillStatusProp)dt.getProperty(billStatusKey);
        for (ValueMapItem item : statusProp.getComboItems()) {
            if (status.name().equals(item.getValue())) {
                return item.getName();
            }
        }
        return status.getValue();
    }

    /**
     * <B>取得空数据模板</B>
     *
     * @param model 数据模型
     * @return 数据模版对象
     */
    private Object getBlankDataEntity(final IDataModel model) {
        // 元数据缓存可能被刷新，此处判断下如果版本变化则重置缓存的模版
        if (blankDataEntity != null && !org.apache.commons.lang3.StringUtils.equals(blankDataEntity.getDataEntityType().getVersion(),
            model.getDataEntityType().getVersion())) {
            blankDataEntity = null;
        }
        if (blankDataEntity != null) {
            IDataEntityType dt = blankDataEntity.getDataEntityType();
            for (IDataEntityProperty property : dt.getProperties()) {
                if (property instanceof CreateDateProp) {
                    property.setValue(blankDataEntity, new Date());
                    break;
                }
            }
        } else {
            model.beginInit();
            model.createNewData();
            model.endInit();
            blankDataEntity = model.getDataEntity();
        }
        return OrmUtils.clone(blankDataEntity, false, true);
    }

    /**
     * 默认选项
     *
     * @return 操作选项
     */
    protected OperateOption getOperateOption() {
        // Every user option is passed as a string variable. The three fixed variables are set
        // last, so they override a user option with the same name.
        OperateOption option = OperateOption.create();
        if (userOptions != null) {
            for (Map.Entry<String, Object> entry : userOptions.entrySet()) {
                option.setVariableValue(entry.getKey(), entry.getValue().toString());
            }
        }
        option.setVariableValue("ignorewarn", String.valueOf(true));
        // 忽略交互提示
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        // 标记数据来源为webapi
        option.setVariableValue("webapitag_of_datasource", String.valueOf(true));
        return option;
    }

    /**
     * 候选键的值拼接StringBuilder
     * 
     * @param model
     * @param sourceRowMap
     * @param keyValues
     * @param sb
     * @param keyField
     */
    private void keysAppend(final IDataModel model, final Map<String, Object> sourceRowMap,
        final Map<String, String> keyValues, StringBuilder sb, final String keyField) {
        // Finds the property by key, falling back to the last dotted segment among all fields.
        // Amount and quantity values are formatted to the field's scale, so 3.5 with scale 2 gives
        // "qty=3.50", while keyValues keeps the raw value. A null amount adds nothing. A dotted
        // key reads one level of nested map, and missing or null values become "".
        IDataEntityProperty property = model.getDataEntityType().findProperty(keyField);
        if (property == null) {
            String fieldKey = keyField.contains(".") ? keyField.substring(keyField.lastIndexOf(".") + 1) : keyField;
            property = model.getDataEntityType().getAllFields().get(fieldKey);
        }
        // 金额、数量字段按字段精度格式化后再拼接
        if (property instanceof AmountProp || property instanceof QtyProp) {
            int newScale = ((DecimalProp)property).getScale();
            StringBuilder pattern = new StringBuilder("0.");
            for (int i = 0; i < newScale; i++) {
                pattern.append('0');
            }
            DecimalFormat df = new DecimalFormat(pattern.toString());
            Object sourceValue = sourceRowMap.get(keyField);
            if (sourceValue != null) {
                String format = df.format(Double.valueOf(sourceValue.toString()));
                sb.append(keyField.concat("=").concat(format));
                keyValues.put(keyField, sourceRowMap.getOrDefault(keyField, "").toString());
            }
        } else {
            if (keyField.contains(".")) {
                // 支持一层基础资料属性
                String baseKey = keyField.substring(0, keyField.indexOf("."));
                String basePro = keyField.substring(keyField.indexOf(".") + 1);
                Map<String, Object> sourceRowBaseMap = (Map<String, Object>)sourceRowMap.get(baseKey);
                Object baseValue = sourceRowBaseMap == null ? "" : sourceRowBaseMap.getOrDefault(basePro, "");
                String sValue = baseValue != null ? baseValue.toString() : "";
                sb.append(keyField.concat("=").concat(sValue));
                keyValues.put(keyField, sValue);
            } else {
                Object value = sourceRowMap.getOrDefault(keyField, "");
                String sValue = value != null ? value.toString() : "";
                sb.append(keyField.concat("=").concat(sValue));
                keyValues.put(keyField, sValue);
            }
        }
    }

    /**
     * <B>根据错误信息映射表,构造操作结果对象</B>
     *
     * @param contextErrorMap 错误信息映射表
     * @return 操作结果
     */
    private OperationResult buildInitResult(final Map<Integer, List<String>> contextErrorMap) {
        // An empty map gives a plain new OperationResult. Otherwise the result is failed, and its
        // message is the JSON of the map, which resolve's catch parses back into row messages.
        OperationResult initResult = new OperationResult();
        if (!contextErrorMap.isEmpty()) {
            initResult.setSuccess(false);
            initResult.setMessage(JSONObject.toJSONString(contextErrorMap));
        }
        return initResult;
    }

    /**
     * 构建数据转换器
     * 
     * @param model
     * @return
     */
    private OperateDataConverter getDataConverter(IDataModel model) {
        // The first call binds the converter to this model and attaches the permission result.
        // Later calls keep the same converter and call beginNewBill(3) before it is used for the
        // next bill.
        if (this.dataConverter == null) {
            this.dataConverter = new OperateDataConverter(model);
            this.dataConverter.setHasPermResult(getHasPermOrgResult());
        } else {
            this.dataConverter.beginNewBill(3);
        }
        return this.dataConverter;
    }

    public HasPermDimObjResult getHasPermOrgResult() {
        // The result is fetched once per instance for the current user id parsed as a long, the
        // request's app id and the form id, and is then reused by the converter.
        if (this.hasPermOrgResult == null) {
            PermissionService permService = (PermissionService) ServiceFactory.getService(PermissionService.class);
            this.hasPermOrgResult = permService.getHasPermDimObjs(Long.parseLong(RequestContext.get().getUserId()), param.getAppId(),
                formId, "47150e89000000ac");
        }
        return this.hasPermOrgResult;
    }

    /**
     * 导入时取消后，合并消息
     */
    private void mergeCancelMessages(Map<Integer, List<String>> cancelMessages, Map<Integer, List<String>> contextErrorMap) {
        // Plugin messages are appended to the list under the same index. When the plugin gave no
        // messages, a default message is put under index 0; that put replaces any list already
        // stored there.
        if (!cancelMessages.isEmpty()) {
            for (Map.Entry<Integer, List<String>> entry : cancelMessages.entrySet()) {
                List<String> errlist = contextErrorMap.get(entry.getKey());
                if (errlist == null) {
                    errlist = new ArrayList<>();
                    contextErrorMap.put(entry.getKey(), errlist);
                }
                errlist.addAll(entry.getValue());
            }
        } else {
            contextErrorMap.put(0/* 从0开始代表主数据片段 */, Collections.singletonList(
                ResManager.loadKDString("插件取消引入本单", "AbstractSave_0", "bos-entity-business")));
        }
    }

}
