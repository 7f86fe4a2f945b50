// Stand-in for the host platform's kd.bos.form.ConfirmCallBackListener: names the callback id and plugin that get the answer of a confirm box.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final String className;
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }
    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
        this.className = pluginName;
    }
    public String getCallBackId() { return callBackId; }
    public String getClassName() { return className; }
}
