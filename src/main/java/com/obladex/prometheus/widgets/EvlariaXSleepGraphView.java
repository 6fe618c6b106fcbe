/*
 * Draws one sleep session as a horizontal strip: the background color covers the whole width, and
 * light and deep sleep periods are painted over it as full-height rectangles, each as wide as its
 * share of the total sleep time. Colors come from XML attributes with resource defaults, the size
 * from onSizeChanged and the data from setModel, which triggers a redraw.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.SleepStateOptions;
import com.obladex.prometheus.story.model.ui.TimelineItemSleepSessionData;

import java.util.List;

public class EvlariaXSleepGraphView extends View {

	private static final int DEFAULT_BACKGROUND_SLEEP_COLOR = R.color.sleep_background_color;
	private static final int DEFAULT_LIGHT_SLEEP_COLOR = R.color.light_sleep_background_color;
	private static final int DEFAULT_DEEP_SLEEP_COLOR = R.color.deep_sleep_background_color;
	
	private Paint deepSleepPaint;
	private Paint lightSleepPaint;
	private TimelineItemSleepSessionData dataModel;
	private int layoutWidth;
	private int layoutHeight;
	
	public EvlariaXSleepGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SleepGraphView);
		// defaults are color resources and have to be resolved to actual colors
		int backgroundColor = typedArray.getColor(R.styleable.SleepGraphView_backgroundSleepColor, getResources().getColor(DEFAULT_BACKGROUND_SLEEP_COLOR));
		int lightSleepColor = typedArray.getColor(R.styleable.SleepGraphView_lightSleepColor, getResources().getColor(DEFAULT_LIGHT_SLEEP_COLOR));
		int deepSleepColor = typedArray.getColor(R.styleable.SleepGraphView_deepSleepColor, getResources().getColor(DEFAULT_DEEP_SLEEP_COLOR));
		typedArray.recycle();
		
		setBackgroundColor(backgroundColor);
		setupPaints(lightSleepColor, deepSleepColor);
	}

	private void drawSleepData(Canvas canvas) {
		
		// Each change entry is {timestamp in seconds, state}; x positions are measured from the
		// first entry's timestamp and scaled by width over total sleep seconds. Example: width 300
		// and total 3600 s give 1/12 px per second, so entries at 0 light, 1200 deep and 2400
		// awake paint light from 0 to 100, deep from 100 to 200, and leave 200 to 300 as
		// background.
		long totalTime = dataModel.getRealSleepTimeInSeconds();
		float pixelsEachSecond = (float)layoutWidth * 1.0f/totalTime;
		List<long[]> sessionList = dataModel.getSleepStateChanges();
		
		int size = sessionList != null ? sessionList.size() : 0;
		// With fewer than two entries nothing is painted and only the background shows.
		if (size < 2) return;
		
		long [] session = sessionList.get(0);
		long startTime = session[0];
		long sleepState = session[1];
		
		float startX = 0;
		for (int i = 1; i < size; i++) {
			session = sessionList.get(i);
			long nextSleepState = session[1];
			float endX = (session[0] - startTime) * pixelsEachSecond;
			drawSleepSegment(canvas, sleepState, startX, endX);
			
			startX = endX;
			sleepState = nextSleepState;
		}
		
		// The last state always runs to the right edge, whatever its timestamp.
		drawSleepSegment(canvas, sleepState, startX, layoutWidth);
	}

	private void drawSleepSegment(Canvas canvas, long sleepState, float startX, float endX) {
		float startY = 0;
		float endY = layoutHeight;
		// States other than light and deep sleep paint nothing, leaving the background visible.
		if (sleepState == SleepStateOptions.SLEEP_STATE_SLEEP) {
			canvas.drawRect(new RectF(startX, startY, endX, endY), lightSleepPaint);
		} else if (sleepState == SleepStateOptions.SLEEP_STATE_DEEP_SLEEP) {
			canvas.drawRect(new RectF(startX, startY, endX, endY), deepSleepPaint);
		} else {
			return;
		}
	}

	private void setupPaints(int lightSleepColor, int deepSleepColor) {
		
		lightSleepPaint = new Paint();
		lightSleepPaint.setStyle(Paint.Style.FILL);
		lightSleepPaint.setColor(lightSleepColor);
		
		deepSleepPaint = new Paint();
		deepSleepPaint.setStyle(Paint.Style.FILL);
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
		layoutHeight = h;
	}

	public void setModel(TimelineItemSleepSessionData dataModel) {
		// Passing null clears the graph, since onDraw skips drawing when there is no model.
		this.dataModel = dataModel;
		invalidate();
	}
}
