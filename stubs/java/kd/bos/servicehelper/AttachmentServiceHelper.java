package kd.bos.servicehelper;

import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

// Stand-in for the host platform (not its real code): attachments, kept as rows of bos_attachment.
public class AttachmentServiceHelper {
    public static String generateUid() {
        return UUID.randomUUID().toString();
    }

    /** Stores an attachment with a new number. */
    public static DynamicObject store(String formId, Map<String, Object> attachment, String billPkId, String attKey, String pageId) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
        row.set("number", DBServiceHelper.genStringId());
        for (String field : new String[]{"name", "url", "type", "uid"}) {
            row.set(field, attachment.get(field) == null ? null : attachment.get(field).toString());
        }
        row.set("size", attachment.get("size") == null ? null : Long.valueOf(attachment.get("size").toString()));
        row.set("entitynum", formId);
        row.set("billpkid", billPkId);
        row.set("attkey", attKey);
        row.set("pageid", pageId);
        DataStore.save(row);
        return row;
    }
}
