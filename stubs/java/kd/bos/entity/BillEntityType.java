package kd.bos.entity;

// Stand-in for the host platform (not its real code): the type of a bill, with its number and status fields.
public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billStatus;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
