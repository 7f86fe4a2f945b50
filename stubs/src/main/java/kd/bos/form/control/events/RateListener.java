// Stand-in for the host platform's kd.bos.form.control.events.RateListener: listener of rate changes.
package kd.bos.form.control.events;

public interface RateListener {
    void update(RateEvent evt);
}
