package com.obladex.prometheus.widgets.tutorialview;

/**
 * Callback a TutorialView holds for its host (getCallback / setCallback).
 */
public interface ShowTipsViewInterface {
}
