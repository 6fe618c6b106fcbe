// Stand-in for the chart library's (com.db.chart, as the app had changed it) LineChartView.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its line sets over a grid, with a goal line, labels and entry clicks.
 */
public class LineChartView extends RelativeLayout {

    private final List<LineSet> data = new ArrayList<LineSet>();
    private boolean shown;

    private float borderSpacing;
    private Paint horizontalGrid;
    private Paint verticalGrid;
    private boolean xAxis = true;
    private boolean yAxis = true;
    private XController.LabelPosition xLabels = XController.LabelPosition.OUTSIDE;
    private YController.LabelPosition yLabels = YController.LabelPosition.OUTSIDE;
    private int minValue;
    private int maxValue;
    private int step;
    private boolean hasBorderValues;

    private boolean hasThreshold;
    private int thresholdValue;
    private int thresholdShown;
    private Paint thresholdLinePaint;
    private Paint thresholdTextPaint;
    private String thresholdUnit;

    private OnEntryClickListener entryListener;

    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        axisPaint.setColor(0xB3FFFFFF);
        axisPaint.setStrokeWidth(Tools.fromDpToPx(1));
        labelPaint.setColor(0xB3FFFFFF);
        labelPaint.setTextSize(Tools.fromDpToPx(12));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnEntryClickListener(OnEntryClickListener listener) {
        entryListener = listener;
    }

    /** Takes the sets out; the settings stay. Nothing is drawn until show() is called again. */
    public void reset() {
        data.clear();
        shown = false;
        invalidate();
    }

    /** Sets are drawn in the order added, so the last one lies on top. */
    public void addData(LineSet set) {
        data.add(set);
    }

    public void show() {
        shown = true;
        invalidate();
    }

    /** Adds the view over the chart; its layout params place it. */
    public void showTooltip(View tooltip) {
        addView(tooltip);
    }

    /** Space between the chart's sides and its first and last points. */
    public LineChartView setBorderSpacing(float spacing) {
        borderSpacing = spacing;
        return this;
    }

    /** Lines across the chart at each step of the y range. */
    public LineChartView setHorizontalGrid(Paint paint) {
        horizontalGrid = paint;
        return this;
    }

    /** Lines up the chart at each point. */
    public LineChartView setVerticalGrid(Paint paint) {
        verticalGrid = paint;
        return this;
    }

    public LineChartView setXAxis(boolean show) {
        xAxis = show;
        return this;
    }

    public LineChartView setXLabels(XController.LabelPosition position) {
        xLabels = position;
        return this;
    }

    public LineChartView setYAxis(boolean show) {
        yAxis = show;
        return this;
    }

    public LineChartView setYLabels(YController.LabelPosition position) {
        yLabels = position;
        return this;
    }

