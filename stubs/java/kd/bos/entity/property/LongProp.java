package kd.bos.entity.property;

import kd.bos.openapi.common.util.DataUtil;

// Stand-in for the host platform (not its real code): a long field.
public class LongProp extends PKFieldProp {
    @Override
    public Object convert(Object value) {
        return DataUtil.l(value);
    }
}
