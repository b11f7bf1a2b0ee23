package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

// Stand-in for the host platform (not its real code): the type of a form's entity or of one of its entries.
public class EntityType extends DynamicObjectType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public EntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    @Override
    public void addProperty(DynamicProperty property) {
        super.addProperty(property);
        if (property instanceof EntryProp) {
            allEntities.put(property.getName(), ((EntryProp) property).getItemType());
        }
    }

    /** Every entity of the form by key: this one and its entries. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** Every field of the form by key, the entries' included. */
    public Map<String, FieldProp> getAllFields() {
        Map<String, FieldProp> fields = new LinkedHashMap<>();
        for (EntityType entity : allEntities.values()) {
            for (DynamicProperty property : entity.getProperties()) {
                if (property instanceof FieldProp) {
                    fields.putIfAbsent(property.getName(), (FieldProp) property);
                }
            }
        }
        return fields;
    }
}
