/*
 * Draws a horizontal timeline of one sleep session, stretching the session's real sleep minutes
 * across the view width. Colours come from layout attributes with resource defaults. The
 * background colour fills the view, and light and deep sleep intervals are painted over it as
 * full-height bars. setModel stores the session and triggers a redraw, and onSizeChanged supplies
 * the size used for scaling.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.SleepStateOptions;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;

import java.util.List;

public class SleepGraphView extends View {
	private static final int DEFAULT_BACKGROUND_SLEEP_COLOR = R.color.sleep_background_color;
	private static final int DEFAULT_LIGHT_SLEEP_COLOR = R.color.light_sleep_background_color;
	private static final int DEFAULT_DEEP_SLEEP_COLOR = R.color.deep_sleep_background_color;
	private int layoutWidth;
	private int layoutHeight;

	private Paint lightSleepPaint;
	private Paint deepSleepPaint;
	private TimelimeItemSleepSessionData dataModel;

	public SleepGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SleepGraphView);
		int backgroundSleepColor = a.getColor(R.styleable.SleepGraphView_backgroundSleepColor, getResources().getColor(DEFAULT_BACKGROUND_SLEEP_COLOR));
		int lightSleepColor = a.getColor(R.styleable.SleepGraphView_lightSleepColor, getResources().getColor(DEFAULT_LIGHT_SLEEP_COLOR));
		int deepSleepColor = a.getColor(R.styleable.SleepGraphView_deepSleepColor, getResources().getColor(DEFAULT_DEEP_SLEEP_COLOR));
		a.recycle();
		setBackgroundColor(backgroundSleepColor);
		setupPaints(lightSleepColor, deepSleepColor);
	}

	private void drawSleepData(Canvas canvas) {
		long totalSleepDuration = dataModel.getRealSleepTimeInMinutes();
		// Pixels per minute; a 300 px view and a 600 minute session give 0.5.
		float modifier = 1.0f * layoutWidth / totalSleepDuration;
		List<long[]> sleepData = dataModel.getSleepStateChanges();
		int sleepDataLength = sleepData != null ? sleepData.size() : 0;
		// A single state change has no following change to close its segment, so with fewer than
		// two entries only the background shows.
		if (sleepDataLength < 2) {
			return;
		}

		// each entry holds the change position in minutes at [0] and the new state at [1]
		long[] firstEntry = sleepData.get(0);
		float lastChangeDuration = firstEntry[0] * modifier;
		long lastState = firstEntry[1];
		// Each segment runs from one change to the next and takes the colour of the earlier
		// change's state. With modifier 0.5 and entries (0, SLEEP_STATE_SLEEP), (120,
		// SLEEP_STATE_DEEP_SLEEP), (200, SLEEP_STATE_SLEEP), the loop draws 0–60 light and 60–100
		// deep, and the trailing call draws 100–300 light.
		for (int index = 1; index < sleepDataLength; index++) {
			long[] sleepChange = sleepData.get(index);
			long nowState = sleepChange[1];
			float nowChangeDuration = sleepChange[0] * modifier;
			drawSleepSegment(canvas, lastState, lastChangeDuration, nowChangeDuration);
			lastState = nowState;
			lastChangeDuration = nowChangeDuration;
		}
		// The last state runs to the right edge of the view rather than to a recorded end
		// position.
		drawSleepSegment(canvas, lastState, lastChangeDuration, layoutWidth);
	}

	private void drawSleepSegment(Canvas canvas, long nowState, float leftEnd, float rightEnd) {
		// States other than SLEEP_STATE_SLEEP and SLEEP_STATE_DEEP_SLEEP draw nothing, so the
		// background colour shows for that interval.
		if (nowState == SleepStateOptions.SLEEP_STATE_SLEEP) {
			RectF rectF = new RectF(leftEnd, 0, rightEnd, layoutHeight);
			canvas.drawRect(rectF, lightSleepPaint);
		} else if (nowState == SleepStateOptions.SLEEP_STATE_DEEP_SLEEP) {
			RectF rectF = new RectF(leftEnd, 0, rightEnd, layoutHeight);
			canvas.drawRect(rectF, deepSleepPaint);
		}
	}

	private void setupPaints(int lightSleepColor, int deepSleepColor) {
		lightSleepPaint = new Paint();
		lightSleepPaint.setStyle(Style.FILL);
		lightSleepPaint.setColor(lightSleepColor);

		deepSleepPaint = new Paint();
		deepSleepPaint.setStyle(Style.FILL);
		deepSleepPaint.setColor(deepSleepColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (dataModel != null) {
			drawSleepData(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutWidth = w;
		// drawSleepData scales by these values; before the first call both are zero, so any bars
		// have no width or height.
		layoutHeight = h;
	}

	public void setModel(TimelimeItemSleepSessionData model) {
		// Passing null makes onDraw skip the graph, leaving only the background colour.
		this.dataModel = model;
		invalidate();
	}
}
