// Stand-in for the host platform's kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper: saves uploaded files as bd_attachment rows for attachment fields.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AttachmentFieldServiceHelper {
    public static final String ENTITY = "bd_attachment";

    private AttachmentFieldServiceHelper() {
    }

    /**
     * One saved bd_attachment row per upload map (keys name, url, size, type, uid, entityNum, billPkId, attachKey,
     * status, ...: each key the entity has is copied), plus creator and createtime.
     */
    public static List<DynamicObject> saveAttachments(String formId, Object pkId, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        if (attachments == null || attachments.isEmpty()) {
            return rows;
        }
        for (Map<String, Object> a : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            for (Map.Entry<String, Object> e : a.entrySet()) {
                if (!"id".equalsIgnoreCase(e.getKey()) && row.containsProperty(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                }
            }
            if (row.containsProperty("entityNum") && a.get("entityNum") == null) {
                row.set("entityNum", formId);
            }
            if (row.containsProperty("billPkId") && a.get("billPkId") == null && pkId != null) {
                row.set("billPkId", String.valueOf(pkId));
            }
            if (row.containsProperty("creator")) {
                row.set("creator", RequestContext.get().getCurrUserId());
            }
            if (row.containsProperty("createtime")) {
                row.set("createtime", new Date());
            }
            rows.add(row);
        }
        Object[] saved = SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        List<DynamicObject> result = new ArrayList<>(saved.length);
        for (Object o : saved) {
            result.add((DynamicObject) o);
        }
        return result;
    }
}
