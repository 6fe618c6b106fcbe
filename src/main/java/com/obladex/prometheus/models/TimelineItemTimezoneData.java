/*
 * Holds the time-zone offsets before and after a change as a Gson-named request model; both are
 * boxed Integers, so either may be null until set.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimelineItemTimezoneData implements IServerRequestModel{
	@Expose @SerializedName("afterTimeZoneOffset")
	private Integer afterTimeZoneOffset;
	@Expose @SerializedName("beforeTimeZoneOffset")
	private Integer beforeTimeZoneOffset;
	


	public Integer getAfterTimeZoneOffset() {
		return afterTimeZoneOffset;
	}

	

	public Integer getBeforeTimeZoneOffset() {
		return beforeTimeZoneOffset;
	}
	
	public void setAfterTimeZoneOffset(Integer afterTimeZoneOffset) {
		this.afterTimeZoneOffset = afterTimeZoneOffset;
	}

	

	public void setBeforeTimeZoneOffset(Integer beforeTimeZoneOffset) {
		this.beforeTimeZoneOffset = beforeTimeZoneOffset;
	}



	@Override
	public Object buildServerRequestModel() {
		// Builds a fresh instance with both offsets copied, so later setter calls on this object
		// do not affect the returned model.
		TimelineItemTimezoneData itemData=new TimelineItemTimezoneData();
		itemData.afterTimeZoneOffset=this.afterTimeZoneOffset;
		itemData.beforeTimeZoneOffset=this.beforeTimeZoneOffset;
		return itemData;
	}

	
}
