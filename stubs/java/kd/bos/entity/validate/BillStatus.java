package kd.bos.entity.validate;

// Stand-in for the host platform (not its real code): the bill states.
public enum BillStatus {
    A, B, C;

    public String getValue() {
        return name();
    }
}
