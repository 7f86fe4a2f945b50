// Stand-in for the host platform's kd.bos.workflow.service.impl.ServiceFactory: the workflow services (standin.service.Workflows).
package kd.bos.workflow.service.impl;

import kd.bos.exception.KDException;
import kd.bos.workflow.service.WorkflowService;
import standin.service.Workflows;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        if (type == WorkflowService.class) {
            return Workflows.get();
        }
        throw new KDException("no workflow service of type " + type.getName());
    }
}
