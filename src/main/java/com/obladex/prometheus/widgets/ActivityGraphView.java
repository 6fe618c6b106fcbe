/*
 * Draws a bar graph of activity data with one filled column per element. Elements with data are
 * drawn first at their scaled heights, and the rest follow as fixed-height placeholder columns in
 * a second colour. Colours, column padding and the two minimum heights come from XML attributes.
 * setGraphData stores the data, resizes the view height to the data's maximum value and requests a
 * redraw, while onSizeChanged records the size that drawGraph divides into columns.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.ui.ActivityGraphData;

public class ActivityGraphView extends View {
    private static final int DEFAULT_PADDING = 1;
    /**
     * A zero default means no minimum bar height unless the layout sets one.
     */
    private static final int DEFAULT_HEIGHT = 0;
    private int columnPadding;
    private int layoutWidth, layoutHeight;
    /**
     * Fixed height of the placeholder columns drawn for elements with no data.
     */
    private int noDataHeight;
    /**
     * Added to every data column's scaled height, so even a zero value shows a sliver of this
     * height.
     */
    private int zeroDataHeight;
    private ActivityGraphData graphData;
    private Paint dataPaint;
    private Paint noDataPaint;
    private Paint textPaint;

    public ActivityGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Styled attributes must all be read before recycle releases the TypedArray.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActivityGraphView);
        int dataBackgroundColor = a.getColor(R.styleable.ActivityGraphView_dataBackgroundColor, Color.TRANSPARENT);
        int noDataBackgroundColor = a.getColor(R.styleable.ActivityGraphView_noDataBackgroundColor,
                Color.TRANSPARENT);
        zeroDataHeight = (int) a.getDimension(R.styleable.ActivityGraphView_zeroDataHeight, DEFAULT_HEIGHT);
        noDataHeight = (int) a.getDimension(R.styleable.ActivityGraphView_noDataHeight, DEFAULT_HEIGHT);

        columnPadding = (int) a.getDimension(R.styleable.ActivityGraphView_columnPadding, DEFAULT_PADDING);
        a.recycle();

        Resources resources = context.getResources();

        dataPaint = new Paint();
        dataPaint.setStyle(Paint.Style.FILL);
        dataPaint.setColor(dataBackgroundColor);

        noDataPaint = new Paint();
        noDataPaint.setStyle(Paint.Style.FILL);
        noDataPaint.setColor(noDataBackgroundColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(resources.getDimension(R.dimen.font_default_size));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(resources.getColor(R.color.home_progress_text_color));
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
    }

    private void drawGraph(Canvas canvas) {
        if (graphData != null) {
            int numOfElements = graphData.getNumberOfElements();
            // Width 310, padding 10 and 4 elements give a total padding of 40, 4 columns, and a
            // column width of 67.5.
            int totalPadding = columnPadding * numOfElements;
            int numOfColumns = numOfElements;
            // Column width is the layout width minus one padding per column, split evenly.
            float columnWidth = (layoutWidth - totalPadding) / (1f * numOfColumns);
            int numOfElementsHavingData = graphData.getNumberOfElementsHavingData();
            int numOfElementsHavingNoData = numOfElements - numOfElementsHavingData;
            // Integer division: a padding of 10 gives a 5-pixel left margin, and an odd padding of
            // 5 gives 2.
            float startX = columnPadding / 2;
            for (int i = 0; i < numOfElementsHavingData; i++) {
                // Heights count up from the bottom edge: with layoutHeight 100 and a total of 40,
                // the rectangle spans y 60 to 100.
                int elementHeight = (int) graphData.getScaledHeight(i) + zeroDataHeight;
                RectF rectF = new RectF(startX, layoutHeight - elementHeight, startX
                        + columnWidth, layoutHeight);
                canvas.drawRect(rectF, dataPaint);
                // Next left edge: with padding 10 and width 67.5, column 1 starts at 5 + 77.5 =
                // 82.5 and column 2 at 160.
                startX = columnPadding / 2 + (columnWidth + columnPadding) * (i + 1);
            }

            // Placeholder columns continue after the data columns, so their position index starts
            // at numOfElementsHavingData.
            for (int i = 0; i < numOfElementsHavingNoData; i++) {
                RectF rectF = new RectF(startX, layoutHeight - noDataHeight, startX
                        + columnWidth, layoutHeight);
                canvas.drawRect(rectF, noDataPaint);
                startX = columnPadding / 2
                        + (columnWidth + columnPadding) * (numOfElementsHavingData + i + 1);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGraph(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Cached here because drawGraph reads the size only through these fields.
        layoutWidth = width;
        layoutHeight = height;
    }

    public void setGraphData(ActivityGraphData graphDataParam) {
        this.graphData = graphDataParam;

        // auto scale graph view to raw graph data
        ViewGroup.LayoutParams params = getLayoutParams();
        // The view height follows the data's maximum value, so 120 gives a 120-pixel-high view.
        // This needs non-null layout params and non-null data, so call it only once the view sits
        // in a layout.
        params.height = (int) graphData.getMaxValue();
        setLayoutParams(params);

        invalidate();
    }
}
