package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the host platform (not its real code): a form's entity metadata: the main entity and its entries.
public class EntityMetadata {
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }
}
