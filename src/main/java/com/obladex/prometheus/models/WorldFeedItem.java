/*
 * Stores one world-feed entry in the "worldfeeditem" table, with a Gson name for each field and
 * the event map kept in a serialized column. getMessage turns the event's "text" template into
 * display text by filling bracketed placeholders from the same map and styling the handle.
 */
package com.obladex.prometheus.models;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DatabaseTable(tableName = "worldfeeditem")
public class WorldFeedItem extends Requestable {

    /**
     * Lookbehind and lookahead keep the brackets out of the match, so "[points]" yields the key
     * "points".
     */
    private static final Pattern WORLD_FEED_MATCH_PATTERN = Pattern.compile("(?<=\\[)[^]]+(?=\\])");
    private static final long serialVersionUID = 3721877770122180544L;

    @DatabaseField @Expose @SerializedName("avatar") private String avatar;
    /**
     * DataType.SERIALIZABLE stores the whole map as one serialized value in a single column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) @Expose @SerializedName("event") private HashMap<String, String> event;
    @DatabaseField @Expose @SerializedName("name") private String name;
    @DatabaseField @Expose @SerializedName("timestamp") private long timestamp;
    @DatabaseField @Expose @SerializedName("uid") private String userId;

    /**
     * Get the avatar
     */
    public String getAvatar() {
        return this.avatar;
    }

    public HashMap<String, String> getEvent() {
        return this.event;
    }

    /**
     * Get the message. Colourize parts of it.
     */
    public SpannableString getMessage(Context context) {
        // Takes the template from the "text" entry of the event map.
        String message = this.event.get("text");
        String handle = null;
        String points = null;

        // The matcher scans the original template, so replacing placeholders in message does not
        // shift later matches; each replace call swaps every copy of "[key]". For example
        // "[handle] scored [points]" with handle "abc" and points "50" becomes "abc scored 50".
        Matcher matcher = WORLD_FEED_MATCH_PATTERN.matcher(message);

        while (matcher.find()) {
            String key = matcher.group();

            String value = this.event.get(key);

            message = message.replace("[" + key + "]", value);

            if ("handle".equals(key)) {
                handle = value;
                continue;
            } else if ("points".equals(key)) {
                points = value;
            }
        }

        SpannableString spannableString = new SpannableString(message);

        if (handle != null) {
            // Searches the finished message for the first occurrence of the handle text and, if
            // found, sets that range in bold sans-serif black.
            int startIndex = message.indexOf(handle);
            int endIndex = startIndex + handle.length();

            if (startIndex != -1) {
                spannableString.setSpan(new TypefaceSpan("sans-serif-bold"), startIndex, endIndex, 0);
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), startIndex, endIndex, 0);
            }
        }

        if (points != null) {
            int startIndex = message.indexOf(points);
            int endIndex = startIndex + points.length();
        }

        return spannableString;
    }

    public String getName() {
        return this.name;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEvent(HashMap<String, String> event) {
        this.event = event;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
