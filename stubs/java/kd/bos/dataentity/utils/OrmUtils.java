package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// Stand-in for the host platform (not its real code): copies entities.
public class OrmUtils {
    /** A deep copy, entry rows included; with clearPk every key is left empty. */
    public static DynamicObject clone(DynamicObject source, boolean onlyDb, boolean clearPk) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            Object value = source.get(property);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(clone(row, onlyDb, clearPk));
                }
                value = rows;
            } else if (value instanceof List) {
                value = new ArrayList<>((List<?>) value);
            }
            copy.set(property, value);
        }
        if (clearPk) {
            copy.set("id", null);
        }
        return copy;
    }
}
