/*
 * Extends the session-editing view with showing and reading back an activity's intensity and type.
 */
package com.obladex.prometheus.view;

public interface EditActivitySessionView extends EditSessionView {

    public void displayIntensity(int intensity);

    public void displaySessionTypes(int activityType);

    public int getActivityType();

    public int getIntensity();
}
