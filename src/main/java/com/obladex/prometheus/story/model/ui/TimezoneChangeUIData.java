/*
 * Holds the four strings of one card through plain getters and setters that check nothing, so a
 * field never set reads back as null.
 */
package com.obladex.prometheus.story.model.ui;

/**
 * What a timezone-change story card shows.
 */
public class TimezoneChangeUIData {

    private String avatarUrl;

    private String title;

    private String message;

    /**
     * Kept as text; nothing here parses it.
     */
    private String time;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
