/*
 * Holds a step number. The no-argument constructor leaves it at 0 until setStep is called.
 */
package com.obladex.prometheus.event;

public class HighlightViewEvent {

    private int step;

    public HighlightViewEvent() {
    }

    public HighlightViewEvent(int step) {
        this.step = step;
    }

    public int getStep() {
        return this.step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
