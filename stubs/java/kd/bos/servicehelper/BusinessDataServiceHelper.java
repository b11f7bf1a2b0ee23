package kd.bos.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.orm.query.QFilter;

// Stand-in for the host platform (not its real code): loads whole bills.
public class BusinessDataServiceHelper {
    /** Copies of the stored bills that have a kept row, sorted; page pageIndex (from 0) of pageSize, all when pageSize <= 0. */
    public static DynamicObject[] load(String formId, String fields, QFilter[] filters, String orderBys, int pageIndex, int pageSize) {
        Set<Object> ids = new LinkedHashSet<>();
        DataStore.select(formId, ComparatorUtil.getSelect(fields), filters, orderBys).forEach(row -> ids.add(row[0].getPkValue()));
        return ids.stream().skip(pageSize > 0 ? (long) pageIndex * pageSize : 0).limit(pageSize > 0 ? pageSize : Long.MAX_VALUE)
                .map(id -> DataStore.load(formId, id)).toArray(DynamicObject[]::new);
    }
}
