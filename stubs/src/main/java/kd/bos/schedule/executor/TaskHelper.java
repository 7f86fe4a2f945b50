// Stand-in for the host platform's kd.bos.schedule.executor.TaskHelper: whether a stop was asked for a task.
package kd.bos.schedule.executor;

import standin.schedule.Scheduler;

public final class TaskHelper {
    private TaskHelper() {
    }

    public static boolean isStop(String taskId) {
        return Scheduler.isStop(taskId);
    }
}
