// Stand-in for the host platform's kd.bos.schedule.api.JobType: how a job is run (REALTIME = at once, on dispatch).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
