/*
 * Holds a day's graph items for a request: the date and items are exposed to Gson, while the items
 * reach the graph_session_request table only as the itemsJson string and the timestamp only as a
 * column. buildJson and buildObj convert between the list and the string, so they must run before
 * saves and after loads; dayRange and activities stay in memory.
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

@DatabaseTable(tableName = "graph_session_request")
public class GraphSessionRequest extends Requestable{
	
	@Expose @SerializedName("date")
    @DatabaseField
	public String date;
	
	@Expose @SerializedName("graph_items")
	public List<GraphItem> graphItems;
	
	@DatabaseField
	public String itemsJson;
	
	@DatabaseField
	public long timestamp;
	
	public DayRange dayRange;
	public List<Activity> activities;
	
	/**
	 * A null graphItems is saved as an empty string and comes back from buildObj as an empty list.
	 */
	public void buildJson() {
        if (graphItems != null) {
            itemsJson = PrometheusUtils.gson.toJson(graphItems);
		} else {
			itemsJson = "";
		}
	}

	public void buildObj() {
		if(StringUtils.isNotBlank(itemsJson)) {
			// The TypeToken keeps the GraphItem element type through erasure.
			Type type = new TypeToken<ArrayList<GraphItem>>(){}.getType();
            graphItems = PrometheusUtils.gson.fromJson(itemsJson, type);
		} else {
            graphItems = new ArrayList<GraphItem>();
		}
	}
	
	/**
	 * Returns graphItems, despite the method's name.
	 */
	public List<GraphItem> getActivitySession(){
		return graphItems;
	}
	
	public long getTimestamp(){
		return timestamp;
	}

	public void setGraphItems(List<GraphItem> items){
        this.graphItems =items;
	}
	
	public void setTimestamp(long timestamp){
		this.timestamp=timestamp;
	}
}
