package kd.bos.entity.property;

// Stand-in for the host platform (not its real code): an amount field.
public class AmountProp extends DecimalProp {
}
