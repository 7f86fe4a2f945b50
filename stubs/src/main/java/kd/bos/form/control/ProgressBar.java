// Stand-in for the host platform's kd.bos.form.control.ProgressBar: a progress bar; once started, each tick asks the listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int progress;
    public void addProgressListener(ProgresssListener l) { listeners.add(l); }
    public void start() { started = true; }
    public void stop() { started = false; }
    public boolean isStarted() { return started; }
    public int getProgress() { return progress; }

    /** One client poll: fires onProgress on the listeners and keeps the progress they set. */
    public void tick() {
        if (!started) return;
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(progress);
        for (ProgresssListener l : new ArrayList<>(listeners)) l.onProgress(e);
        progress = e.getProgress();
        if (progress >= 100) started = false;
    }
    @Override
    public String describe() { return "progress=" + progress + (started ? " (running)" : ""); }
}
