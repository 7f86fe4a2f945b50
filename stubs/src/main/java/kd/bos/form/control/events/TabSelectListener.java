// Stand-in for the host platform's kd.bos.form.control.events.TabSelectListener: listener of tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
