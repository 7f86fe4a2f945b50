// Stand-in for the host platform's kd.bos.print.business.metedata.service.migrate.PrintTplImpExp: imports print templates (kept by standin.service.PrintTemplates; the host's designer format is not rebuilt).
package kd.bos.print.business.metedata.service.migrate;

import java.io.InputStream;
import java.util.Map;

import standin.service.PrintTemplates;

public class PrintTplImpExp {

    /** Answers {success: templates imported, count: templates found, message: reasons of failures}. */
    public Map<String, Object> doImport(InputStream in) {
        return PrintTemplates.importFile(in);
    }
}
