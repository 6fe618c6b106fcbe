// Stand-in for the chart library's (com.db.chart, as the app had changed it) LineSet.
package com.db.chart.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of labelled points and how LineChartView draws it.
 */
public class LineSet {

    private final List<String> labels = new ArrayList<String>();
    private final List<Float> values = new ArrayList<Float>();

    private boolean dots;
    private int dotsColor = Color.BLACK;
    private float dotsRadius;
    private int dotsStrokeColor = Color.BLACK;
    private int lineColor = Color.BLACK;
    private float lineThickness = 1f;
    private boolean isAlpha;
    private boolean fill;
    private int[] gradientColors;
    private String emptyText;

    public void addPoints(String[] labels, float[] values) {
        for (int i = 0; i < labels.length; i++) {
            this.labels.add(labels[i]);
            this.values.add(values[i]);
        }
    }

    /** Draws a dot on each point. */
    public LineSet setDots(boolean dots) {
        this.dots = dots;
        return this;
    }

    public LineSet setDotsColor(int color) {
        dotsColor = color;
        return this;
    }

    public LineSet setDotsRadius(float radius) {
        dotsRadius = radius;
        return this;
    }

    public LineSet setDotsStrokeColor(int color) {
        dotsStrokeColor = color;
        return this;
    }

    public LineSet setLineColor(int color) {
        lineColor = color;
        return this;
    }

    public LineSet setLineThickness(float thickness) {
        lineThickness = thickness;
        return this;
    }

    /** Draws the whole set at half opacity, behind the sets drawn in full. */
    public LineSet setIsAlpha(boolean isAlpha) {
        this.isAlpha = isAlpha;
        return this;
    }

    /** Fills the area between the line and the chart's bottom. */
    public LineSet setFill(boolean fill) {
        this.fill = fill;
        return this;
    }

    /** The fill's colours, top to bottom; without them the fill takes the line colour. */
    public LineSet setGradientFill(int[] colors) {
        gradientColors = colors.clone();
        return this;
    }

    /** Shown across the chart when every value of the set is 0. */
    public LineSet setEmptyText(String text) {
        emptyText = text;
        return this;
    }

    public int size() {
        return values.size();
    }

    public String getLabel(int index) {
        return labels.get(index);
    }

    public float getValue(int index) {
        return values.get(index);
    }

    public boolean isEmpty() {
        for (Float value : values) {
            if (value != 0f) {
                return false;
            }
        }
        return true;
    }

    public boolean hasDots() {
        return dots;
    }

    public int getDotsColor() {
        return dotsColor;
    }

    public float getDotsRadius() {
        return dotsRadius;
    }

    public int getDotsStrokeColor() {
        return dotsStrokeColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineThickness() {
        return lineThickness;
    }

    public boolean isAlpha() {
        return isAlpha;
    }

    public boolean hasFill() {
        return fill;
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    public String getEmptyText() {
        return emptyText;
    }
}
