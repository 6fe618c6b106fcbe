/*
 * Carries one integer pager margin through a getter and setter. The margin is 0 until it is set.
 */
package com.obladex.prometheus.event;

public class PageMarginChangeEvent {
    private int pagerMargin;

    public int getPagerMargin() {
        return pagerMargin;
    }

    public void setPagerMargin(int pagerMargin) {
        this.pagerMargin = pagerMargin;
    }
}
