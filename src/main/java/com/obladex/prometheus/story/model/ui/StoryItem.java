/*
 * Tags an untyped data object with an item type and a timestamp, so mixed story entries can sit in
 * one list. The eight type constants take the distinct values 0 to 7. Nothing here checks that
 * data matches itemType.
 */
package com.obladex.prometheus.story.model.ui;

public class StoryItem {

    public static final int STORY_ITEM_REMAING_CARD = 7;
    public static final int STORY_ITEM_TYPE_ACTIVITY = 0;
    public static final int STORY_ITEM_TYPE_FOOD = 6;
    public static final int STORY_ITEM_TYPE_MILESTONE = 4;
    public static final int STORY_ITEM_TYPE_NOTABLE_EVENT = 3;
    public static final int STORY_ITEM_TYPE_SLEEP = 1;

    public static final int STORY_ITEM_TYPE_TIMEZONE = 5;
    public static final int STORY_ITEM_TYPE_WIEGHT = 2;

    /**
     * Callers must cast this according to itemType.
     */
    private Object data;
    private int itemType;
    private long timeStamp;

    public Object getData() {
        return data;
    }

    public int getItemType() {
        return itemType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

}
