/*
 * Holds a day's food items for a request, with the date and time-zone offset sent as JSON and a
 * timestamp kept only locally. The item list has no column: buildJson serializes it into itemsJson
 * before a save, and buildObj restores it after a load, turning a blank string into an empty list.
 * dayRange and activities are in-memory fields, neither stored nor exposed.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "food_session_request")
public class FoodSessionRequest extends Requestable{
	
	@Expose @SerializedName("date")
    @DatabaseField
	public String date;
	
	@Expose @SerializedName("timezone_offset")
	@DatabaseField
	public int timezone_offset;
	
	@Expose @SerializedName("items")
	public List<FoodItem> foodItems;
	
	@DatabaseField
	public String itemsJson;
	
	@DatabaseField
	public long timestamp;
	
	public DayRange dayRange;
	public List<Activity> activities;
	
	/**
	 * A null list becomes an empty string, so after a round trip foodItems is an empty list rather
	 * than null.
	 */
	public void buildJson() {
		if (foodItems != null) {
			itemsJson = PrometheusUtils.gson.toJson(foodItems);
		} else {
			itemsJson = "";
		}
	}

	public void buildObj() {
		if(StringUtils.isNotBlank(itemsJson)) {
			// The TypeToken keeps the FoodItem element type through erasure.
			Type type = new TypeToken<ArrayList<FoodItem>>(){}.getType();
			foodItems = PrometheusUtils.gson.fromJson(itemsJson, type);
		} else {
			foodItems = new ArrayList<FoodItem>();
		}
	}
	
	/**
	 * Despite its name, this returns the food item list.
	 */
	public List<FoodItem> getActivitySession(){
		return foodItems;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public int getTimezone_offset() {
		return timezone_offset;
	}

	public void setFoodItems(List<FoodItem> items){
		this.foodItems=items;
	}
	
	public void setTimestamp(long timestamp){
		this.timestamp=timestamp;
	}

	public void setTimezone_offset(int timezone_offset) {
		this.timezone_offset = timezone_offset;
	}
	
	
}
