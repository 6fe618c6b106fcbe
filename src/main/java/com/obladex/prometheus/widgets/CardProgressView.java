/*
 * Draws a square progress ring for a card: a scaled background image and, in DRAW_MODE, a copy of
 * the activity or sleep image with part of it erased so the visible slice follows progress over
 * goal. onSizeChanged derives the square's side from the view height minus padding. refreshView
 * rebuilds the clipped bitmap and the text size whenever size, progress or mode changes. The three
 * decoded images are static, so they are decoded once and shared by all instances. getViewString,
 * getSubString and getTextSize work out the card's strings and the big text size.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ProgressModeOptions;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;

public class CardProgressView extends View {
	
	/**
	 * -90 starts the arc at twelve o'clock, because Canvas angles count clockwise from three
	 * o'clock.
	 */
	private final static short START_ANGLE = - 90;
	/**
	 * getTextSize shrinks the big text by 11 px for each character beyond 3 and never goes below
	 * 30.
	 */
	private static final short MIN_TEXT_SIZE = 30;
	private static final short DEFAULT_SIZE_TO_DECREASE = 11;
	private static final short DEFAULT_TEXT_LENGTH = 3;
	
	/**
	 * Owned by this view and recycled before each rebuild in refreshArcBitmap.
	 */
	private Bitmap arcBitmap;
	private static Bitmap activitySourceBitmap;
	private static Bitmap sleepSourceBitmap;
	private static Bitmap backgroundBitmap;
	/**
	 * Points at one of the shared static bitmaps, so this view does not own it.
	 */
	private Bitmap sourceBitmap;
	private int progressMode;
	private Paint bigTextPaint;
	private Paint smallTextPaint;
	private int defaultTextSize;
	private int textModeSize;
    private int progressType;
    private int currentProgress = 0;
    private int currentGoal = 0;
    private String titleForTextMode;
	private int layoutWidth;
	private int layoutHeight;
	private boolean isHasData;

	/**
	 * DST_IN multiplies the destination by the source alpha, so drawing with a fully transparent
	 * paint erases whatever lies under the shape.
	 */
	private PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	
	public CardProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		setupTextPaint(context);
	}
	
	private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardProgressView);
        int sourceId = typedArray.getResourceId(R.styleable.CardProgressView_progressSource, 0);
        
        if (activitySourceBitmap == null) {
        	activitySourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress_activity);
        }
        if (sleepSourceBitmap == null) {
        	sleepSourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress_sleep);
        }
        if (backgroundBitmap == null) {
        	backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress_background);
        }

        // Any other sourceId, including 0 when the attribute is absent, selects the sleep image.
        if (sourceId == R.drawable.ic_progress_activity) {
        	sourceBitmap = activitySourceBitmap;
        } else {
        	sourceBitmap = sleepSourceBitmap;
        }
        // mode 2 (arc) by default
        progressMode = typedArray.getInteger(R.styleable.CardProgressView_progressMode, ProgressModeOptions.DRAW_MODE);
        titleForTextMode = typedArray.getString(R.styleable.CardProgressView_titleForTextMode);
        
        // TypedArray must be recycled once all attributes are read.
        typedArray.recycle();
    }
	
	private void setupTextPaint(Context context) {
		Resources r = context.getResources();
		defaultTextSize = (int) r.getDimension(R.dimen.misfitx_progress_main_text);
		textModeSize =(int) r.getDimension(R.dimen.font_medium_3);
		bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bigTextPaint.setTextAlign(Paint.Align.CENTER);
		bigTextPaint.setColor(r.getColor(R.color.misfitx_progress_main_text_color));
		bigTextPaint.setTextSize(defaultTextSize);
		bigTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallTextPaint.setTextAlign(Paint.Align.CENTER);
		smallTextPaint.setColor(r.getColor(R.color.misfitx_progress_sub_text_color));
		smallTextPaint.setTextSize((int) r.getDimension(R.dimen.misfitx_progress_sub_text));
		smallTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}
	
	/**
	 * Scales the source to width × height, then erases a pie slice that starts at startAngle and
	 * sweeps endAngle degrees using the transparent DST_IN paint. A negative sweep runs
	 * counter-clockwise, so the part left visible is the clockwise portion from the start angle.
	 */
	private Bitmap getArcBitmap(Bitmap bitmap, int width, int height, int startAngle, int endAngle) {
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		
	    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmp);
	    c.drawBitmap(scaledBitmap, 0, 0, null);
	    
		Paint paintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintArc.setColor(Color.TRANSPARENT);
		
		paintArc.setXfermode(porterDuffXfermode);
	    // useCenter true makes a wedge reaching the centre, so the whole sector is cleared, not
	    // just a rim.
	    c.drawArc(new RectF(0, 0, width, height), startAngle, endAngle, true, paintArc);
	    paintArc.setXfermode(null);
	    
	    return bmp;
	}
	
	private void refreshArcBitmap(){
		// Example: progress 250 of goal 1000 gives 25% and a sweep of -270. That erases 270
		// degrees counter-clockwise from the top and leaves a quarter visible clockwise from
		// twelve o'clock.
		int endAngle = getEndAngle(currentProgress, currentGoal);
        
        if(arcBitmap != null){
        	arcBitmap.recycle();
        }
        
        arcBitmap = getArcBitmap(sourceBitmap, layoutWidth, layoutHeight, START_ANGLE, endAngle);
	}

	private void drawArc(Bitmap bitmap, Canvas canvas) {
		if (bitmap != null) {
			int paddingCard = getResources().getDimensionPixelSize(R.dimen.padding8);
			// Centres the square horizontally: its side is height - 2×padding, so left = (width -
			// side) / 2. With width 600, height 300 and padding 16, the side is 268 and left =
			// (600 - 300 + 32) / 2 = 166.
			int left = (getWidth() - getHeight() + 2 * paddingCard) / 2;
			
			Paint paintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintBitmap.setAntiAlias(false);
			paintBitmap.setDither(true);
			paintBitmap.setFilterBitmap(false);
			canvas.drawBitmap(bitmap, left, paddingCard, paintBitmap);
		}
	}
	
	private void drawProgressString(Canvas canvas){
		float scaledDensity = getResources().getDisplayMetrics().density;
		int baseX = canvas.getWidth() / 2;
		float bigTextHeight = bigTextPaint.ascent() + bigTextPaint.descent();
		float smallTextHeight =  smallTextPaint.ascent() + smallTextPaint.descent();
		// ascent is negative and descent positive, so subtracting half their sum lowers the
		// baseline enough to centre the glyphs vertically.
		int baseY = (int) (canvas.getHeight() / 2 - (bigTextHeight / 2));
		String mainText = getViewString();
		String subText = getSubString();

		if (TextUtils.isEmpty(mainText)) {
		}
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The background is rescaled from the shared bitmap on every draw and drawn before the
		// arc, so the arc lies on top.
		drawArc(scaleBackground(backgroundBitmap), canvas);
		// the arc is only drawn in mode 2
		if (progressMode == ProgressModeOptions.DRAW_MODE) {
			drawArc(arcBitmap, canvas);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int paddingCard = getResources().getDimensionPixelSize(R.dimen.padding8);
		// The square's side is the height minus padding on top and bottom; the width is set to the
		// same value so the image stays square whatever the view width.
		layoutHeight = h - 2 * (paddingCard);
		layoutWidth = layoutHeight;
		refreshView();
	}
	
	private Bitmap scaleBackground(Bitmap bmp) {
		return Bitmap.createScaledBitmap(bmp, layoutWidth, layoutHeight, true);
	}

	private int getEndAngle(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		// Treats progress as a percentage clamped to 0..100; for example, 40 gives -360 × 0.6 =
		// -216.
		return (int) (- 360.0f * ((100 - progress) / 100.0f));
	}
	
    private int getEndAngle(int progress, int goal) {
    	// Integer division gives a whole percentage. Progress of 0 or less gives 0, and a goal of
    	// 0 or progress at or above the goal gives 100. For example, 750 of 1000 gives 75 and a
    	// sweep of -90.
    	int calProgress = 0;
        if (progress <= 0) {
            calProgress = 0;
        } else if (goal > 0 && progress < goal) {
        	calProgress = progress * 100 / goal;
        } else {
        	calProgress = 100;
        }

		return (int) (- 360.0f * ((100 - calProgress) / 100.0f));
    }
    
    private int getTextSize(){
    	int currentSize = 0;
    	// mode 1 shows only the title text
    	if(progressMode == ProgressModeOptions.TEXT_MODE){
    		currentSize = textModeSize;
    	} else{
    		int strLength = getViewString().length();
    		currentSize = defaultTextSize;
    		if(strLength > DEFAULT_TEXT_LENGTH){
    			// Example: a 5-character string gets defaultTextSize minus 22 px, and is then
    			// raised to 30 if it falls below that.
    			currentSize = currentSize - (DEFAULT_SIZE_TO_DECREASE * (strLength - DEFAULT_TEXT_LENGTH));
    		}
    		if(currentSize < MIN_TEXT_SIZE){
    			currentSize = MIN_TEXT_SIZE;
    		}
    	}
    	return currentSize;
    }
	
	private String getViewString(){
		if (progressMode == ProgressModeOptions.TEXT_MODE) {
			return titleForTextMode;
		} else {
			// Without data, DRAW_MODE shows the no-data string instead of a number.
			if(! isHasData){
				return getResources().getString(R.string.no_data);
			}
			
			// Type 0 shows the raw progress number; other types show the formatted value, built
			// from progress divided by 60.
			String value = DateUtil.convertMinutesToHoursAndMinutesWithUnit(currentProgress / 60);
	        // type 0 is activity, anything else is sleep
	        if(progressType == 0) {
				return String.valueOf(currentProgress);
	        } else {
				return DateUtil.converSleepCardFormatString(value, false).toString();
	        }
		}
	}
	
	private String getSubString(){
		// Empty without data. Otherwise the goal is filled into a resource template, and for
		// non-zero types the goal is divided by 60 first.
		if(! isHasData){
			return "";	
		} else {
			if (progressType == 0) {
				String goalString = getResources().getString(R.string.goal_points);
	            return PrometheusUtils.buildTextSpans(goalString, new String[]{String.valueOf(currentGoal)}, null).toString();
	        } else {
				String goalString = getResources().getString(R.string.goal_sleep);
	            return PrometheusUtils.buildTextSpans(goalString, new String[]{DateUtil.convertMinutesToHoursAndMinutesForCritical(currentGoal / 60)}, null).toString();
	        }
		}
	}
	
	public void refreshView(){
		// Returns early before the first onSizeChanged, while the size is still zero, because a
		// zero-size bitmap cannot be created.
		if(layoutWidth == 0 || layoutWidth == 0){
			return;
		}
		
	    refreshArcBitmap();
		
	    // The big text size depends on the current string, so it is recomputed whenever progress
	    // or mode changes.
	    bigTextPaint.setTextSize(getTextSize());
	}
	
	public int getProgressMode() {
		return progressMode;
	}

	public int getProgress(){
		return currentProgress;
	}
	
	/**
	 * Clamps negative values to 0. Unlike the four-argument form, it leaves the data flag, goal
	 * and type as they were.
	 */
	public void setProgress(int progress) {
		if (progress < 0 ) {
			progress = 0;
		}
		this.currentProgress = progress;
		refreshView();
		invalidate();
	}
	
	public void setProgress(boolean hasData, int progress, int goal, int progressType) {
	    this.isHasData = hasData;
        if (progress < 0 ) {
            progress = 0;
        }
        this.currentProgress = progress;
        if (goal < 0) {
        	// A negative goal becomes 1000. A goal of 0 is kept, and getEndAngle then shows the
        	// full image for any positive progress.
        	goal = 1000;
        }
        this.currentGoal = goal;
        this.progressType = progressType;
		refreshView();
        invalidate();
    }
	
	/**
	 * Takes effect on the next draw; only DRAW_MODE shows the arc.
	 */
	public void setProgressMode(int progressMode) {
		this.progressMode = progressMode;
        refreshView();
		invalidate();
	}

}
