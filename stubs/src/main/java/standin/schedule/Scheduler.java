// Stand-in runtime: runs dispatched AbstractTask classes on their own threads and keeps each task's progress, status, custom data and stop flag.
package standin.schedule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler {
    public static final String BEGIN = "BEGIN";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private static final Log LOG = LogFactory.getLog(Scheduler.class);
    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();

    private static final class Task {
        final String id;
        final String jobId;
        volatile int progress;
        volatile String status = BEGIN;
        volatile boolean stop;
        final Map<String, Object> data = new LinkedHashMap<>();
        boolean hasData;

        Task(String id, String jobId) {
            this.id = id;
            this.jobId = jobId;
        }
    }

    private Scheduler() {
    }

    /** Loads the job's task class, then runs it on a new thread with a copy of the caller's RequestContext. */
    public static String dispatch(JobInfo job) {
        final AbstractTask task;
        try {
            Class<?> cls = Class.forName(job.getTaskClassname(), true, Thread.currentThread().getContextClassLoader());
            task = (AbstractTask) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
            throw new KDException("cannot create the task class " + job.getTaskClassname() + ": " + e);
        }
        final String taskId = UUID.randomUUID().toString().replace("-", "");
        final Task t = new Task(taskId, job.getId());
        TASKS.put(taskId, t);
        try {
            java.lang.reflect.Field f = AbstractTask.class.getDeclaredField("taskId");
            f.setAccessible(true);
            f.set(task, taskId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final RequestContext rc = RequestContext.get().copy();
        if (job.getRunByUserId() != 0L) {
            rc.setCurrUserId(job.getRunByUserId());
        }
        if (job.getRunByLang() != null) {
            rc.setLang(job.getRunByLang());
        }
        final Map<String, Object> params = job.getParams() == null ? new HashMap<String, Object>() : new HashMap<>(job.getParams());
        Thread th = new Thread(() -> {
            RequestContext.set(rc);
            try {
                task.execute(rc, params);
                t.status = COMPLETED;
            } catch (Throwable e) {
                LOG.error("task " + taskId + " (" + job.getTaskClassname() + ") failed", e);
                t.status = FAILED;
            } finally {
                synchronized (Scheduler.class) {
                    Scheduler.class.notifyAll();
                }
            }
        }, "task-" + taskId);
        th.start();
        return taskId;
    }

    public static TaskInfo query(String taskId) {
        Task t = taskId == null ? null : TASKS.get(taskId);
        if (t == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(t.id);
        info.setJobId(t.jobId);
        info.setProgress(t.progress);
        info.setStatus(t.status);
        info.setStopped(t.stop);
        synchronized (t) {
            info.setData(t.hasData ? JSON.toJSONString(t.data) : null);
        }
        return info;
    }

    public static void stop(String taskId) {
        Task t = taskId == null ? null : TASKS.get(taskId);
        if (t != null) {
            t.stop = true;
        }
    }

    public static boolean isStop(String taskId) {
        Task t = taskId == null ? null : TASKS.get(taskId);
        return t != null && t.stop;
    }

    public static void progress(String taskId, int progress) {
        Task t = taskId == null ? null : TASKS.get(taskId);
        if (t != null) {
            t.progress = Math.max(0, Math.min(100, progress));
        }
    }

    /** Merges the map into the task's custom data. */
    public static void customData(String taskId, Map<String, Object> data) {
        Task t = taskId == null ? null : TASKS.get(taskId);
        if (t != null && data != null) {
            synchronized (t) {
                t.data.putAll(data);
                t.hasData = true;
            }
        }
    }

    /** Waits until no task is running, at most {@code millis} ms; answers whether all have ended. */
    public static boolean awaitAll(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (Scheduler.class) {
            while (true) {
                boolean running = false;
                for (Task t : TASKS.values()) {
                    if (BEGIN.equals(t.status)) {
                        running = true;
                        break;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (!running) {
                    return true;
                }
                if (left <= 0) {
                    return false;
                }
                try {
                    Scheduler.class.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }
}
