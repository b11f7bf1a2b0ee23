package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// Stand-in for the host platform (not its real code): a field: its default, whether it must be input, and how a value becomes its type.
public class FieldProp extends DynamicProperty {
    private Object defValue;
    private boolean mustInput;

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The value as this field's type; throws when it won't convert. */
    public Object convert(Object value) {
        return value;
    }
}
