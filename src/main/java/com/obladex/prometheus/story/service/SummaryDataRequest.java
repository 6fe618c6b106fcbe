package com.obladex.prometheus.story.service;

/**
 * A queued request for one page of summary graphs: the start date of the week or month and the
 * type, 1 weekly or 2 monthly.
 */
public class SummaryDataRequest {

    private String date;

    private int type;

    public SummaryDataRequest(String date, int type) {
        this.date = date;
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public int getType() {
        return type;
    }
}
