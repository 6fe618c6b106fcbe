/*
 * Carries a meal name and the energy consumed as a Gson-named request model with plain getters and
 * setters.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimelineFoodData implements IServerRequestModel{
	@Expose @SerializedName("energyConsumed")
	private float energyConsumed;
	@Expose @SerializedName("mealName")
	private String mealName;
	
	@Override
	public Object buildServerRequestModel() {
		// Returns this object itself, so later setter calls also change the model already handed
		// out.
		return this;
	}

	public float getEnergyConsumed() {
		return energyConsumed;
	}

	
	public String getMealName() {
		return mealName;
	}

	

	public void setEnergyConsumed(float energyConsumed) {
		this.energyConsumed = energyConsumed;
	}

	
	
	public void setMealName(String mealName) {
		this.mealName = mealName;
	}
	
}
