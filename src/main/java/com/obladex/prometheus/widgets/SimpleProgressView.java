/*
 * Draws a circular progress ring with an optional centred percentage label. Once the view has a
 * size, refreshView builds two ring bitmaps: a grey backgroundBitmap and a progress-coloured
 * sourceBitmap. When the label is shown, each also has a white disc behind the text. On every size
 * or data change, a wedge of the coloured ring is cleared to produce arcBitmap, which onDraw
 * paints over the grey ring before drawing the label. Data changes come only through
 * setProgressData and size changes through onSizeChanged, and both end in refreshView.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obladex.prometheus.R;

public class SimpleProgressView extends View {
	private Paint fillPaint;
	private Paint greyStrokePaint;
	private Paint redStrokePaint;
	private Bitmap sourceBitmap; // progress-colored ring, masked to produce arcBitmap
	private Bitmap backgroundBitmap; // bitmap to draw as background
	private Bitmap arcBitmap; // bitmap to be drawn as progress
	private PorterDuffXfermode porterDuffXfermode;
	private static final short START_ANGLE = -90; // Progress start angle
	/**
	 * Stays zero until setProgressData runs, and getEndAngle turns zero progress into 0%.
	 */
	private int currentProgress = 0;
	private int currentGoal = 0;
	/**
	 * Both stay zero until the first onSizeChanged, and refreshView skips all bitmap work while
	 * either is zero.
	 */
	private int layoutWidth;
	private int layoutHeight;
	private int progressColorResId;
	private int progressColorRes;
	private Paint textPaint;
	private boolean isShowProgressText;
	private String progressText;
	private float defaultTextSize;

	public SimpleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// DST_IN scales each destination pixel by the source alpha, so drawing with a fully
		// transparent paint clears whatever the drawn shape covers and leaves the rest of the
		// bitmap as it was.
		porterDuffXfermode = new PorterDuffXfermode(Mode.DST_IN);
		init(context, attrs);

	}

	private void drawArc(Bitmap bitmap, Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	private void drawProgressString(Canvas canvas) {

		int textX = layoutWidth / 2;
		// ascent is negative and descent positive, so half their sum is the offset that centres
		// the glyph box on the middle line; ascent -10 and descent 3 put the baseline 3.5 px below
		// the centre.
		float baseline = textPaint.ascent() + textPaint.descent();

		int textY = (int) (layoutHeight / 2 - baseline / 2.0f);
		canvas.drawText(progressText, textX, textY, textPaint);

	}

	/**
	 * Generate the progress arc bitmap by masking the source bitmap
	 * 
	 * @param src
	 *            Source ring bitmap
	 * @param width
	 *            width the progress view
	 * @param height
	 *            Height the progress view
	 * @param startAngle
	 *            Start angle
	 * @param endAngle
	 *            Sweep angle of the masked part
	 * @return Bitmap
	 */
	private Bitmap getArcBitmap(Bitmap src, int width, int height, int startAngle, int endAngle) {
		src = Bitmap.createScaledBitmap(src, width, height, false);
		Bitmap arcBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(arcBitmap);
		canvas.drawBitmap(src, 0, 0, null);
		// initialize mask paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.TRANSPARENT);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setXfermode(porterDuffXfermode);
		RectF rectF = new RectF(0, 0, width, height);
		// mask the arc out
		canvas.drawArc(rectF, startAngle, endAngle, true, paint);
		paint.setXfermode(null);
		return arcBitmap;
	}

	private int getEndAngle(int currentProgress, int progressGoal) {
		int progressPercent;
		if (currentProgress <= 0) {
			progressPercent = 0;
		} else if (progressGoal <= 0) {
			progressPercent = 100;
		} else {
			progressPercent = currentProgress * 100 / progressGoal;
		}
		// Replaces any progressText read from the layout attributes, so the label shows the
		// computed percentage, which can exceed 100 (150 of 100 shows "150%").
		progressText = progressPercent + "%";

		int max = 100;
		// Clamping to 100 gives over-goal progress a zero sweep and therefore a full ring.
		// Example: progress 30 and goal 120 give 25%, remainingFraction 0.75 and a return of -270.
		float remainingFraction = ((float) (max - Math.min(progressPercent, max))) / max;
		return (int) (-360 * remainingFraction);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleProgressView);
		progressColorResId = a.getResourceId(R.styleable.SimpleProgressView_progressColor, R.color.story_red);
		progressText = a.getString(R.styleable.SimpleProgressView_progressText);
		// getDimension returns pixels, so the fallback of 14 is 14 px, not 14 sp.
		defaultTextSize = a.getDimension(R.styleable.SimpleProgressView_progressTextSize, 14);
		isShowProgressText = a.getBoolean(R.styleable.SimpleProgressView_showProgressText, true);
		a.recycle();
		initPaints();
	}

	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setStyle(Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(getResources().getColor(R.color.white));

		greyStrokePaint = new Paint();
		greyStrokePaint.setStyle(Style.STROKE);
		greyStrokePaint.setAntiAlias(true);
		greyStrokePaint.setStrokeWidth(5f);
		greyStrokePaint.setColor(getResources().getColor(R.color.story_grey));

		redStrokePaint = new Paint();
		redStrokePaint.setStyle(Style.STROKE);
		redStrokePaint.setAntiAlias(true);
		redStrokePaint.setStrokeWidth(5f);
		redStrokePaint.setColor(getResources().getColor(progressColorResId));

		textPaint = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(getResources().getColor(R.color.misfitx_text_black_1));
		textPaint.setTextSize(defaultTextSize);
		textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
	}

	private Bitmap makeDst() {
		Bitmap dst = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dst);
		// The filled disc is inset by 1 px on each side so it stays inside the bitmap.
		RectF rectF = new RectF(1, 1, layoutWidth - 1, layoutHeight - 1);
		if (isShowProgressText) {
			c.drawOval(rectF, fillPaint);
		}

		// Insetting the oval by half the 5 px stroke width keeps the whole stroke inside the
		// bitmap bounds.
		float scallof = redStrokePaint.getStrokeWidth() / 2;
		rectF = new RectF(scallof, scallof, layoutWidth - scallof, layoutHeight - scallof);
		c.drawOval(rectF, redStrokePaint);
		return dst;
	}

	private Bitmap makeSrc() {
		Bitmap dst = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dst);
		RectF rectF = new RectF(1, 1, layoutWidth - 1, layoutHeight - 1);
		if (isShowProgressText) {
			c.drawOval(rectF, fillPaint);
		}

		float scallof = greyStrokePaint.getStrokeWidth() / 2;
		rectF = new RectF(scallof, scallof, layoutWidth - scallof, layoutHeight - scallof);
		c.drawOval(rectF, greyStrokePaint);
		return dst;
	}

	private void refreshArcBitmap() {
		int endAngle = getEndAngle(currentProgress, currentGoal);
		if (arcBitmap != null) {
			// Recycling the previous arc frees its pixels before the field is replaced, and onDraw
			// only ever reads the current field.
			arcBitmap.recycle();
		}
		arcBitmap = getArcBitmap(sourceBitmap, layoutWidth, layoutHeight, START_ANGLE, endAngle);
	}

	private void refreshView() {
		if (layoutWidth == 0 || layoutHeight == 0) {
			return;
		}
		// Both ring bitmaps are built once per size and reused; sourceBitmap is also rebuilt after
		// the three-argument setProgressData clears it.
		if (sourceBitmap == null) {
			sourceBitmap = makeDst();
		}

		if (backgroundBitmap == null) {
			backgroundBitmap = makeSrc();
		}

		refreshArcBitmap();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The grey ring goes first so the coloured arc covers it, and the label is drawn last, on
		// top of both.
		drawArc(backgroundBitmap, canvas);
		drawArc(arcBitmap, canvas);
		if (isShowProgressText) {
			drawProgressString(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutWidth = w;
		layoutHeight = h;
		// Both ring bitmaps were built for the old size, so they are released here and refreshView
		// rebuilds them at w by h.
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		refreshView();
	}

	public void setProgressData(int progress, int goal) {
		currentProgress = progress;
		currentGoal = goal;		
		refreshView();
	}

	public void setProgressData(int progress, int goal, int progressColor) {	
		// progressColor is a colour resource id. The colour must be set before sourceBitmap is
		// dropped and rebuilt, because makeDst reads redStrokePaint; backgroundBitmap keeps its
		// grey ring and is not rebuilt.
		redStrokePaint.setColor(getResources().getColor(progressColor));
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		setProgressData(progress, goal);
	}

}
