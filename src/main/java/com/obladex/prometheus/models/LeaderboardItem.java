/*
 * Holds one leaderboard entry as parsed from JSON: who the user is, how they look, their raw point
 * score and timing values. A flag marks entries that stand for an average user. Display code reads
 * the points through getDisplayedPoints, which converts the raw figure with AlgorithmUtil.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.services.AlgorithmUtil;

import java.io.Serializable;

public class LeaderboardItem implements Serializable {

    private static final long serialVersionUID = -4332049360765124004L;

    @Expose
    @SerializedName("avatar")
    private String avatar;

    @Expose
    @SerializedName("currentTime")
    private long currentTime;

    @Expose
    @SerializedName("handle")
    private String handle;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("points")
    private int points;

    @Expose
    @SerializedName("timezone")
    private int timezone;
    
    @Expose
    @SerializedName("uid")
    private String userId;
    
    /**
     * The JSON key "is_average_user" differs from the field name, and the accessors use the
     * spelling isAvarageValue and setAvarageValue.
     */
    @Expose
    @SerializedName("is_average_user")
    private boolean isAvarageValue;

    public String getAvatar() {
        return avatar;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Converts on every call and leaves the stored raw points unchanged; getPoints still returns
     * the raw value.
     */
    public int getDisplayedPoints() {
        return AlgorithmUtil.convertRealPointToDisplayPoint(points);
    }

    public String getHandle() {
        return handle;
    }

    public String getName() {
        return name;
    }

    public int getPoints() {
        return points;
    }

    public int getTimezone() {
        return timezone;
    }

    public String getUserId() {
		return userId;
	}

	public boolean isAvarageValue() {
		return isAvarageValue;
	}

	public void setAvarageValue(boolean isAvarageValue) {
		this.isAvarageValue = isAvarageValue;
	}

	public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
