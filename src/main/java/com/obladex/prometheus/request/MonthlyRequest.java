/*
 * Fetches monthly aggregates from aggregate/monthly as raw arrays, and exportMonthlyAggregateItem
 * then turns each array into a MonthlyAggregate. Call the export only after buildResult has filled
 * monthlyItems, because before that it returns an empty list.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.MonthlyAggregate;
import com.obladex.prometheus.services.AggregateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MonthlyRequest extends PrometheusJsonObjectRequest<MonthlyRequest> {
	/**
	 * Each row is an untyped array holding a date string, the points and the total sleep seconds,
	 * in that order.
	 */
	@SerializedName("data")
	@Expose
	public List<Object[]> monthlyItems;
	public MonthlyRequest(RequestListener<MonthlyRequest> listener) {
		this(null, listener);
	}
	public MonthlyRequest(Properties queryParams, RequestListener<MonthlyRequest> listener) {
		super(null, "aggregate/monthly", queryParams,listener);
	}
	@Override
	protected void buildResult(Object data) {
		monthlyItems = ((MonthlyRequest)data).monthlyItems;
	}
	
	/**
	 * Returns a new list on every call; rows with fewer than three entries or with other types
	 * throw instead of being skipped.
	 */
	public List<MonthlyAggregate> exportMonthlyAggregateItem(){
		List<MonthlyAggregate> exportItems = new ArrayList<MonthlyAggregate>();
		if(monthlyItems!=null){
			MonthlyAggregate importAggregate;
		    for (Object[] objects : monthlyItems) {
		    	importAggregate = new MonthlyAggregate();
		    	importAggregate.setDate((String) objects[0]);
		    	// Gson reads untyped JSON numbers as Double by default, which is why this cast is
		    	// needed; intValue truncates, so 7.9 points becomes 7.
		    	Double POINTS = (Double) objects[1];
		    	importAggregate.setTotalPoints(POINTS.intValue());
		    	Double TOTAL_SLEEP = (Double) objects[2];
		    	importAggregate.setTotalSleepSeconds(TOTAL_SLEEP.intValue());
		   		// Milliseconds are worked out from the date string by AggregateService, not read
		   		// from the reply.
		   		importAggregate.setDateMilliseconds(AggregateService.changeDayStringToMilliseconds(importAggregate.getDate()));
		    	exportItems.add(importAggregate);
			}
		}
		return exportItems;
	}
}
