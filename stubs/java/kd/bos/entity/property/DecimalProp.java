package kd.bos.entity.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

// Stand-in for the host platform (not its real code): a decimal field with its scale.
public class DecimalProp extends FieldProp {
    private int scale;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : new BigDecimal(value.toString().trim()).setScale(scale, RoundingMode.HALF_UP);
    }
}
