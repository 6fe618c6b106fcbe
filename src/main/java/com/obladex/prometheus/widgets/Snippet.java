/*
 * Holds an empty main method, so running it does nothing.
 */
package com.obladex.prometheus.widgets;

public class Snippet {

    public static void main(String args[]) {
    }
}
