// Stand-in for the host platform's kd.bos.mvc.SessionManager: the pages of the current session: views and page caches by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import standin.form.FormView;
import standin.form.Forms;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() { return CURRENT; }

    public IFormView getViewNoPlugin(String pageId) { return Forms.view(pageId); }

    public IPageCache getPageCache(String pageId) {
        FormView v = Forms.view(pageId);
        return v == null ? null : v.getPageCache();
    }
}
