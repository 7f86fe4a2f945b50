// Stand-in for the host platform's kd.bos.form.control.events.ClickListener: listener of control clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
