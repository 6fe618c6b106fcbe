/*
 * Abstract chart view that turns styled attributes into paints and spacing, records its size and
 * hands the actual drawing to a subclass's drawGraph. The paints are null until init runs, so a
 * subclass must call init from its constructor before the first onDraw. onSizeChanged stores the
 * width and height that drawGraph draws against. setGraphData swaps the data and schedules a
 * redraw.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.model.ui.ActivityGraphData;

/**
 * Chart Object responsible for graph rendering.
 * 
 */
public abstract class EvlariaXAbsGraphView extends View{

	/**
	 * Fallbacks used when the layout omits the columnPadding or zeroDataHeight attributes.
	 */
	private static final int DEFAULT_PADDING = 1;
	private static final int DEFAULT_HEIGHT = 0;

	protected ActivityGraphData graphData;

	protected int columnPadding;

	/**
	 * Pixel height that the activity subclass adds to every column's scaled height.
	 */
	protected int zeroDataHeight;

	protected Paint dataPaint;

	protected Paint linePaint;

	protected Paint emptyPaint;
	
	protected int layoutWidth;
	protected int layoutHeight;

	public EvlariaXAbsGraphView(Context context,AttributeSet attrs){
		super(context,attrs);
	}

	protected abstract void drawGraph(Canvas canvas);

	protected void init(Context context,AttributeSet attrs){

		// getDimension returns pixels as a float, and the int cast truncates it.
		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.ActivityGraphView);
		int color = a.getColor(R.styleable.ActivityGraphView_dataBackgroundColor, 0);

		this.zeroDataHeight=(int)a.getDimension(R.styleable.ActivityGraphView_zeroDataHeight, DEFAULT_HEIGHT);
		this.columnPadding=(int)a.getDimension(R.styleable.ActivityGraphView_columnPadding, DEFAULT_PADDING);
		// The TypedArray goes back to the pool here, so no attribute may be read from it after
		// this line.
		a.recycle();

		dataPaint=new Paint();
		dataPaint.setStyle(Paint.Style.FILL);
		dataPaint.setColor(color);

		linePaint=new Paint();
		linePaint.setStyle(Paint.Style.FILL);
		
		// Draws the placeholder text centered on its x coordinate when there is nothing to chart.
		emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		emptyPaint.setTextAlign(Paint.Align.CENTER);
		emptyPaint.setColor(getResources().getColor(R.color.misfitx_progress_main_text_color));
		emptyPaint.setTextSize(getResources().getDimension(R.dimen.evlaria_text_size));
		
		emptyPaint.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
	}


	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Runs after the base View drawing, so the subclass paints on top of it.
		drawGraph(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutWidth = w;
		layoutHeight = h;
	}

	public void setGraphData(ActivityGraphData activityGraphData, boolean isRealTime) {
		graphData = activityGraphData;
		// Schedules onDraw, which reads the new graphData.
		invalidate();
	}

}
