/*
 * Draws an activity chart with, in order, an optional goal marker, five vertical guide lines, and
 * then either centered placeholder text or one filled column for each element that has data. The
 * goal position is a fraction of the view width, given through setGoalXAxisPostion and left out of
 * the drawing when it is 0. Because the columns are drawn after the guide lines, they cover them.
 * Each draw sets graphData's max height from the current layout height before any scaled column
 * height is read.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.db.chart.Tools;
import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.CollectionUtils;

public class EvlariaXActivityGraphView extends EvlariaXAbsGraphView{
	
	private static final String TAG = "GraphView";
	
	/**
	 * The goal icon is drawn at this size in dp, and half of it is where the goal line starts.
	 */
	private static final int GOAL_PIC_SIZE_DP = 21;
	
	private Paint goalLinePaint;
	private Paint goalPicPaint;
	
	/**
	 * Fraction of the layout width, so 0.5 in a 400 px view puts the goal at x = 200.
	 */
	private float goalXAxisPostion;
	/**
	 * Rightmost left edge the goal icon may have and still stay fully inside the view. It is set
	 * in onSizeChanged.
	 */
	private float goalPicLeftLimit;
	
	

	public EvlariaXActivityGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@Override
	protected void drawGraph(Canvas canvas) {

	    //draw goal line and goal pic
        if(goalXAxisPostion != 0){
            // The line starts half an icon below the top so it meets the icon's center and then
            // runs to the bottom edge.
            canvas.drawLine(goalXAxisPostion * layoutWidth, Tools.fromDpToPx(GOAL_PIC_SIZE_DP / 2.0F), goalXAxisPostion * layoutWidth,
                    layoutHeight, goalLinePaint);
            
            // The bitmap is decoded and scaled again on every draw.
            Bitmap goalPic =  BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.ic_activity_graph_goal);
            goalPic = Bitmap.createScaledBitmap(goalPic, (int)Tools.fromDpToPx(GOAL_PIC_SIZE_DP), (int)Tools.fromDpToPx(GOAL_PIC_SIZE_DP), false);
            // Centers the icon on the goal line, then clamps its left edge to the range from 0 to
            // goalPicLeftLimit. At density 1 with width 400 and goal 0.99, 396 - 10.5 = 385.5
            // clamps to 379, and with goal 0.02, 8 - 10.5 becomes 0.
            canvas.drawBitmap(goalPic, Math.min(Math.max(0, (goalXAxisPostion * layoutWidth - Tools.fromDpToPx(GOAL_PIC_SIZE_DP / 2.0F))), goalPicLeftLimit), 0, goalPicPaint);
        }
        
		//draw background lines
		int i = 0, p = 0, nr = 5;
		// Draws exactly nr lines with an integer step. With width 400 and padding 1 the step is
		// 399 / 4 = 99, which gives lines at 0, 99, 198, 297 and 396.
		while(p < nr){
			// A new vertical gradient is built for each line at its own x, running from top to
			// bottom.
			linePaint.setShader(new LinearGradient(i, 0, i, layoutHeight, getResources().getColor(R.color.gradient_color_white7), getResources().getColor(R.color.gradient_color_white1), Shader.TileMode.MIRROR));
			canvas.drawLine(i, 0, i, layoutHeight, linePaint);
			
			i += (layoutWidth - columnPadding) / (nr - 1);
			p++;
		}
		
		// Null data and an empty point list both show the same centered text, and then the method
		// returns without drawing any columns.
		if(graphData == null)
		{
			int x = canvas.getWidth()/2;
			int y = canvas.getHeight()/2;
			String empty_text = getResources().getString(R.string.empty_activity_text);
			canvas.drawText(empty_text, x, y, emptyPaint);
			return;
		}

		if(CollectionUtils.isEmpty(graphData.getUnscaledPoints()))
		{
			int x = canvas.getWidth()/2;
			int y = canvas.getHeight()/2;
			String empty_text = getResources().getString(R.string.empty_activity_text);
			canvas.drawText(empty_text, x, y, emptyPaint);
			return;
		}
		
		//max column height
		int fragment_padding_base_back_3 = getResources().getDimensionPixelOffset(R.dimen.fragment_padding_base_back_3);
		// Keeps the tallest column a fixed dimension below the full view height.
		graphData.setMaxHeight(layoutHeight - fragment_padding_base_back_3);
		
		
        //获取x值的数量
        int numberOfElements = graphData.getNumberOfElements();
        //column之间总的间隔
        int totalPadding = columnPadding * (numberOfElements - 1);
        //一份column的宽度
        // Example: 3 elements, width 300, padding 2 give totalPadding 4 and everySpan (300 - 4) / 3
        // = 98.67 (rounded).
        float everySpan = (layoutWidth - totalPadding) / (1.0f * numberOfElements);
        
        // Only this many columns are drawn, but everySpan divides the width among all elements, so
        // the slots without data stay blank.
        int donePointsCount = graphData.getNumberOfElementsHavingData();
        
        float startLeft = 0;
        for(int column = 0; column < donePointsCount; column++){
        	//y的高度
        	int startTop = zeroDataHeight + (int)graphData.getScaledHeight(column);
        	// Height 200, zeroDataHeight 4 and scaled height 50 give a top of 146, so columns grow
        	// upward from the bottom edge.
        	float oy = layoutHeight - startTop;
        	float ox = startLeft;
        	float oxr = ox + everySpan;
        	float oyb = layoutHeight;
        	
        	canvas.drawRect(new RectF(ox, oy, oxr, oyb), dataPaint);
        	// Column k starts at k * (padding + span), so the next column begins one padding to
        	// the right of this one's right edge.
        	startLeft = (this.columnPadding + everySpan) * (column + 1);
        }
	}

	public float getGoalXAxisPostion() {
		return goalXAxisPostion;
	}
	
	@Override
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);
		goalLinePaint = new Paint();
		goalLinePaint.setStyle(Paint.Style.FILL);
		goalLinePaint.setColor(getResources().getColor(R.color.white));
		goalLinePaint.setAlpha(128);
		goalLinePaint.setStrokeWidth(Tools.fromDpToPx(1));
		
		goalPicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		goalPicPaint.setDither(true);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(w != 0){
			// The width is skipped when it is 0, and the limit never goes below 0, so a view
			// narrower than the icon pins it at the left edge.
			goalPicLeftLimit = Math.max(0, w - Tools.fromDpToPx(GOAL_PIC_SIZE_DP));
		}
	}

	/**
	 * No redraw is requested here, so the new goal only appears on the next invalidate, such as
	 * the one in setGraphData.
	 */
	public void setGoalXAxisPostion(float goalXAxisPostion) {
		this.goalXAxisPostion = goalXAxisPostion;
	}
	
}
