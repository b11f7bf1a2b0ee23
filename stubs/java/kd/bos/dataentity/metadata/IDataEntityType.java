package kd.bos.dataentity.metadata;

import java.util.Collection;

// Stand-in for the host platform (not its real code): the type of an entity.
public interface IDataEntityType {
    String getName();

    String getVersion();

    Collection<? extends IDataEntityProperty> getProperties();
}
