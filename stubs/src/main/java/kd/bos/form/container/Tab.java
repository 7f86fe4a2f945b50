// Stand-in for the host platform's kd.bos.form.container.Tab: a tab control: the active page and selection listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private String activeKey;
    public void addTabSelectListener(TabSelectListener l) { listeners.add(l); }
    public void activeTab(String tabKey) { this.activeKey = tabKey; }
    public String getActiveKey() { return activeKey; }
    public List<Control> getItems() { return items; }

    /** A user's click on a tab page: it becomes active and the listeners get the event. */
    public void select(String tabKey) {
        this.activeKey = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) l.tabSelected(new TabSelectEvent(this, tabKey));
    }
    @Override
    public String describe() { return activeKey == null ? null : "active=" + activeKey; }
}
