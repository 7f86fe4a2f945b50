// Stand-in for the host platform's kd.bos.metadata.dao.MetadataDao: reads a form's design from the stand-in metadata: a bill or base form gets a list design with one toolbar button per operation of its entity.
package kd.bos.metadata.dao;

import java.util.Map;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import standin.meta.FormMeta;
import standin.meta.Meta;

public class MetadataDao {
    /** The metadata id of a form number: the number itself when the form exists, else null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && Meta.form(number) != null ? number : null;
    }

    public static Object readMeta(String id, MetaCategory category) {
        FormMeta meta = id == null ? null : Meta.form(id);
        if (meta == null) {
            return null;
        }
        FormMetadata form = new FormMetadata();
        if ("bill".equals(meta.getType()) || "base".equals(meta.getType())) {
            FormMetadata list = new FormMetadata();
            list.setRootAp(new FormAp(id + "_list"));
            for (Map.Entry<String, ?> op : meta.getOperations().entrySet()) {
                list.getItems().add(new BarItemAp("tbl" + op.getKey(), op.getKey()));
            }
            form.setRootAp("base".equals(meta.getType()) ? new BasedataFormAp(id, list) : new BillFormAp(id, list));
        } else {
            form.setRootAp(new FormAp(id));
        }
        return form;
    }
}
