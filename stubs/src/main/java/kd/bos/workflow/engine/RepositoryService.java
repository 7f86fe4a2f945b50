// Stand-in for the host platform's kd.bos.workflow.engine.RepositoryService: deploys process models (standin.service.Workflows).
package kd.bos.workflow.engine;

import kd.bos.workflow.bpmn.model.deploy.DeployModel;

public interface RepositoryService {
    /** Saves the model's wf_model rows; an existing key is replaced only when {@code isCover}. */
    void deployModel(DeployModel model, boolean isCover, boolean isCoverSummaryCfg);
}
