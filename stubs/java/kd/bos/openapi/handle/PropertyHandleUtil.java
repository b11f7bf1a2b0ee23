package kd.bos.openapi.handle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

// Stand-in for the host platform (not its real code): turns objects into maps by field prefix.
public class PropertyHandleUtil {
    /** A map per object: the root fields at its top, an entry prefix as a list of row maps, a basedata prefix as a nested map. */
    public static List<Map<String, Object>> toMapListRoot(String formId, String root, DynamicObject[] objects, Map<String, Set<String>> prefixMap) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            rows.add(toMap(object, root, "", prefixMap));
        }
        return rows;
    }

    private static Map<String, Object> toMap(DynamicObject object, String root, String prefix, Map<String, Set<String>> prefixMap) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String field : prefixMap.getOrDefault(prefix.isEmpty() ? root : prefix, Collections.emptySet())) {
            Object value = object.get(field);
            if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            }
            map.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        Set<String> children = new LinkedHashSet<>();
        for (String key : prefixMap.keySet()) {
            if (!key.equals(root) && (prefix.isEmpty() || key.startsWith(prefix + "."))) {
                children.add((prefix.isEmpty() ? key : key.substring(prefix.length() + 1)).split("\\.")[0]);
            }
        }
        for (String child : children) {
            Object value = object.get(child);
            String path = prefix.isEmpty() ? child : prefix + "." + child;
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, root, path, prefixMap));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = toMap((DynamicObject) value, root, path, prefixMap);
            }
            map.put(child, value);
        }
        return map;
    }
}
