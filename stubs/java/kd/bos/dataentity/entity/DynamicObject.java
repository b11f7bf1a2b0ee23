package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

// Stand-in for the host platform (not its real code): an entity's values by property name; a new one carries each field's default.
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof FieldProp) {
                values.put(property.getName(), ((FieldProp) property).getDefValue());
            } else if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection());
            }
        }
    }

    /**
     * A name the type lacks gives null, unlike the platform, which throws.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Any name is stored, even one the type lacks; the platform throws instead.
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }
}
