// Stand-in for the host platform's kd.bos.servicehelper.schedule.ScheduleServiceHelper: dispatch, query and stop background tasks (standin.schedule.Scheduler).
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import standin.schedule.Scheduler;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    /** Starts the job's task class on a thread; answers the task id. */
    public static String dispatch(JobInfo jobInfo) {
        return Scheduler.dispatch(jobInfo);
    }

    /** A snapshot of the task, or null for an unknown id. */
    public static TaskInfo queryTask(String taskId) {
        return Scheduler.query(taskId);
    }

    /** Asks the task to stop (it sees TaskHelper.isStop). */
    public static void stopTask(String taskId) {
        Scheduler.stop(taskId);
    }
}
