// Stand-in for the host platform's kd.bos.mvc.FormConfigFactory: prepares a form parameter to be opened on the server side (gives it a page id).
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;
import standin.form.Forms;

public class FormConfigFactory {
    public static void createConfig(FormShowParameter parameter) {
        Forms.prepare(parameter);
    }
}
