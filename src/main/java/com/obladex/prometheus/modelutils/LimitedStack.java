/*
 * Provides a bounded last-in-first-out stack on top of ArrayList, where the list end is the top
 * and index 0 holds the oldest entry; pop and top return null on an empty stack instead of
 * throwing.
 */
package com.obladex.prometheus.modelutils;

import java.util.ArrayList;

/*
 * List-backed stack that drops its oldest element once it holds more than maxSize elements.
 */
public class LimitedStack<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /**
     * The default of 10 is always replaced, because the only constructor assigns maxSize.
     */
    private int maxSize = 10;

    public LimitedStack(int maxSize) {
        this.maxSize = maxSize;
    }

    public T pop() {
        int size = size();
        if (size == 0) {
            return null;
        } else {
            return remove(size - 1);
        }
    }

    public void push(T object) {
        add(object);
        if (size() > maxSize) {
            remove(0);
        }
    }

    public T top() {
        int size = size();
        if (size == 0) {
            return null;
        } else {
            return get(size - 1);
        }
    }
}
