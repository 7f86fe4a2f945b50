// Stand-in for the host platform's kd.bos.workflow.service.WorkflowService: entry to the workflow engine's services.
package kd.bos.workflow.service;

import kd.bos.workflow.engine.RepositoryService;

public interface WorkflowService {
    RepositoryService getRepositoryService();
}
