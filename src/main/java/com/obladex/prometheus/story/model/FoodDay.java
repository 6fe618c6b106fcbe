/*
 * One day's food log: a date, a time-zone offset and a list of FoodItem entries. The list goes to
 * JSON under the items key, but reaches the table only as the itemsJson string. buildJson fills
 * that string from the list before a save, and buildObj rebuilds the list after a load.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "food_day")
public class FoodDay extends Requestable{
	
	@Expose @SerializedName("date")
    @DatabaseField
	private String date;
	
	@Expose @SerializedName("timezone_offset")
	@DatabaseField
	private int timezoneOffset;
	
	@Expose @SerializedName("items")
	private List<FoodItem> items;
	
	@DatabaseField
	private String itemsJson;
	
	/**
	 * Gives a non-null, empty item list, while date stays null and the offset stays zero.
	 */
	public static FoodDay createEmptyInstance() {
		FoodDay foodDay = new FoodDay();
		foodDay.setItems(new ArrayList<FoodItem>());
		return foodDay;
	}
	
	/**
	 * A null list is stored as an empty string, which buildObj turns back into an empty list.
	 */
	public void buildJson() {
		if (items != null) {
			itemsJson = PrometheusUtils.gson.toJson(items);
		} else {
			itemsJson = StringUtils.EMPTY;
		}
	}

	public void buildObj() {
		if(StringUtils.isNotBlank(itemsJson)) {
			// The TypeToken keeps the FoodItem element type through erasure so Gson builds real
			// FoodItem objects.
			Type type = new TypeToken<ArrayList<FoodItem>>(){}.getType();
			items = PrometheusUtils.gson.fromJson(itemsJson, type);
		} else {
			items = new ArrayList<FoodItem>();
		}
	}

	public String getDate() {
		return date;
	}
	
	public List<FoodItem> getItems() {
		return items;
	}
	
	public String getItemsJson() {
		return itemsJson;
	}
	
	public int getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setItems(List<FoodItem> items) {
		this.items = items;
	}
	
	/**
	 * Setting the string leaves items untouched; call buildObj afterwards to bring the list in
	 * line.
	 */
	public void setItemsJson(String itemsJson) {
		this.itemsJson = itemsJson;
	}

	public void setTimezoneOffset(int timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}

}
