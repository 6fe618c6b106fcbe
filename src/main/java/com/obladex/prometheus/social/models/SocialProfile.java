/*
 * A user's social profile, stored as the ORMLite table social_profile and mapped from JSON by
 * Gson. The avatar getter appends a session parameter built from updatedAt, a field this class
 * inherits rather than declares. Privacy is stored in one encoding and shown in the opposite one,
 * and two helpers convert between them. Statistics are stored with the row but are not among the
 * fields marked for JSON.
 */
package com.obladex.prometheus.social.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.models.Requestable;
import com.obladex.prometheus.social.request.SocialProfilesRequest;

@DatabaseTable(tableName = "social_profile")
public class SocialProfile extends Requestable {
    public static final String MISTER_FIT_HANDLE = "misterfit";
    public static final String MISS_FIT_HANDLE = "missfit";
    private static final long serialVersionUID = -2081432374059411543L;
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
    @SerializedName("handleLower")
    private String handleLower;

    @DatabaseField
    @Expose
    @SerializedName("avatar")
    private String avatar;

    @DatabaseField
    @Expose
    @SerializedName("cover")
    private String cover;

    /**
     * Defaults to 1, so a new profile's displayedPrivacy() is 0.
     */
    @Expose
    @SerializedName("privacy")
    @DatabaseField
    private int privacy = 1;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Statistics statistics;

    @DatabaseField
    @Expose
    @SerializedName("isEarlyUser")
    private boolean isEarlyUser;

    @DatabaseField
    @Expose
    @SerializedName("promotionCode")
    private String promotionCode;
    @DatabaseField
    @Expose
    @SerializedName("createdAt")
    private long createdAt;

    /**
     * Null or empty avatars return null. Otherwise session=updatedAt is appended, using "&" if the
     * URL already has a query: with updatedAt 42, "a.png" becomes "a.png?session=42" and
     * "a.png?s=1" becomes "a.png?s=1&session=42".
     */
    public String getAvatar() {
        if (TextUtils.isEmpty(avatar)) {
            return null;
        } else {
            StringBuilder urlBuilder = new StringBuilder(avatar);
            if (avatar.indexOf("?") >= 0) {
                urlBuilder.append("&session=").append(updatedAt);
            } else {
                urlBuilder.append("?session=").append(updatedAt);
            }
            return urlBuilder.toString();

        }
    }

    public String getCover() {
        return cover;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getHandle() {
        return handle;
    }

    public String getHandleLower() {
        return handleLower;
    }

    public String getName() {
        return name;
    }

    public int getPrivacy() {
        return privacy;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public boolean isEarlyUser() {
        return isEarlyUser;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCover(String cover) {
        this.cover = cover;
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

    public void setHandleLower(String handleLower) {
        this.handleLower = handleLower;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setPromotionCode(String promotionCode) {
        this.promotionCode = promotionCode;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    /**
     * Never returns null: a null request or profile yields a blank profile with the default field
     * values.
     */
    public static SocialProfile createInstanceFromRequest(SocialProfilesRequest profilesRequest) {
        if (profilesRequest != null && profilesRequest.profile != null) {
            return profilesRequest.profile.deriveSocialProfile();
        }
        return new SocialProfile();
    }

    /**
     * A displayed 1 maps to a stored 0, and every other value maps to 1, so 0 and 2 both give 1.
     */
    public static int getPrivacyValueFromDisplayedValue(int displayedPrivacy) {
        return displayedPrivacy == 1 ? 0 : 1;
    }

    /**
     * The inverse of getPrivacyValueFromDisplayedValue, but only for 0 and 1; any stored value
     * other than 1 shows as 1.
     */
    public int displayedPrivacy() {
        return privacy == 1 ? 0 : 1;
    }

}
