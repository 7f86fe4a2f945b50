// Stand-in for the host platform's kd.bos.schedule.executor.AbstractTask: base of a background task run by standin.schedule.Scheduler.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import standin.schedule.Scheduler;

public abstract class AbstractTask {
    /** Set by the scheduler before execute. */
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return new MessageHandler();
    }

    /** Records the task's progress (0..100). */
    public void feedbackProgress(int progress) {
        Scheduler.progress(taskId, progress);
    }

    /** Records custom data; it reads back as JSON through TaskInfo.getData(). */
    public void feedbackCustomdata(Map<String, Object> data) {
        Scheduler.customData(taskId, data);
    }
}
