/*
 * Holds the bar values and legends for an activity graph and scales bar heights so the tallest bar
 * fits within the graph_max_height dimension. The constructor reads that limit through the
 * application context, so it needs a running application. setUnscaledPoints fixes the maximum and
 * the scale, and the getters apply that scale.
 */
package com.obladex.prometheus.models.ui;

import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityGraphData {
    private List<String> legends;
    private float maxHeight;
    private float maxValue;
    /**
     * Number of bar slots to draw, set separately from the points, so it can exceed the number of
     * points that have data.
     */
    private int nElements;
    private double scale = 1.0d;
    private ArrayList<Float> unscaledPoints;

    public ActivityGraphData() {
        // Limit in pixels, read from resources.
        this.maxHeight = PrometheusApplication.getContext().getResources().getDimension(R.dimen.graph_max_height);
    }

    public String getLegend(int index) {
        // An index past the end of the legends gives null rather than throwing.
        if (this.legends == null || this.legends.size() <= index) {
            return null;
        }
        return this.legends.get(index);
    }

    public List<String> getLegends() {
        return this.legends;
    }

    public double getMaxValue() {
        return ((double) this.maxValue) * this.scale;
    }

    public int getNumberOfElements() {
        return this.nElements;
    }

    public int getNumberOfElementsHavingData() {
        if (this.unscaledPoints != null) {
            return this.unscaledPoints.size();
        }
        return 0;
    }

    public float getScaledHeight(int index) {
        // Slots without a point draw as zero height.
        if (this.unscaledPoints == null || this.unscaledPoints.size() <= index) {
            return 0.0f;
        }
        // With maxHeight 200 and a largest point of 400, scale is 0.5, so a point of 100 draws at
        // 50.
        return (float) (((double) this.unscaledPoints.get(index).floatValue()) * this.scale);
    }

    public ArrayList<Float> getUnscaledPoints() {
        return this.unscaledPoints;
    }

    public void setLegends(List<String> legends) {
        this.legends = legends;
    }

    public void setNumberOfElements(int nElements) {
        this.nElements = nElements;
    }

    public void setUnscaledPoints(ArrayList<Float> unscaledPoints) {
        this.unscaledPoints = unscaledPoints;
        // Scale is changed only when the largest point exceeds maxHeight, so values that already
        // fit keep their raw heights; a null or empty list leaves maxValue and scale untouched.
        if (unscaledPoints != null && unscaledPoints.size() > 0) {
            this.maxValue = Collections.max(this.unscaledPoints).floatValue();
            if (this.maxValue > this.maxHeight) {
                this.scale = (double) (this.maxHeight / this.maxValue);
            }
        }
    }
}
