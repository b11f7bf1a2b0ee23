package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

// Stand-in for the host platform (not its real code): the in-memory database. It holds the rows of every
// form, seeded from forms.json, with a basedata value kept as the referenced row's key, and
// selects flat rows: a bill and one row of the entry that the fields name, or the bill alone.
public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static long lastId;

    static {
        for (JSONObject form : EntityMetadataCache.getForms()) {
            Map<Object, DynamicObject> table = new LinkedHashMap<>();
            MainEntityType type = EntityMetadataCache.getDataEntityType(form.getString("id"));
            for (Object row : form.getJSONArray("rows")) {
                DynamicObject bill = fromJson(type, (JSONObject) row);
                table.put(bill.getPkValue(), bill);
            }
            TABLES.put(type.getName(), table);
        }
    }

    private static DynamicObject fromJson(EntityType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicProperty property = type.getProperty(key);
            if (property instanceof EntryProp) {
                for (Object row : json.getJSONArray(key)) {
                    object.getDynamicObjectCollection(key).add(fromJson(((EntryProp) property).getItemType(), (JSONObject) row));
                }
            } else {
                object.set(property, ((FieldProp) property).convert(json.get(key)));
                if ("id".equals(key)) {
                    lastId = Math.max(lastId, (Long) object.getPkValue());
                }
            }
        }
        return object;
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    private static DynamicObject find(String formId, Object id) {
        Map<Object, DynamicObject> table = TABLES.get(formId);
        try {
            return table == null || id == null ? null : table.get(((FieldProp) EntityMetadataCache.getDataEntityType(formId).getPrimaryKey()).convert(id));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A copy of the stored row, its basedata values loaded; null when there is none. */
    public static synchronized DynamicObject load(String formId, Object id) {
        DynamicObject stored = find(formId, id);
        return stored == null ? null : copy(stored, true);
    }

    /** Gives the object and its entry rows new keys where theirs are empty, and a new basedata row its own id as master id, then stores it. */
    public static synchronized void save(DynamicObject object) {
        assignKeys(object);
        Map<Object, DynamicObject> table = TABLES.get(object.getDataEntityType().getName());
        String masterId = object.getDataEntityType() instanceof BasedataEntityType
                ? ((BasedataEntityType) object.getDataEntityType()).getMasteridPropName() : null;
        if (masterId != null && !table.containsKey(object.getPkValue())) {
            object.set(masterId, object.getPkValue());
        }
        table.put(object.getPkValue(), copy(object, false));
    }

    private static void assignKeys(DynamicObject object) {
        PKFieldProp pk = (PKFieldProp) object.getDataEntityType().getPrimaryKey();
        object.set(pk, pk.getValueComparator().compareValue(object.getPkValue()) ? Long.valueOf(newId()) : pk.convert(object.getPkValue()));
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                object.getDynamicObjectCollection(property.getName()).forEach(DataStore::assignKeys);
            }
        }
    }

    public static synchronized boolean delete(String formId, Object id) {
        DynamicObject stored = find(formId, id);
        return stored != null && TABLES.get(formId).remove(stored.getPkValue()) != null;
    }

    /** A copy, entry rows included; a basedata value becomes its loaded row, or its key. */
    private static DynamicObject copy(DynamicObject source, boolean loadBasedata) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            Object value = source.get(property);
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, loadBasedata));
                }
                value = rows;
            } else if (property instanceof BasedataProp && value != null) {
                value = ((BasedataProp) property).convert(value);
                value = loadBasedata ? find(((BasedataProp) property).getComplexType().getName(), value) : value;
                value = value instanceof DynamicObject ? copy((DynamicObject) value, true) : value;
            } else if (value instanceof List) {
                value = new ArrayList<>((List<?>) value);
            }
            copy.set(property, value);
        }
        return copy;
    }

    /** The field a path names; an unknown field raises KDBizException. */
    public static FieldProp fieldOf(MainEntityType type, String path) {
        return (FieldProp) walk(type, null, path, true);
    }

    /** The value of a path on a flat row. */
    public static Object valueOf(MainEntityType type, DynamicObject[] row, String path) {
        return walk(type, row, path, false);
    }

    private static Object walk(EntityType type, DynamicObject[] row, String path, boolean wantField) {
        String[] keys = path.split("\\.");
        DynamicProperty property = type.getProperty(keys[0]);
        DynamicObject current = row == null ? null : row[0];
        int i = 0;
        if (property instanceof EntryProp && keys.length > 1) {
            type = ((EntryProp) property).getItemType();
            current = row == null ? null : row[1];
            i = 1;
        }
        for (; ; i++) {
            property = type.getProperty(keys[i]);
            if (!(property instanceof FieldProp) || i < keys.length - 1 && !(property instanceof BasedataProp)) {
                throw new KDBizException("字段不存在：" + path);
            }
            Object value = current == null ? null : current.get(property);
            if (i == keys.length - 1) {
                return wantField ? property : value;
            }
            type = ((BasedataProp) property).getComplexType();
            current = find(type.getName(), value);
        }
    }

    /** The flat rows that every non-null filter keeps, sorted by orderBys (as "billno desc, id"). */
    public static synchronized List<DynamicObject[]> select(String formId, Collection<String> fields, QFilter[] filters, String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Set<String> paths = new LinkedHashSet<>(fields);
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                filters[i].collectFields(paths);
            }
        }
        Comparator<DynamicObject[]> order = (a, b) -> 0;
        for (String item : orderBys == null ? new String[0] : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                paths.add(parts[0]);
                Comparator<DynamicObject[]> by = (a, b) -> QFilter.compare(valueOf(type, a, parts[0]), valueOf(type, b, parts[0]));
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by);
            }
        }
        String entry = null;
        for (String path : paths) {
            fieldOf(type, path);
            String first = path.split("\\.")[0];
            if (entry == null && path.contains(".") && type.getProperty(first) instanceof EntryProp) {
                entry = first;
            }
        }
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject bill : TABLES.get(formId).values()) {
            List<DynamicObject> entryRows = entry == null ? null : bill.getDynamicObjectCollection(entry);
            boolean noEntryRows = entryRows == null || entryRows.isEmpty();
            for (int i = 0; i < (noEntryRows ? 1 : entryRows.size()); i++) {
                DynamicObject[] row = {bill, noEntryRows ? null : entryRows.get(i)};
                boolean kept = true;
                for (int f = 0; filters != null && f < filters.length; f++) {
                    kept = kept && (filters[f] == null || filters[f].test(path -> valueOf(type, row, path)));
                }
                if (kept) {
                    rows.add(row);
                }
            }
        }
        rows.sort(order);
        return rows;
    }
}
