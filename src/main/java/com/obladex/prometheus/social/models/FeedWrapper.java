/*
 * Holds one feed entry: a styled message, a timestamp and a handle, as plain mutable fields.
 * getTimestampAsString gives the timestamp in decimal, so 1500 becomes "1500".
 */
package com.obladex.prometheus.social.models;

import android.text.SpannableString;

public class FeedWrapper {
    private SpannableString message;
    private long timestamp;
    private String handle;

    public String getHandle() {
        return handle;
    }

    public SpannableString getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimestampAsString() {
        return String.valueOf(timestamp);
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public void setMessage(SpannableString message) {
        this.message = message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
