package kd.bos.dataentity.metadata;

// Stand-in for the host platform (not its real code): a property of an entity.
public interface IDataEntityProperty {
    String getName();

    String getAlias();

    boolean isDbIgnore();

    void setValue(Object entity, Object value);
}
