// Stand-in for the host platform's kd.bos.form.control.events.ProgresssListener: listener of progress bar ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
