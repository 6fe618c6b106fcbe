/*
 * Holds a vertical scroll offset that is stored as an int but returned widened to a float.
 */
package com.obladex.prometheus.event;

public class ScrollEvent {

    private int scrollY;

    public float getScrollY() {
        return scrollY;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }
}
