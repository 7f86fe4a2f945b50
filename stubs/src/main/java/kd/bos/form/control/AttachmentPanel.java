// Stand-in for the host platform's kd.bos.form.control.AttachmentPanel: an attachment panel holding the uploaded files (maps with name, url, size...).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> data = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();
    public void addUploadListener(UploadListener l) { listeners.add(l); }
    /** A copy of the list (the maps are the panel's own): callers may remove from the panel while walking it. */
    public List<Map<String, Object>> getAttachmentData() { return new ArrayList<>(data); }
    public void remove(Map<String, Object> attachment) { data.remove(attachment); }

    /** A user's upload: the attachment is added and the listeners get afterUpload. */
    public void upload(Map<String, Object> attachment) {
        data.add(attachment);
        UploadEvent e = new UploadEvent(this, new Object[]{attachment.get("url")});
        for (UploadListener l : new ArrayList<>(listeners)) l.afterUpload(e);
    }
    @Override
    public String describe() {
        if (data.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> m : data) sb.append(sb.length() == 0 ? "" : "; ").append(m.get("name")).append(" visible=").append(m.get("visible"));
        return "files=" + sb;
    }
}
