/*
 * Holds the bar heights, legends and element count for an activity graph, and scales the heights
 * so the tallest bar fits a maximum height. The caller sets the points and then calls
 * setMaxHeight, which computes maxValue and a scale factor. getScaledHeight and getMaxValue then
 * multiply by that scale. The constructor reads a default maximum height from app resources but
 * computes no scale, so scale stays 1.0 until setMaxHeight runs.
 */
package com.obladex.prometheus.story.model.ui;

import android.util.Log;

import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityGraphData implements Serializable{
    
    private static final long serialVersionUID = 7162878443193328460L;

    private static final String TAG = "ActivityGraphData";
    
    private List<String> legends;

    private List<Float> unscaledPoints;

    private float maxValue;

    private float maxHeight;

    /**
     * Multiplier applied to every point. Replacing the points through setUnscaledPoints does not
     * recompute it.
     */
    private double scale = 1.0f;

    private int nElements;

    public ActivityGraphData() {
        maxHeight = PrometheusApplication.getContext().getResources().getDimension(R.dimen.graph_max_height);
    }

    public String getLegend(int i) {
        if (legends != null && legends.size() > i) {
            return legends.get(i);
        }
        return null;
    }

    public List<String> getLegends() {
        return legends;
    }

    /**
     * Stays zero until setMaxHeight has seen a non-empty list. Once scaled it equals maxHeight: a
     * max of 400 with maxHeight 200 gives scale 0.5, and 400 * 0.5 = 200.
     */
    public double getMaxValue() {
        return maxValue*scale;
    }

    public int getNumberOfElements() {
        return nElements;
    }

    public int getNumberOfElementsHavingData() {
        if (unscaledPoints != null) {
            return unscaledPoints.size();
        }
        return 0;
    }

    /**
     * Returns 0 when the list is null or pos is past its end. With scale 0.5, a point of 300
     * becomes 150.
     */
    public float getScaledHeight(int pos) {
        if (unscaledPoints != null && unscaledPoints.size() > pos) {
            Log.d(TAG,"unscaledPoint at pos "+pos+" is "+unscaledPoints.get(pos));
            return (float) (unscaledPoints.get(pos)*scale);
        }
        return 0;
    }

    public List<Float> getUnscaledPoints() {
        return unscaledPoints;
    }

    public void setLegends(List<String> legends) {
        this.legends = legends;
    }

    /*
     * This function also calculates maxValue and scale, and as such should be called after setUnscaledPoints.
     */
    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        // Scale shrinks only when the largest point exceeds maxHeight. When the data fits, scale
        // is set back to 1.0.
        if (unscaledPoints != null && unscaledPoints.size() > 0) {
            maxValue = Collections.max(unscaledPoints);
            if (maxValue > this.maxHeight) {
                scale = this.maxHeight / maxValue;
                Log.d(TAG, "scale is " + scale);
            } else {
                scale = 1.0f;
            }
        }
    }

    public void setNumberOfElements(int n) {
        nElements = n;
    }

    public void setUnscaledPoints(List<Float> points) {
        unscaledPoints = points;
    }

}
