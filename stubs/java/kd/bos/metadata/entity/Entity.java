package kd.bos.metadata.entity;

// Stand-in for the host platform (not its real code): an entity of a form's metadata, by key.
public class Entity<P, C> {
    private final String key;

    public Entity(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
