package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

// Stand-in for the host platform (not its real code): a field referring to a row of another form.
public class BasedataProp extends FieldProp {
    private String refForm;

    public void setRefForm(String refForm) {
        this.refForm = refForm;
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refForm);
    }

    public DynamicProperty getRefIdProp() {
        return getComplexType().getPrimaryKey();
    }

    /** The referenced row's key, from a row or from a key. */
    @Override
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        Object key = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return ((FieldProp) getRefIdProp()).convert(key);
    }
}
