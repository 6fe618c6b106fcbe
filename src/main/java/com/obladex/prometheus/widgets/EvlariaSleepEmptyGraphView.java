/*
 * Draws a sleep graph's empty background: five vertical gradient gridlines, then either a centered
 * "empty sleep" message or one bar per element that has data. Paints, sizes and graphData come
 * from the EvlariaXAbsGraphView superclass.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.CollectionUtils;

public class EvlariaSleepEmptyGraphView extends EvlariaXAbsGraphView {
    @SuppressWarnings("unused")
    private static final String TAG = "GraphView";

    public EvlariaSleepEmptyGraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void drawGraph(final Canvas canvas) {
        // Draw empty background
        int lineXPos = 0;
        // Lines fall at multiples of (layoutWidth - columnPadding) / 4, using integer division.
        // Example: width 410 and padding 10 give a step of 100, so lines sit at 0, 100, 200, 300
        // and 400.
        for (int i = 0; i < 5; i++) {
            // A new gradient is built for each line because its x coordinates must match that
            // line.
            linePaint.setShader(new LinearGradient(lineXPos, 0f, lineXPos, layoutHeight, getResources().getColor(
                    R.color.gradient_color_white7), getResources().getColor(R.color.gradient_color_white1), Shader.TileMode.MIRROR));
            canvas.drawLine(lineXPos, 0f, lineXPos, layoutHeight, linePaint);
            lineXPos += (layoutWidth - columnPadding) / 4;
        }

        // Missing data and an empty point list both end with the same centered message, drawn over
        // the gridlines.
        if (graphData == null) {
            final int centerX = canvas.getWidth() / 2;
            final int centerY = canvas.getHeight() / 2;
            canvas.drawText(getResources().getString(R.string.empty_sleep_text), centerX, centerY, emptyPaint);
            return;
        }

        if (CollectionUtils.isEmpty(graphData.getUnscaledPoints())) {
            final int centerX = canvas.getWidth() / 2;
            final int centerY = canvas.getHeight() / 2;
            canvas.drawText(getResources().getString(R.string.empty_sleep_text), centerX, centerY, emptyPaint);
            return;
        }

        final int title_height = getResources().getDimensionPixelOffset(R.dimen.fragment_padding_base_back_3);

        // The layout height minus the title offset is passed as the max height before any scaled
        // height is read.
        graphData.setMaxHeight(layoutHeight - title_height);

        final int elementCount = graphData.getNumberOfElements();
        final int numberOfCellsWithoutPadding = elementCount - 1;
        int totalPadding = numberOfCellsWithoutPadding * columnPadding;
        // The width left after the elementCount - 1 padding gaps is divided by elementCount. A
        // single element gets the full width.
        final int numberOfElements = elementCount;
        // Example: width 400, 5 elements and padding 10 give 400 - 40 = 360 and a cell width of
        // 360 / 5 = 72.
        final float cellWidth = (layoutWidth - totalPadding) / (1.0f * numberOfElements);

        // Only the first elements that have data are drawn. The cell width still divides the width
        // among all elements, so each bar keeps its slot.
        final int totalElementsWithDataCount = graphData.getNumberOfElementsHavingData();

        float left = 0;
        for (int i = 0; i < totalElementsWithDataCount; i++) {
            // adding zeroDataHeight keeps cells with a zero scaled height visible
            final int distanceFromBottom = (int) graphData.getScaledHeight(i) + zeroDataHeight;
            // Canvas y grows downward, so the top is the layout height minus the bar height.
            final float top = layoutHeight - distanceFromBottom;
            final float right = left + cellWidth;
            final float bottom = layoutHeight;

            final RectF cell = new RectF(left, top, right, bottom);
            canvas.drawRect(cell, dataPaint);
            // calculate next cells location
            left = (i + 1) * (cellWidth + columnPadding);

        }
    }
}
