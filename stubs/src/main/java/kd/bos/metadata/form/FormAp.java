// Stand-in for the host platform's kd.bos.metadata.form.FormAp: the root element of a form's design.
package kd.bos.metadata.form;

public class FormAp {
    private String key;
    public FormAp() { }
    public FormAp(String key) { this.key = key; }
    public String getKey() { return key; }
}
