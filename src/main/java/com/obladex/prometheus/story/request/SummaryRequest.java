/*
 * Requests daily, weekly or monthly summaries. The three factories differ only in the API path,
 * and each sends params with a null body. One class holds all three lists, and buildResult copies
 * every one of them. So after a daily call, weeklySummaryList and monthlySummaryList end up null
 * unless the response also carries their keys.
 */
package com.obladex.prometheus.story.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.story.model.DailySummary;
import com.obladex.prometheus.story.model.MonthlySummary;
import com.obladex.prometheus.story.model.WeeklySummary;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class SummaryRequest extends PrometheusJsonObjectRequestX<SummaryRequest> {

    /**
     * Plain strings with no Gson annotations. buildResult never sets them, so they keep whatever a
     * caller assigns.
     */
    public String pStartDay;
    public String pEndDay;

	/**
	 * Each list is bound to its own response key and stays null if that key is absent.
	 */
	@SerializedName("daily_summary_list")
	@Expose
	public List<DailySummary> dailySummaryList;

    @SerializedName("weekly_summary_list")
    @Expose
    public List<WeeklySummary> weeklySummaryList;

    @SerializedName("monthly_summary_list")
    @Expose
    public List<MonthlySummary> monthlySummaryList;

    public SummaryRequest(JSONObject requestBody, String apiPath, Properties params,
			RequestListener<SummaryRequest> listener) {
		super(requestBody, apiPath, params, listener);
	}

    /**
     * Sends params to "summary/batch_get_daily"; the weekly and monthly factories below differ
     * only in the path.
     */
    public static SummaryRequest buildBatchGetDailyRequest(Properties params,
                                                    RequestListener<SummaryRequest> listener) {
        return new SummaryRequest(null, "summary/batch_get_daily", params,
                listener);
    }

    public static SummaryRequest buildBatchGetWeeklyRequest(Properties params,
                                                    RequestListener<SummaryRequest> listener) {
        return new SummaryRequest(null, "summary/batch_get_weekly", params,
                listener);
    }

    public static SummaryRequest buildBatchGetMonthlyRequest(Properties params,
                                                    RequestListener<SummaryRequest> listener) {
        return new SummaryRequest(null, "summary/batch_get_monthly", params,
                listener);
    }

	@Override
	protected void buildResult(Object result) {
        // All three assignments run on every call, so a list missing from this response replaces
        // any earlier value with null. The cast throws ClassCastException if result is another
        // type.
        this.dailySummaryList = ((SummaryRequest)result).dailySummaryList;
        this.weeklySummaryList = ((SummaryRequest)result).weeklySummaryList;
        this.monthlySummaryList = ((SummaryRequest)result).monthlySummaryList;
	}

}
