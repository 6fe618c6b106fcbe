/*
 * View that can add a timezone-change card built from a story item.
 */
package com.obladex.prometheus.view;

import com.obladex.prometheus.story.model.ui.StoryItem;

public interface TimezoneDetectedView {
    void addTimezoneChangeCard(StoryItem story);
}
