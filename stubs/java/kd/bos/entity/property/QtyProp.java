package kd.bos.entity.property;

// Stand-in for the host platform (not its real code): a quantity field.
public class QtyProp extends DecimalProp {
}
