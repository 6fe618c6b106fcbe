/*
 * Stores one day of graph items both as an ORMLite row in graph_day and as a JSON object. The
 * items list is kept in memory, and its JSON text is kept in the itemsJson column. buildJson fills
 * the column from the list and buildObj rebuilds the list from the column. A null list becomes an
 * empty string and comes back as an empty list.
 */
package com.obladex.prometheus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.story.model.GraphItem;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "graph_day")
public class GraphDay extends com.obladex.prometheus.story.model.Requestable {

    @DatabaseField
    @Expose
    @SerializedName("date")
    private String date;

    @DatabaseField
    @Expose
    @SerializedName("timezone_offset")
    private int timezoneOffset;

    /**
     * Not exposed to JSON; it is the only way the items reach the database.
     */
    @DatabaseField
    private String itemsJson;

    @Expose
    @SerializedName("items")
    private List<GraphItem> items;

    public GraphDay() {
    }

    public static GraphDay createEmptyInstance() {
        GraphDay day = new GraphDay();
        day.setItems(new ArrayList<GraphItem>());
        return day;
    }

    public void buildJson() {
        if (items != null) {
            itemsJson = PrometheusUtils.gson.toJson(items);
        } else {
            itemsJson = "";
        }
    }

    public void buildObj() {
        if (StringUtils.isNotBlank(itemsJson)) {
            // The TypeToken keeps the element type GraphItem so Gson builds GraphItem objects
            // rather than generic maps.
            Type itemsType = new TypeToken<ArrayList<GraphItem>>() {
            }.getType();
            items = PrometheusUtils.gson.fromJson(itemsJson, itemsType);
        } else {
            items = new ArrayList<GraphItem>();
        }
    }

    public String getDate() {
        return date;
    }

    public List<GraphItem> getItems() {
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

    public void setItems(List<GraphItem> items) {
        this.items = items;
    }

    public void setItemsJson(String itemsJson) {
        this.itemsJson = itemsJson;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }
}
