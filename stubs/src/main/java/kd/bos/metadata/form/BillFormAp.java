// Stand-in for the host platform's kd.bos.metadata.form.BillFormAp: the root element of a bill form's design, with its list design.
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    private final FormMetadata listMeta;
    public BillFormAp(String key, FormMetadata listMeta) { super(key); this.listMeta = listMeta; }
    public FormMetadata getListMeta() { return listMeta; }
}
