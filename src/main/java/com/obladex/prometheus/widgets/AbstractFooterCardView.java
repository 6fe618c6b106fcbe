/*
 * An empty class with no fields and only a no-argument constructor.
 */
package com.obladex.prometheus.widgets;

public class AbstractFooterCardView{

    public AbstractFooterCardView() {
    }

}
