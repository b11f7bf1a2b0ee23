package kd.bos.metadata.entity;

// Stand-in for the host platform (not its real code): an entry of a form's metadata.
public class EntryEntity extends Entity<Object, Object> {
    public EntryEntity(String key) {
        super(key);
    }
}
