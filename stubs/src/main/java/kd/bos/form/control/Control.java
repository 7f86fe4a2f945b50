// Stand-in for the host platform's kd.bos.form.control.Control: a control of an open form: its key, its view and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() { }
    public Control(String key) { this.key = key; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public void addClickListener(ClickListener listener) { if (!clickListeners.contains(listener)) clickListeners.add(listener); }
    public List<ClickListener> getClickListeners() { return clickListeners; }

    /** Fires the click on this control's listeners, as a user's click does. */
    public void click() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    /** What the user sees of this control, for the console's "show"; null when there is nothing to show. */
    public String describe() { return null; }
}
