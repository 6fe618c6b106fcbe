/*
 * One logged food entry whose fields are bound to JSON keys by Gson annotations. It has no table
 * mapping of its own; FoodDay and FoodSessionRequest store it only inside their itemsJson strings.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FoodItem implements Serializable{

    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize.
     */
    private static final long serialVersionUID = 6037777389903773621L;
    @Expose @SerializedName("meal_name")
    private String mealName;
    @Expose @SerializedName("image_url")
    private String imgUrl;
    /**
     * Bound to the JSON key id, though the Java field and its accessors are named value.
     */
    @Expose @SerializedName("id")
    private String value;
    /**
     * An int, so values must fit in 32 bits, unlike the long timestamps held by the request
     * classes.
     */
    @Expose @SerializedName("timestamp")
    private int timestamp;
    @Expose @SerializedName("energy_consumed")
    private float energeyConsumed;
    @Expose @SerializedName("source")
    private int source;
    
	public float getEnergeyConsumed() {
		return energeyConsumed;
	}
	
	public String getImgUrl() {
		return imgUrl;
	}	
	
	public String getMealName() {
		return mealName;
	}	
	
	public int getSource() {
		return source;
	}
	
	public int getTimestamp() {
		return timestamp;
	}	
	
	public String getValue() {
		return value;
	}
	
	public void setEnergeyConsumed(float energyConsumed) {
		this.energeyConsumed = energyConsumed;
	}
	
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	public void setMealName(String mealName) {
		this.mealName = mealName;
	}
	
	public void setSource(int source) {
		this.source = source;
	}
	
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
    
}
