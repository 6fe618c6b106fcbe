/*
 * Wraps the food endpoints. A batch get reads "food_list" from "resource/batch_get" using params
 * and no body. An insert posts a JSON body with null params. buildResult copies the parsed food
 * list onto this instance.
 */
package com.obladex.prometheus.story.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.story.model.FoodDay;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class FoodDayRequest extends PrometheusJsonObjectRequestX<FoodDayRequest> {

	/**
	 * Filled from "food_list"; null until buildResult assigns it.
	 */
	@SerializedName("food_list")
	@Expose
	public List<FoodDay> foodDays;

	public FoodDayRequest(JSONObject requestBody, String apiPath,
			Properties params, RequestListener<FoodDayRequest> listener) {
		super(requestBody, apiPath, params, listener);
	}

	public static FoodDayRequest buildBatchGetRequest(Properties params,
			RequestListener<FoodDayRequest> listener) {
		return new FoodDayRequest(null, "resource/batch_get", params,
				listener);
	}

	/**
	 * Unlike the other batch inserts, this one posts to "food/insert", not a batch_insert path.
	 */
	public static FoodDayRequest buildBatchInsertRequest(
			JSONObject requestBody, RequestListener<FoodDayRequest> listener) {
		return new FoodDayRequest(requestBody, "food/insert",
				null, listener);
	}

	@Override
	protected void buildResult(Object result) {
		// Takes the list reference as is; a missing key leaves foodDays null.
		this.foodDays = ((FoodDayRequest) result).foodDays;
	}

}
