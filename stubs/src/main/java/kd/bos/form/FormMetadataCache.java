// Stand-in for the host platform's kd.bos.form.FormMetadataCache: form configurations read from the stand-in metadata.
package kd.bos.form;

import standin.meta.FormMeta;
import standin.meta.Meta;

public class FormMetadataCache {
    /** Null for a form the metadata doesn't know; the app comes from the metadata. */
    public static FormConfig getFormConfig(String formId) {
        FormMeta meta = formId == null ? null : Meta.form(formId);
        return meta == null ? null : new FormConfig(formId, meta.getAppId());
    }

    public static FormConfig getListFormConfig(String entityId) {
        return getFormConfig(entityId);
    }
}
