/*
 * Fetches weekly aggregates and converts the raw rows into WeeklyAggregate objects, each row read
 * by position in exportWeeklyAggregateItem.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.WeeklyAggregate;
import com.obladex.prometheus.services.AggregateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WeeklyRequest extends PrometheusJsonObjectRequest<WeeklyRequest> {

    @Expose
    @SerializedName("data")
    public List<Object[]> weeklyItems;


    public WeeklyRequest(RequestListener<WeeklyRequest> requestListener) {
        // Passes null params, so the request carries no query parameters.
        this(null, requestListener);
    }

    public WeeklyRequest(Properties params,
                         RequestListener<WeeklyRequest> listener) {
        super(null, "aggregate/weekly", params, listener);
    }

    @Override
    protected void buildResult(Object payload) {
        WeeklyRequest result = (WeeklyRequest) payload;
        weeklyItems = result.weeklyItems;
    }

    /**
     * Builds a new list on each call and returns an empty list when no data was parsed. Each row
     * must hold at least three entries, a date string then two numbers, or the index or a cast
     * throws.
     */
    public List<WeeklyAggregate> exportWeeklyAggregateItem() {
        List<WeeklyAggregate> aggregates = new ArrayList<WeeklyAggregate>();
        if (weeklyItems != null) {
            for (Object[] array : weeklyItems) {
                WeeklyAggregate aggregate = new WeeklyAggregate();
                aggregate.setDate((String) array[0]);
                // The cast needs each number as a Double; intValue truncates, so 1500.0 gives 1500
                // points and 28800.9 gives 28800 sleep seconds.
                aggregate.setTotalPoints(((Double) array[1]).intValue());
                aggregate.setTotalSleepSeconds(((Double) array[2]).intValue());
                // Derives the milliseconds from the date string already set, so both describe the
                // same day.
                aggregate.setDateMilliseconds(AggregateService.changeDayStringToMilliseconds(aggregate.getDate()));
                aggregates.add(aggregate);
            }
        }
        return aggregates;
    }
}
