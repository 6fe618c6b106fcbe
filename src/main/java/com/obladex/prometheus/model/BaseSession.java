/*
 * Declares what an editable session must provide: settable editing start and end times and a
 * timezone offset.
 */
package com.obladex.prometheus.model;

public abstract class BaseSession extends Requestable {

    public abstract void setEditingStartTime(int start);
    public abstract void setEditingEndTime(int end);

    public abstract int getEditingStartTime();
    public abstract int getEditingEndTime();

    public abstract int getTimezoneOffset();
}
