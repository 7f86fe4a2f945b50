// Stand-in for the host platform's kd.bos.form.control.events.RateEvent: a user's score on a rate control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RateEvent extends EventObject {
    private final Number rateScore;
    public RateEvent(Object source, Number rateScore) { super(source); this.rateScore = rateScore; }
    public Number getRateScore() { return rateScore; }
}
