// Stand-in for the host platform's kd.bos.form.control.events.UploadListener: listener of attachment uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent evt) { }
}
