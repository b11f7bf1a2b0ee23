package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;

// Stand-in for the host platform (not its real code): a bill model over one form; it fires no property events.
public class BillModel implements IBillModel {
    private final MainEntityType type;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject data;

    public BillModel(MainEntityType type) {
        this.type = type;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object createNewData() {
        data = new DynamicObject(type);
        return data;
    }

    /** Takes the object as the data and runs the initializer; a failed result raises KDBizException. */
    @Override
    public Object createNewData(Object dataEntity, Supplier<OperationResult> initializer) {
        data = (DynamicObject) dataEntity;
        initialize(initializer);
        return data;
    }

    @Override
    public void load(Object pk, Supplier<OperationResult> initializer) {
        DynamicObject loaded = DataStore.load(type.getName(), pk);
        if (loaded == null) {
            throw new KDBizException("单据" + pk + "不存在");
        }
        data = loaded;
        initialize(initializer);
    }

    private void initialize(Supplier<OperationResult> initializer) {
        OperationResult result = initializer.get();
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** Drops the entry rows that hold nothing but their key. */
    @Override
    public void clearNoDataRow() {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                getEntryEntity(property.getName()).removeIf(row -> ((EntryProp) property).getItemType().getProperties().stream()
                        .allMatch(field -> "id".equals(field.getName()) || row.get(field) == null || "".equals(row.get(field))));
            }
        }
    }

    /**
     * Empty here, as is endInit. On the platform, beginInit and endInit bracket data changes so
     * that property-change events are held back until initialization ends.
     */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }

    @Override
    public Object getService(Class<?> serviceType) {
        return serviceType == ModelEventProxy.class ? new ModelEventProxy() : null;
    }
}
