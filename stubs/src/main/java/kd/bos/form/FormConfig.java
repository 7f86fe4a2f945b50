// Stand-in for the host platform's kd.bos.form.FormConfig: configuration of a form: its list form ids and app.
package kd.bos.form;

public class FormConfig {
    private String formId;
    private String appId;
    private String bizAppNumber;
    private String listFormId = "bos_list";
    private String f7ListFormId = "bos_listf7";
    public FormConfig() { }
    public FormConfig(String formId, String appId) { this.formId = formId; this.appId = appId; this.bizAppNumber = appId; }
    public String getFormId() { return formId; }
    public String getAppId() { return appId; }
    public String getBizAppNumber() { return bizAppNumber; }
    public String getListFormId() { return listFormId; }
    public String getF7ListFormId() { return f7ListFormId; }
}
