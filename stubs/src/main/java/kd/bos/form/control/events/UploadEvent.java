// Stand-in for the host platform's kd.bos.form.control.events.UploadEvent: files uploaded to an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    public UploadEvent(Object source, Object[] urls) { super(source); this.urls = urls; }
    public Object[] getUrls() { return urls; }
}
