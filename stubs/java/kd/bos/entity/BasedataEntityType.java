package kd.bos.entity;

// Stand-in for the host platform (not its real code): the type of a basedata form, with its master id field.
public class BasedataEntityType extends BillEntityType {
    private String masteridPropName;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }
}
