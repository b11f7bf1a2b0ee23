package kd.bos.entity.property;

import kd.bos.openapi.common.util.DataUtil;

// Stand-in for the host platform (not its real code): a boolean field.
public class BooleanProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return DataUtil.x(value);
    }
}
