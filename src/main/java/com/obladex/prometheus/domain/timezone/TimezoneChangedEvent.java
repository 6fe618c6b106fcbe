/*
 * Carries the story item built from a timezone change to bus subscribers; the item can be replaced
 * after construction through its setter.
 */
package com.obladex.prometheus.domain.timezone;

import com.obladex.prometheus.story.model.ui.StoryItem;

public class TimezoneChangedEvent {

    private StoryItem storyItem;

    public TimezoneChangedEvent(StoryItem timezone){
        storyItem = timezone;
    }

    public StoryItem getStoryItem() {
        return storyItem;
    }

    public void setStoryItem(StoryItem storyItem){
        this.storyItem = storyItem;
    }
}
