package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.orm.query.QFilter;

import java.util.Set;

// Stand-in for the host platform (not its real code): flat queries; each row's properties are the selected paths.
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String formId, String fields, QFilter[] filters) {
        return query(formId, fields, filters, null);
    }

    public static DynamicObjectCollection query(String formId, String fields, QFilter[] filters, String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Set<String> paths = ComparatorUtil.getSelect(fields);
        DynamicObjectType rowType = new DynamicObjectType(formId);
        for (String path : paths) {
            DynamicProperty property = new DynamicProperty();
            property.setName(path);
            rowType.addProperty(property);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject[] flatRow : DataStore.select(formId, paths, filters, orderBys)) {
            DynamicObject row = new DynamicObject(rowType);
            paths.forEach(path -> row.set(path, DataStore.valueOf(type, flatRow, path)));
            result.add(row);
        }
        return result;
    }

    /**
     * In this stub, algoKey is ignored and the query runs at once into an in-memory collection,
     * whereas the platform's queryDataSet reads its rows from the database under that key.
     */
    public static DataSet queryDataSet(String algoKey, String formId, String fields, QFilter[] filters, String orderBys) {
        return new DataSet(query(formId, fields, filters, orderBys));
    }
}
