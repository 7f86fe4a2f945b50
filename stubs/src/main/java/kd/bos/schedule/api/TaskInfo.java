// Stand-in for the host platform's kd.bos.schedule.api.TaskInfo: a snapshot of a dispatched task (progress, status, custom data).
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String jobId;
    private int progress;
    /** BEGIN while dispatched/running, then COMPLETED (execute returned) or FAILED (execute threw). */
    private String status;
    /** JSON of the custom data the task fed back (feedbackCustomdata), or null. */
    private String data;
    private boolean stopped;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** True once a stop was asked for. */
    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
