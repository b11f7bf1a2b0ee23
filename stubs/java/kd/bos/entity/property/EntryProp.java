package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

// Stand-in for the host platform (not its real code): an entry; its value is the collection of its rows.
public class EntryProp extends DynamicProperty {
    private EntityType itemType;

    public EntityType getItemType() {
        return itemType;
    }

    public void setItemType(EntityType itemType) {
        this.itemType = itemType;
    }
}
