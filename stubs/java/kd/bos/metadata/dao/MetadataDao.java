package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;

// Stand-in for the host platform (not its real code): reads the metadata of forms.json; a form's id is its number.
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(number).getName();
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        EntityMetadata metadata = new EntityMetadata();
        for (EntityType entity : type.getAllEntities().values()) {
            metadata.getEntitys().add(entity == type ? new Entity<Object, Object>(entity.getName()) : new EntryEntity(entity.getName()));
        }
        return metadata;
    }
}
