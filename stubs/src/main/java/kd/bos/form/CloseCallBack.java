// Stand-in for the host platform's kd.bos.form.CloseCallBack: names the plugin class and action id that get the closed callback of a child form.
package kd.bos.form;

public class CloseCallBack {
    private String className;
    private String actionId;
    public CloseCallBack() { }
    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin == null ? null : (plugin instanceof String ? (String) plugin : plugin.getClass().getName());
        this.actionId = actionId;
    }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getActionId() { return actionId; }
    public void setActionId(String actionId) { this.actionId = actionId; }
}
