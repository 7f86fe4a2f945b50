// Stand-in for the host platform's kd.bos.form.control.Rate: a star rating control with its score and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;

public class Rate extends Control {
    private Double rateScore;
    private final List<RateListener> listeners = new ArrayList<>();
    public void addRateListener(RateListener l) { listeners.add(l); }
    public Double getRateScore() { return rateScore; }
    public void setRateScore(Double score) { this.rateScore = score; }

    /** A user's rating: the score is kept and the listeners get the event. */
    public void rate(Number score) {
        this.rateScore = score == null ? null : score.doubleValue();
        for (RateListener l : new ArrayList<>(listeners)) l.update(new RateEvent(this, score));
    }
    @Override
    public String describe() { return rateScore == null ? null : "score=" + rateScore; }
}
