// Stand-in runtime: the workflow engine's repository: deploys process models as wf_model rows and records each deployment and log entry.
package standin.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.service.WorkflowService;

public final class Workflows implements WorkflowService, RepositoryService {
    private static final Log LOG = LogFactory.getLog(Workflows.class);
    private static final Workflows INSTANCE = new Workflows();

    /** One deployment received. */
    public static final class Deployed {
        public final List<String> keys;
        public final boolean cover;
        public final boolean coverSummaryCfg;
        public final String content;

        Deployed(List<String> keys, boolean cover, boolean coverSummaryCfg, String content) {
            this.keys = keys;
            this.cover = cover;
            this.coverSummaryCfg = coverSummaryCfg;
            this.content = content;
        }
    }

    private static final List<Deployed> DEPLOYED = Collections.synchronizedList(new ArrayList<Deployed>());
    private static final List<String> LOGS = Collections.synchronizedList(new ArrayList<String>());

    private Workflows() {
    }

    public static Workflows get() {
        return INSTANCE;
    }

    public static List<Deployed> deployed() {
        synchronized (DEPLOYED) {
            return new ArrayList<>(DEPLOYED);
        }
    }

    /** Log entries as "entity|operation|message". */
    public static List<String> logs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    public static void reset() {
        DEPLOYED.clear();
        LOGS.clear();
    }

    public static void log(String entity, String operation, String message) {
        LOGS.add(entity + "|" + operation + "|" + message);
        LOG.info("workflow log {} {}: {}", entity, operation, message);
    }

    @Override
    public RepositoryService getRepositoryService() {
        return this;
    }

    @Override
    public void deployModel(DeployModel model, boolean isCover, boolean isCoverSummaryCfg) {
        if (model == null || model.getModels() == null || model.getModels().isEmpty()) {
            throw new KDBizException("the process file holds no process model");
        }
        List<String> keys = new ArrayList<>();
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject m : model.getModels()) {
            String key = m.getString("key");
            if (key == null || key.isEmpty()) {
                throw new KDBizException("a process model without key");
            }
            DynamicObject existing = BusinessDataServiceHelper.loadSingle("wf_model", new QFilter[]{new QFilter("key", "=", key)});
            if (existing != null) {
                if (!isCover) {
                    throw new KDBizException("process " + key + " already exists");
                }
                m.set("id", existing.getPkValue());
            }
            keys.add(key);
            toSave.add(m);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        DEPLOYED.add(new Deployed(Collections.unmodifiableList(keys), isCover, isCoverSummaryCfg, model.getContent()));
    }
}
