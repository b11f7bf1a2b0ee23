package kd.bos.form.operate.webapi;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

// Stand-in for the host platform (not its real code): writes web API data into a model's object. A basedata
// value is a map with id or number, or a bare value taken as the number; a bad value is noted under
// the bill's index and marks the data with _ERROR_DATA_.
public class OperateDataConverter {
    private final IDataModel model;
    private final Map<Integer, List<String>> contextErrorInfo = new HashMap<>();
    private final Map<String, Set<Object>> basePKs = new HashMap<>();
    private final Map<String, DynamicObject> basedatas = new HashMap<>();
    private final Map<Object, Object> foundKeys = new IdentityHashMap<>();
    private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.Postion;
    private boolean modify;
    private boolean checkImportable;
    private List<String> dataConvertOrder;
    private HasPermDimObjResult hasPermResult;

    public OperateDataConverter(IDataModel model) {
        this.model = model;
    }

    public void beginNewBill(int capacity) {
        contextErrorInfo.clear();
        basePKs.clear();
        foundKeys.clear();
    }

    public void filterBasedatas(Map<String, Object> data, DynamicObject dataEntity, int index) {
        if (!filterBasedatas((EntityType) dataEntity.getDataEntityType(), data, index)) {
            data.put("_ERROR_DATA_", true);
        }
    }

    private boolean filterBasedatas(EntityType type, Map<String, Object> data, int index) {
        boolean ok = true;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property instanceof BasedataProp && entry.getValue() != null) {
                Object key = findBasedata((BasedataProp) property, entry.getValue());
                if (key == null) {
                    ok = error(index, "字段" + entry.getKey() + "的值" + entry.getValue() + "不存在");
                } else {
                    foundKeys.put(entry.getValue(), key);
                    basePKs.computeIfAbsent(((BasedataProp) property).getComplexType().getName(), form -> new LinkedHashSet<>()).add(key);
                }
            } else if (property instanceof EntryProp && entry.getValue() instanceof List) {
                for (Object row : (List<?>) entry.getValue()) {
                    ok &= filterBasedatas(((EntryProp) property).getItemType(), (Map<String, Object>) row, index);
                }
            }
        }
        return ok;
    }

    private Object findBasedata(BasedataProp property, Object value) {
        BillEntityType refType = (BillEntityType) property.getComplexType();
        Object id = value instanceof Map ? ((Map<?, ?>) value).get("id") : null;
        QFilter filter = id != null ? new QFilter("id", "=", id)
                : new QFilter(refType.getBillNo(), "=", value instanceof Map ? ((Map<?, ?>) value).get("number") : value);
        DynamicObjectCollection rows = QueryServiceHelper.query(refType.getName(), "id", new QFilter[]{filter});
        return rows.isEmpty() ? null : rows.get(0).get("id");
    }

    private boolean error(int index, String message) {
        contextErrorInfo.computeIfAbsent(index, i -> new ArrayList<>()).add(message);
        return false;
    }

    /** Loads the basedata rows that filterBasedatas noted. */
    public void cacheBasedataPKIds() {
        basePKs.forEach((form, keys) -> keys.forEach(key -> basedatas.put(form + "#" + key, DataStore.load(form, key))));
    }

    public void convertComplexProperty(Map<String, Object> data, DynamicObject dataEntity, int index) {
        if (!convert(data, dataEntity, index)) {
            data.put("_ERROR_DATA_", true);
        }
    }

    private boolean convert(Map<String, Object> data, DynamicObject target, int index) {
        boolean ok = true;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            DynamicProperty property = target.getDataEntityType().getProperty(entry.getKey());
            Object value = entry.getValue();
            if (property instanceof EntryProp && value instanceof List) {
                ok &= convertRows((EntryProp) property, (List<Map<String, Object>>) value, target.getDynamicObjectCollection(property.getName()), index);
            } else if (property instanceof BasedataProp) {
                Object key = value == null ? null : foundKeys.get(value);
                String form = ((BasedataProp) property).getComplexType().getName();
                target.set(property, key == null ? null : basedatas.computeIfAbsent(form + "#" + key, k -> DataStore.load(form, key)));
            } else if (property instanceof FieldProp) {
                try {
                    target.set(property, ((FieldProp) property).convert(value));
                } catch (RuntimeException e) {
                    ok = error(index, "字段" + entry.getKey() + "的值" + value + "无法转换");
                }
            }
        }
        return ok;
    }

    /** PrimaryKey fills the row whose key is the data row's id, else adds one; Postion fills row i from data row i. */
    private boolean convertRows(EntryProp property, List<Map<String, Object>> dataRows, DynamicObjectCollection rows, int index) {
        boolean ok = true;
        for (int i = 0; i < dataRows.size(); i++) {
            Object id = dataRows.get(i).get("id");
            DynamicObject row = entyRowMatchStyle == EntyRowMatchStyle.Postion ? (i < rows.size() ? rows.get(i) : null)
                    : rows.stream().filter(r -> id != null && String.valueOf(r.getPkValue()).equals(id.toString())).findFirst().orElse(null);
            if (row == null) {
                row = new DynamicObject(property.getItemType());
                rows.add(row);
            }
            ok &= convert(dataRows.get(i), row, index);
        }
        while (entyRowMatchStyle == EntyRowMatchStyle.Postion && rows.size() > dataRows.size()) {
            rows.remove(rows.size() - 1);
        }
        return ok;
    }

    public Map<Integer, List<String>> getContextErrorInfo() {
        return contextErrorInfo;
    }

    public Map<String, Set<Object>> getBasePKs() {
        return basePKs;
    }

    public ModelEventProxy getModelEventProxy() {
        return (ModelEventProxy) model.getService(ModelEventProxy.class);
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        this.entyRowMatchStyle = entyRowMatchStyle;
    }

    public boolean isModify() {
        return modify;
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public void setCheckImportable(boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    public void setDataConvertOrder(List<String> dataConvertOrder) {
        this.dataConvertOrder = dataConvertOrder;
    }

    public void setHasPermResult(HasPermDimObjResult hasPermResult) {
        this.hasPermResult = hasPermResult;
    }
}
