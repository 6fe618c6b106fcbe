/*
 * Collects settings for a single TutorialView that the constructor creates. Each setter forwards
 * its value to that view at once and returns the builder for chaining. build() hands back the same
 * instance, so setter calls made on the builder after build still change the view it returned, and
 * calling build twice returns the same view.
 */
package com.obladex.prometheus.widgets.tutorialview;

import android.app.Activity;
import android.view.View;

/**
 * Builds a TutorialView for an activity; build() returns it ready for show(activity).
 */
public class ShowTutorialBuilder {

    private final TutorialView tutorialView;

    public ShowTutorialBuilder(Activity activity) {
        // The view exists from the start, and nothing is checked or held back until build().
        tutorialView = new TutorialView(activity);
    }

    public ShowTutorialBuilder setTarget(View view) {
        tutorialView.setTarget(view);
        return this;
    }

    public ShowTutorialBuilder setSecondTargetView(View view) {
        tutorialView.setSecondTargetView(view);
        return this;
    }

    public ShowTutorialBuilder setThirdTargetView(View view) {
        tutorialView.setThirdTargetView(view);
        return this;
    }

    public ShowTutorialBuilder setfourthTargetViewTargetView(View view) {
        tutorialView.setFourthTargetView(view);
        return this;
    }

    public ShowTutorialBuilder setFifthTargetView(View view) {
        tutorialView.setFifthTargetView(view);
        return this;
    }

    public ShowTutorialBuilder setTitle(String title) {
        tutorialView.setTitle(title);
        return this;
    }

    public ShowTutorialBuilder setSocondTitle(String title) {
        tutorialView.setSocondTitle(title);
        return this;
    }

    /**
     * Milliseconds after the targets are measured before the overlay appears.
     */
    public ShowTutorialBuilder setDelay(int delay) {
        tutorialView.setDelay(delay);
        return this;
    }

    public ShowTutorialBuilder setStep(int step) {
        tutorialView.setStep(step);
        return this;
    }

    public ShowTutorialBuilder setBackgroundColor(int color) {
        // The builder's method names differ from the TutorialView setters they call, such as
        // setBackground_color and setFourthTargetView, so check both names when renaming.
        tutorialView.setBackground_color(color);
        return this;
    }

    public ShowTutorialBuilder setTargetType(int targetType) {
        tutorialView.setTargetType(targetType);
        return this;
    }

    public TutorialView build() {
        return tutorialView;
    }
}
