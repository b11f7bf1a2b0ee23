package kd.bos.openapi.service.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

// Stand-in for the host platform (not its real code): rebuilds objects from flat query rows.
public class QueryApiUtil {
    /** One object per group of flat rows (one bill): header values from the first row, one entry row per flat row. */
    public static List<DynamicObject> queryObjListToLoadObjList(Collection<List<DynamicObject>> groups, DynamicObjectType type,
            Set<String> fields, Map<String, Object> options) {
        EntityType main = (EntityType) type;
        List<DynamicObject> objects = new ArrayList<>();
        for (List<DynamicObject> group : groups) {
            DynamicObject object = new DynamicObject(main);
            for (DynamicObject flatRow : group) {
                Map<String, DynamicObject> entryRows = new HashMap<>();
                for (String field : fields) {
                    String[] keys = field.split("\\.");
                    DynamicProperty first = main.getProperty(keys[0]);
                    if (first instanceof EntryProp && keys.length > 1) {
                        DynamicObject entryRow = entryRows.computeIfAbsent(keys[0], key -> {
                            DynamicObject row = new DynamicObject(((EntryProp) first).getItemType());
                            object.getDynamicObjectCollection(key).add(row);
                            return row;
                        });
                        setPath(entryRow, ((EntryProp) first).getItemType(), keys, 1, flatRow.get(field));
                    } else if (flatRow == group.get(0)) {
                        setPath(object, main, keys, 0, flatRow.get(field));
                    }
                }
            }
            objects.add(object);
        }
        return objects;
    }

    private static void setPath(DynamicObject object, EntityType type, String[] keys, int i, Object value) {
        DynamicProperty property = type.getProperty(keys[i]);
        if (i == keys.length - 1) {
            object.set(property, value);
            return;
        }
        EntityType refType = ((BasedataProp) property).getComplexType();
        Object ref = object.get(property);
        if (!(ref instanceof DynamicObject)) {
            DynamicObject row = new DynamicObject(refType);
            row.set("id", ref);
            object.set(property, row);
            ref = row;
        }
        setPath((DynamicObject) ref, refType, keys, i + 1, value);
    }
}