    /** The y range and its step; without them the range runs from 0 to the largest value. */
    public LineChartView setAxisBorderValues(int minValue, int maxValue, int step) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        hasBorderValues = true;
        return this;
    }

    /**
     * A goal line across the chart at the value given, labelled with the number shown and its
     * unit. The icon paint has no icon to draw in the stand-in.
     */
    public LineChartView setThresholdLine(int value, int shownValue, Paint linePaint, Paint textPaint, Paint iconPaint, String unit) {
        hasThreshold = true;
        thresholdValue = value;
        thresholdShown = shownValue;
        thresholdLinePaint = linePaint;
        thresholdTextPaint = textPaint;
        thresholdUnit = unit;
        invalidate();
        return this;
    }

    private int pointCount() {
        int count = 0;
        for (LineSet set : data) {
            count = Math.max(count, set.size());
        }
        return count;
    }

    private float lowValue() {
        return hasBorderValues ? minValue : 0f;
    }

    private float highValue() {
        if (hasBorderValues) {
            return maxValue;
        }
        float max = 0f;
        for (LineSet set : data) {
            for (int i = 0; i < set.size(); i++) {
                max = Math.max(max, set.getValue(i));
            }
        }
        return max;
    }

    private float left() {
        float left = getPaddingLeft();
        if (yLabels == YController.LabelPosition.OUTSIDE) {
            left += labelPaint.measureText(Integer.toString((int) highValue())) + Tools.fromDpToPx(4);
        }
        return left;
    }

    private float right() {
        return getWidth() - getPaddingRight();
    }

    private float top() {
        float top = getPaddingTop() + Tools.fromDpToPx(4);
        if (hasThreshold && thresholdTextPaint != null) {
            top += thresholdTextPaint.getTextSize();
        }
        return top;
    }

    private float bottom() {
        float bottom = getHeight() - getPaddingBottom();
        if (xLabels == XController.LabelPosition.OUTSIDE) {
            bottom -= labelPaint.getTextSize() + Tools.fromDpToPx(6);
        }
        return bottom;
    }

    private float xOf(int index, int count) {
        float start = left() + borderSpacing;
        float end = right() - borderSpacing;
        if (count < 2) {
            return (start + end) / 2;
        }
        return start + index * (end - start) / (count - 1);
    }

    private float yOf(float value) {
        float low = lowValue();
        float high = highValue();
        if (high <= low) {
            return bottom();
        }
        return bottom() - (value - low) / (high - low) * (bottom() - top());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pointCount();
        if (!shown || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        drawGrid(canvas, count);
        drawAxes(canvas);
        for (LineSet set : data) {
            drawSet(canvas, set);
        }
        drawThreshold(canvas);
        drawLabels(canvas, count);
        drawEmptyText(canvas);
    }

    private void drawGrid(Canvas canvas, int count) {
        if (horizontalGrid != null && hasBorderValues && step > 0) {
            for (int value = minValue; value <= maxValue; value += step) {
                float y = yOf(value);
                canvas.drawLine(left(), y, right(), y, horizontalGrid);
            }
        }
        if (verticalGrid != null) {
            for (int i = 0; i < count; i++) {
                float x = xOf(i, count);
                canvas.drawLine(x, top(), x, bottom(), verticalGrid);
            }
        }
    }

    private void drawAxes(Canvas canvas) {
        if (xAxis) {
            canvas.drawLine(left(), bottom(), right(), bottom(), axisPaint);
        }
        if (yAxis) {
            canvas.drawLine(left(), top(), left(), bottom(), axisPaint);
        }
    }

    private void drawSet(Canvas canvas, LineSet set) {
        if (set.size() == 0) {
            return;
        }
        int alpha = set.isAlpha() ? 128 : 255;
        int count = pointCount();
        Path line = new Path();
        for (int i = 0; i < set.size(); i++) {
            float x = xOf(i, count);
            float y = yOf(set.getValue(i));
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }

        if (set.hasFill()) {
            Path area = new Path(line);
            area.lineTo(xOf(set.size() - 1, count), bottom());
            area.lineTo(xOf(0, count), bottom());
            area.close();
            int[] colors = set.getGradientColors();
            if (colors != null && colors.length > 1) {
                fillPaint.setShader(new LinearGradient(0, top(), 0, bottom(), colors, null, Shader.TileMode.CLAMP));
                fillPaint.setColor(Color.BLACK);
            } else {
                fillPaint.setShader(null);
                fillPaint.setColor(colors != null && colors.length == 1 ? colors[0] : set.getLineColor());
            }
            fillPaint.setAlpha(alpha);
            canvas.drawPath(area, fillPaint);
        }

        linePaint.setColor(set.getLineColor());
        linePaint.setAlpha(alpha);
        linePaint.setStrokeWidth(set.getLineThickness());
        canvas.drawPath(line, linePaint);

        if (set.hasDots()) {
            for (int i = 0; i < set.size(); i++) {
                float x = xOf(i, count);
                float y = yOf(set.getValue(i));
                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setColor(set.getDotsColor());
                dotPaint.setAlpha(alpha);
                canvas.drawCircle(x, y, set.getDotsRadius(), dotPaint);
                dotPaint.setStyle(Paint.Style.STROKE);
                dotPaint.setStrokeWidth(set.getLineThickness());
                dotPaint.setColor(set.getDotsStrokeColor());
                dotPaint.setAlpha(alpha);
                canvas.drawCircle(x, y, set.getDotsRadius(), dotPaint);
            }
        }
    }

    private void drawThreshold(Canvas canvas) {
        if (!hasThreshold || data.isEmpty()) {
            return;
        }
        float y = yOf(thresholdValue);
        if (thresholdLinePaint != null) {
            Path path = new Path();
            path.moveTo(left(), y);
            path.lineTo(right(), y);
            canvas.drawPath(path, thresholdLinePaint);
        }
        if (thresholdTextPaint != null) {
            String text = thresholdShown + " " + thresholdUnit;
            float x = right() - thresholdTextPaint.measureText(text);
            canvas.drawText(text, x, y - Tools.fromDpToPx(4), thresholdTextPaint);
        }
    }

    private void drawLabels(Canvas canvas, int count) {
        if (xLabels == XController.LabelPosition.OUTSIDE && !data.isEmpty()) {
            LineSet set = data.get(0);
            float y = getHeight() - getPaddingBottom() - Tools.fromDpToPx(2);
            for (int i = 0; i < set.size(); i++) {
                String label = set.getLabel(i);
                canvas.drawText(label, xOf(i, count) - labelPaint.measureText(label) / 2, y, labelPaint);
            }
        }
        if (yLabels == YController.LabelPosition.OUTSIDE && hasBorderValues && step > 0) {
            for (int value = minValue; value <= maxValue; value += step) {
                canvas.drawText(Integer.toString(value), getPaddingLeft(), yOf(value) + labelPaint.getTextSize() / 3, labelPaint);
            }
        }
    }

    private void drawEmptyText(Canvas canvas) {
        for (LineSet set : data) {
            String text = set.getEmptyText();
            if (text != null && set.isEmpty()) {
                float x = (left() + right() - labelPaint.measureText(text)) / 2;
                float y = (top() + bottom()) / 2;
                canvas.drawText(text, x, y, labelPaint);
                return;
            }
        }
    }

    /**
     * A tap on an entry goes to the entry listener, with the last set drawn over the others first;
     * a tap anywhere else is a plain click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!shown) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int count = pointCount();
            for (int setIndex = data.size() - 1; setIndex >= 0; setIndex--) {
                LineSet set = data.get(setIndex);
                int touch = (int) Math.max(set.getDotsRadius(), Tools.fromDpToPx(16));
                for (int entryIndex = 0; entryIndex < set.size(); entryIndex++) {
                    int x = (int) xOf(entryIndex, count);
                    int y = (int) yOf(set.getValue(entryIndex));
                    Rect rect = new Rect(x - touch, y - touch, x + touch, y + touch);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        if (entryListener != null) {
                            entryListener.onClick(setIndex, entryIndex, rect);
                        }
                        return true;
                    }
                }
            }
            performClick();
            return true;
        }
        return true;
    }
}
