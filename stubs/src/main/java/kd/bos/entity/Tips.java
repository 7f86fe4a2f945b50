// Stand-in for the host platform's kd.bos.entity.Tips: a tooltip attached to a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString content;
    private String triggerType;
    private boolean showIcon = true;
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public LocaleString getContent() { return content; }
    public void setContent(LocaleString content) { this.content = content; }
    public String getTriggerType() { return triggerType; }
    public void setTriggerType(String triggerType) { this.triggerType = triggerType; }
    public boolean isShowIcon() { return showIcon; }
    public void setShowIcon(boolean showIcon) { this.showIcon = showIcon; }
}
