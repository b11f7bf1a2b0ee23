package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;

// Stand-in for the host platform (not its real code): the attachments of attachment fields.
public class AttachmentFieldServiceHelper {
    /** Stores each attachment with a new number and the page id, and returns the stored rows. */
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            Object billPkId = attachment.get("billPkId");
            Object attKey = attachment.get("attKey");
            rows.add(AttachmentServiceHelper.store(formId, attachment, billPkId == null ? null : billPkId.toString(),
                    attKey == null ? null : attKey.toString(), pageId));
        }
        return rows;
    }
}
