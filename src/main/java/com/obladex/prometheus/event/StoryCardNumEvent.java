/*
 * Carries a story card count through a getter and setter. The count is 0 until it is set.
 */
package com.obladex.prometheus.event;

public class StoryCardNumEvent {
    private int storyNums;

    public int getStoryNums() {
        return storyNums;
    }

    public void setStoryNums(int storyNums) {
        this.storyNums = storyNums;
    }
}
