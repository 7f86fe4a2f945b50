// Stand-in for the host platform's kd.bos.workflow.engine.impl.util.ImportExportProcessUtil: checks an imported process against the deployed one of the same key.
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ImportExportProcessUtil {
    private ImportExportProcessUtil() {
    }

    /**
     * Throws when a wf_model with this key exists with another process type; otherwise answers true. The third
     * argument is not used here.
     */
    public static boolean checkProcessTypeConsistent(String key, String type, boolean option) {
        DynamicObject existing = BusinessDataServiceHelper.loadSingle("wf_model", new QFilter[]{new QFilter("key", "=", key)});
        if (existing != null && type != null && existing.containsProperty("type") && existing.getString("type") != null
                && !type.equals(existing.getString("type"))) {
            throw new KDBizException("process " + key + " already exists with type " + existing.getString("type") + ", not " + type);
        }
        return true;
    }
}
