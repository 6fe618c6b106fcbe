/*
 * An Otto Bus subclass that exposes one shared static instance, main, created when the class
 * loads.
 */
package com.obladex.prometheus.event;

import com.squareup.otto.Bus;

public class PrometheusBus extends Bus {

    public static final PrometheusBus main = new PrometheusBus();
}
