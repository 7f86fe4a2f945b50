// Stand-in for the host platform's kd.bos.metadata.form.BasedataFormAp: the root element of a base data form's design, with its list design.
package kd.bos.metadata.form;

public class BasedataFormAp extends FormAp {
    private final FormMetadata listMeta;
    public BasedataFormAp(String key, FormMetadata listMeta) { super(key); this.listMeta = listMeta; }
    public FormMetadata getListMeta() { return listMeta; }
}
