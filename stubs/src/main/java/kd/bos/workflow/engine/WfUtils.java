// Stand-in for the host platform's kd.bos.workflow.engine.WfUtils: writes a workflow operation log entry (kept by standin.service.Workflows).
package kd.bos.workflow.engine;

import standin.service.Workflows;

public final class WfUtils {
    private WfUtils() {
    }

    public static void addLog(String entityNumber, String operationName, String message) {
        Workflows.log(entityNumber, operationName, message);
    }
}
