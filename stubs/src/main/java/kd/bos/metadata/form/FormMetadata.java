// Stand-in for the host platform's kd.bos.metadata.form.FormMetadata: a form's design: its root element and its items.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private FormAp rootAp;
    private final List<Object> items = new ArrayList<>();
    public FormAp getRootAp() { return rootAp; }
    public void setRootAp(FormAp rootAp) { this.rootAp = rootAp; }
    public List<Object> getItems() { return items; }
}
