package kd.bos.entity.property;

import kd.bos.openapi.common.util.DataUtil;

// Stand-in for the host platform (not its real code): an integer field.
public class IntegerProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return DataUtil.i(value);
    }
}
