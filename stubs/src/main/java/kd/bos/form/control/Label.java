// Stand-in for the host platform's kd.bos.form.control.Label: a label with its text and tooltips.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.Tips;

public class Label extends Control {
    private String text;
    private final List<Tips> tips = new ArrayList<>();
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void addTips(Tips t) { tips.add(t); }
    public List<Tips> getTips() { return tips; }
    @Override
    public String describe() {
        if (text == null && tips.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("text=").append(text);
        for (Tips t : tips) sb.append(" tip(").append(t.getTriggerType()).append(")=").append(t.getContent() == null ? null : t.getContent().getLocaleValue());
        return sb.toString();
    }
}
