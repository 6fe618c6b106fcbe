/*
 * Describes one user in a friendship: uid, name, handle, avatar, a status code, a creation time
 * and an early-user flag. The class is stored as the ORMLite table friends and mapped to and from
 * JSON by Gson through the @Expose and @SerializedName annotations. Status takes one of the
 * FRIEND_STATUS constants, and the search adapter finds rows by uid.
 */
package com.obladex.prometheus.social.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.models.Requestable;

@DatabaseTable(tableName = "friends")
public class Friend extends Requestable {
    private static final long serialVersionUID = -3586706175616608293L;

    @DatabaseField
    @Expose
    @SerializedName("uid")
    private String uid;

    @DatabaseField
    @Expose
    @SerializedName("name")
    private String name;

    @DatabaseField
    @Expose
    @SerializedName("handle")
    private String handle;

    @DatabaseField
    @Expose
    @SerializedName("avatar")
    private String avatar;

    @DatabaseField
    @Expose
    @SerializedName("status")
    private int status;

    @DatabaseField
    @Expose
    @SerializedName("create_at")
    private long createdAt;

    @DatabaseField
    @Expose
    @SerializedName("is_early_user")
    private boolean isEarlyUser;

    /**
     * These values match FriendWrapper's constants, and the adapter compares the two, so change
     * them together.
     */
    public static final int FRIEND_STATUS_NOT_REQUESTED = 0;
    public static final int FRIEND_STATUS_REQUESTED_FROM_ME = 1;
    public static final int FRIEND_STATUS_REQUESTED_TO_ME = 2;
    public static final int FRIEND_STATUS_APPROVED = 3;
    public static final int FRIEND_STATUS_IGNORED = 4;
    public static final int FRIEND_STATUS_REJECTED = 5;
    public static final int FRIEND_STATUS_EDITABLE = 6;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the table.
     */
    public Friend() {
    }

    /**
     * Leaves createdAt at 0 and isEarlyUser false.
     */
    public Friend(String uid, String name, String handle, String avatar, int status) {
        this.uid = uid;
        this.name = name;
        this.handle = handle;
        this.avatar = avatar;
        this.status = status;
    }

    public Friend(String uid, String name, String handle, String avatar, int status,
            long createdAt, boolean isEarlyUser) {
        this.uid = uid;
        this.name = name;
        this.handle = handle;
        this.avatar = avatar;
        this.status = status;
        this.createdAt = createdAt;
        this.isEarlyUser = isEarlyUser;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getHandle() {
        return handle;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getUid() {
        return uid;
    }

    public boolean isEarlyUser() {
        return isEarlyUser;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setEarlyUser(boolean isEarlyUser) {
        this.isEarlyUser = isEarlyUser;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
