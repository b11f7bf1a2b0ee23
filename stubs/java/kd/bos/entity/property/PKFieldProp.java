package kd.bos.entity.property;

// Stand-in for the host platform (not its real code): a field that can be a key.
public class PKFieldProp extends FieldProp {
    public interface ValueComparator {
        boolean compareValue(Object value);
    }

    /** Its compareValue is true for an empty key: null, 0 or "". */
    public ValueComparator getValueComparator() {
        return value -> value == null || "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0;
    }
}
