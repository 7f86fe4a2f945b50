// Stand-in runtime: the platform's FormService as the install job calls it (app of a form; server-side page actions).
package standin.service;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BosFormService {

    /** The app the form's entity belongs to. */
    public String getAppId(String formId) {
        MainEntityType t = MetadataServiceHelper.getDataEntityType(formId);
        return t == null ? null : t.getAppId();
    }

    /** Runs client actions (JSON) on a server-side page. */
    public void batchInvokeAction(String pageId, String actionsJson) {
        standin.form.Forms.batchInvokeAction(pageId, actionsJson);
    }
}
