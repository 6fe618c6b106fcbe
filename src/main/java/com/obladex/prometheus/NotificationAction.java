/*
 * Models a notification action as a Gson-mapped object: parseNotificationActionFromJSon reads it
 * from JSON, and toString writes it back. Each field is bound to a JSON key of the same name.
 * Fields missing from the JSON keep the constructor's defaults of null, false or 0.
 */
package com.obladex.prometheus;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.utils.PrometheusUtils;

public class NotificationAction {
    @SerializedName("type")
    @Expose
    private int type;

    @SerializedName("category")
    @Expose
    private int category;

    @SerializedName("doesAccept")
    @Expose
    private boolean doesAccept;

    @SerializedName("handle")
    @Expose
    private String handle;

    @SerializedName("isFriendRequest")
    @Expose
    private boolean isFriendRequest;

    @SerializedName("uid")
    @Expose
    private String uid;

    @SerializedName("notificationId")
    @Expose
    private int notificationId;

    /**
     * Null or empty input never reaches Gson and yields an all-default action: ids 0, no handle or
     * uid, doesAccept false. Other input goes to the shared gson instance, and its parse errors
     * propagate to the caller.
     */
    public static NotificationAction parseNotificationActionFromJSon(String json) {
        if (TextUtils.isEmpty(json)) {
            return new NotificationAction();
        } else {
            return PrometheusUtils.gson.fromJson(json, NotificationAction.class);
        }
    }

    /**
     * Sets the same values Java would give by default; category is left at its implicit 0.
     */
    public NotificationAction() {
        handle = null;
        uid = null;
        doesAccept = false;
        notificationId = 0;
        type = 0;
    }

    /**
     * Builds a default action that carries only the given notification id, with type 0 and no
     * handle or uid.
     */
    public NotificationAction(int notificationId) {
        handle = null;
        uid = null;
        doesAccept = false;
        this.notificationId = 0;
        type = 0;
        this.notificationId = notificationId;
    }

    public boolean doesAccept() {
        return doesAccept;
    }

    public int getCategory() {
        return category;
    }

    public String getHandle() {
        return handle;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public boolean isFriendRequest() {
        return isFriendRequest;
    }

    public void setCategory(int notificationCategory) {
        this.category = notificationCategory;
    }

    public void setDoesAccept(boolean doesAccept) {
        this.doesAccept = doesAccept;
    }

    public void setFriendRequest(boolean isFriendRequest) {
        this.isFriendRequest = isFriendRequest;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return PrometheusUtils.gson.toJson(this);
    }
}
