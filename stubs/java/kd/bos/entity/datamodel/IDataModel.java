package kd.bos.entity.datamodel;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

// Stand-in for the host platform (not its real code): the data model of a form view.
public interface IDataModel {
    MainEntityType getDataEntityType();

    Object createNewData();

    Object createNewData(Object dataEntity, Supplier<OperationResult> initializer);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void clearNoDataRow();

    void beginInit();

    void endInit();

    void putContextVariable(String key, Object value);

    void removeContextVariable(String key);

    Object getService(Class<?> type);
}
