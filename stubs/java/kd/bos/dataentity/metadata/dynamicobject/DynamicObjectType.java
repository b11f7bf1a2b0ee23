package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

// Stand-in for the host platform (not its real code): a named type with its properties by name; the key is "id".
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    public DynamicProperty findProperty(String key) {
        return getProperty(key);
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }
}
