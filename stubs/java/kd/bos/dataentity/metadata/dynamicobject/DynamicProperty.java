package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

// Stand-in for the host platform (not its real code): a property, stored under its name; an empty alias marks one that is not stored.
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    @Override
    public void setValue(Object entity, Object value) {
        ((DynamicObject) entity).set(this, value);
    }
}
