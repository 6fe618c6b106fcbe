/*
 * Draws a square progress ring: a source image is cut down to a wedge sized by progress over goal
 * and drawn over a shared background image, with a large centered value or title and smaller goal
 * lines beneath it. Decoded images are cached in static fields and shared by every instance, while
 * each instance owns its own masked arc bitmap. onSizeChanged fixes the square side from the view
 * height, and each setter stores its values, calls refreshView to rebuild the arc and the text
 * size, then invalidates. Every drawArc call also posts a PageMarginChangeEvent on
 * PrometheusBus.main carrying half the left margin it used.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ProgressModeOptions;
import com.obladex.prometheus.event.PageMarginChangeEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.io.IOException;
import java.io.InputStream;

public class CardProgressViewX extends View {
    /**
     * The arc starts at the top of the circle, because Canvas angles are measured clockwise from
     * the positive x axis.
     */
    private static final short START_ANGLE = -90;
    /**
     * Used by getTextSize: each character past DEFAULT_TEXT_LENGTH takes DEFAULT_SIZE_TO_DECREASE
     * pixels off the text size, and the size never drops below MIN_TEXT_SIZE.
     */
    private static final short DEFAULT_TEXT_LENGTH = 3;
    private static final short DEFAULT_SIZE_TO_DECREASE = 11;
    private static final short MIN_TEXT_SIZE = 30;

    /**
     * Decoded once and then shared by all views of this class; init decodes them only while they
     * are null.
     */
    private static Bitmap activitySourceBitmap;
    private static Bitmap sleepSourceBitmap;
    private static Bitmap backgroundBitmap;
    private Paint bigTextPaint;
    private Paint smallTextPaint;

    /**
     * Points at one of the shared static bitmaps, so recycling it would break other instances.
     */
    private Bitmap sourceBitmap;
    /**
     * Owned by this view; refreshArcBitmap recycles the previous one before it builds a new one.
     */
    private Bitmap arcBitmap;

    /**
     * 0 means points and any other value means sleep, in both getSubString and getViewString.
     */
    private int progressType;
    private int currentProgress = 0;
    private int currentGoal = 0;
    /**
     * onSizeChanged sets both to the same value, so the drawn images are square.
     */
    private int layoutWidth;
    private int layoutHeight;
    private int progressMode;
    private String titleForTextMode;
    private int defaultTextSize;

    private int textModeSize;

    /**
     * DST_IN multiplies the destination by the source alpha, so a transparent paint clears every
     * pixel the drawn shape covers.
     */
    private PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(Mode.DST_IN);

    public CardProgressViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        setupTextPaint(context);
    }

    /**
     * Centers a square whose side is the height minus twice padding8, so the left offset is (width
     * - side) / 2. Example: width 500, height 300 and padding 8 give (500 - 300 + 16) / 2 = 108,
     * and the event carries 54. A null bitmap draws nothing but still posts a margin of 0.
     */
    private void drawArc(Bitmap bitmap, Canvas canvas) {
        int marginLeft = 0;
        if (bitmap != null) {
            marginLeft = (canvas.getWidth() - canvas.getHeight() + 2 * getResources()
                    .getDimensionPixelSize(R.dimen.padding8)) / 2;
            canvas.drawBitmap(bitmap, marginLeft,
                    getResources().getDimensionPixelSize(R.dimen.padding8), null);
        }

        PageMarginChangeEvent event = new PageMarginChangeEvent();
        event.setPagerMargin(marginLeft / 2);
        PrometheusBus.main.post(event);
    }

    private void drawProgressString(Canvas canvas) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dip = dm.density;
        int centerX = canvas.getWidth() / 2;

        // ascent() is negative and descent() is positive, so the sum is usually negative, and the
        // steps below rely on that sign to move lines.
        float fontTotalHeight = bigTextPaint.ascent() + bigTextPaint.descent();
        float smallFontTotalHeight = smallTextPaint.ascent() + smallTextPaint.descent();
        // Subtracting half the sum lowers the baseline, which centers the large text vertically.
        int y = (int) ((canvas.getHeight() / 2) - fontTotalHeight / 2);

        String viewString = getViewString();
        String subString = getSubString();

        // Nothing is drawn when the main string is null or empty, for example in text mode with no
        // titleForTextMode attribute.
        if (!TextUtils.isEmpty(viewString)) {

            String[] subStrings = subString.split("\n");

            // Each substring line after the first shifts the start by one small-line height, which
            // moves the whole block up.
            y = (int) (y + smallFontTotalHeight * (subStrings.length - 1));

            canvas.drawText(viewString, centerX - 3f, y, bigTextPaint);

            for (int i = 0; i < subStrings.length; i++) {
                // Each substring line sits three small-text heights below the previous baseline,
                // and the first one goes below the large text.
                y = (int) (y - 3 * smallFontTotalHeight);
                canvas.drawText(subStrings[i], centerX, y, smallTextPaint);
            }
        }

    }

    /**
     * Scales the source to the layout size, copies it into a new ARGB bitmap, then clears the pie
     * wedge that sweeps endAngle degrees from startAngle. The oval is grown by 5 pixels on each
     * side so the wedge reaches past the bitmap edges. A negative sweep runs counterclockwise, so
     * with -90 and -252 the clockwise 108 degrees from the top stay visible.
     */
    private Bitmap getArcBitmap(Bitmap originalBitmap, int layoutWidth, int layoutHeight,
            int startAngle, int endAngle) {
        Bitmap originalBitmapScaled = Bitmap.createScaledBitmap(originalBitmap, layoutWidth,
                layoutHeight, false);
        Bitmap arcBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(arcBitmap);
        canvas.drawBitmap(originalBitmapScaled, 0, 0, null);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.TRANSPARENT);

        paint.setXfermode(porterDuffXfermode);
        canvas.drawArc(new RectF(-5, -5, layoutWidth + 5, layoutHeight + 5), startAngle,
                endAngle, true, paint);
        paint.setXfermode(null);

        return arcBitmap;
    }

    /**
     * Clamps progress to 0..100 and maps it to a sweep that runs from -360 at 0 percent to 0 at
     * 100 percent. For example, an input of 150 clamps to 100 and gives 0.
     */
    private int getEndAngle(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        return (int) ((float) -360 * ((100 - progress) / (float) 100));
    }

    /**
     * Example: 300 of 1000 is 30 percent, which gives -360 * 0.7 = -252. Progress at or above the
     * goal counts as 100 percent, and so does any positive progress with a zero or negative goal.
     * Integer division truncates, so 999 of 1000 gives 99.
     */
    private int getEndAngle(int currentProgress, int currentPointsGoal) {
        int progress = 0;
        if (currentProgress <= 0) {
            progress = 0;
        } else if (currentPointsGoal <= 0 || currentProgress >= currentPointsGoal) {
            progress = 100;
        } else {
            progress = 100 * currentProgress / currentPointsGoal;
        }

        return (int) ((float) -360 * ((100 - progress) / (float) 100));
    }

    /**
     * Fills the goal into a resource string through buildTextSpans; for sleep, the goal is
     * integer-divided by 60 before formatting. drawProgressString splits the result on newlines.
     */
    private String getSubString() {
        // progress type 0 is points, anything else is sleep
        if (progressType == 0) {
            return PrometheusUtils.buildTextSpans(getResources().getString(R.string.goal_points),
                    new String[] { String.valueOf(currentGoal) }, null).toString();
        } else {
            return PrometheusUtils.buildTextSpans(getResources().getString(R.string.goal_sleep),
                    new String[] { DateUtil.convertMinutesToHoursAndMinutesForCritical(currentGoal / 60) },
                    null).toString();
        }
    }

    /**
     * Example: with a default size of 100 pixels, "12345" is two characters over the limit and
     * gets 100 - 11 * 2 = 78. The result is floored at 30.
     */
    private int getTextSize() {
        // progress mode 1 shows a fixed title text
        if (progressMode == ProgressModeOptions.TEXT_MODE) {
            return textModeSize;
        } else {
            int stringLength = getViewString().length();
            int textSize = defaultTextSize;

            if (stringLength > DEFAULT_TEXT_LENGTH) {
                textSize = defaultTextSize - DEFAULT_SIZE_TO_DECREASE
                        * (stringLength - DEFAULT_TEXT_LENGTH);
            }

            return textSize > MIN_TEXT_SIZE ? textSize : MIN_TEXT_SIZE;
        }
    }

    /**
     * Text mode returns titleForTextMode, which may be null. Otherwise points show the plain
     * number, and sleep shows the progress integer-divided by 60 and formatted by DateUtil.
     */
    private String getViewString() {
        if (progressMode == ProgressModeOptions.TEXT_MODE) {
            return titleForTextMode;
        } else {
            Object resultString = currentProgress;
            if (progressType != 0) {
                resultString = DateUtil.converSleepCardFormatString(
                        DateUtil.convertMinutesToHoursAndMinutesWithUnit(currentProgress / 60),
                        false);
            }
            return String.valueOf(resultString);
        }
    }

    /**
     * The progressSource attribute picks the source bitmap. Any background other than
     * ic_progress_activity selects the sleep bitmap.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardProgressView);
        int background = a.getResourceId(R.styleable.CardProgressView_progressSource, 0);
        // Only the first instance decodes these; later instances reuse the static bitmaps.
        if (activitySourceBitmap == null) {
            activitySourceBitmap = decodeRawBitmap(R.drawable.ic_progress_activity);
        }

        if (sleepSourceBitmap == null) {
            sleepSourceBitmap = decodeRawBitmap(R.drawable.ic_progress_sleep);
        }

        if (backgroundBitmap == null) {
            backgroundBitmap = decodeRawBitmap(R.drawable.ic_progress_background);
        }

        if (background == R.drawable.ic_progress_activity) {
            sourceBitmap = activitySourceBitmap;
        } else {
            sourceBitmap = sleepSourceBitmap;
        }

        // Falls back to DRAW_MODE when the attribute is absent; all reads come before the recycle
        // call.
        progressMode = a.getInteger(R.styleable.CardProgressView_progressMode, ProgressModeOptions.DRAW_MODE);
        titleForTextMode = a.getString(R.styleable.CardProgressView_titleForTextMode);
        a.recycle();
    }

    /**
     * Needs a nonzero layout size, which refreshView checks before calling this. Once recycled,
     * the old arc bitmap can no longer be drawn.
     */
    private void refreshArcBitmap() {
        int endAngle = getEndAngle(currentProgress, currentGoal);
        if (arcBitmap != null) {
            arcBitmap.recycle();
        }
        arcBitmap = getArcBitmap(sourceBitmap, layoutWidth, layoutHeight, START_ANGLE, endAngle);
    }

    /**
     * The stream is closed in finally even when decoding throws, and a failure to close is
     * ignored. decodeStream returns null for undecodable data.
     */
    private Bitmap decodeRawBitmap(int resId) {
        InputStream in = getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * onDraw calls this every time, so each frame creates a new scaled copy of the background.
     */
    private Bitmap scaleBackground(Bitmap backgroundBitmap) {
        return Bitmap.createScaledBitmap(backgroundBitmap, layoutWidth, layoutHeight, false);
    }

    private void setupTextPaint(Context context) {
        Resources resources = context.getResources();
        // getDimension returns pixels, which are truncated to int here.
        defaultTextSize = (int) resources.getDimension(R.dimen.misfitx_progress_main_text);
        textModeSize = (int) resources.getDimension(R.dimen.font_medium_3);
        bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centered alignment makes the x passed to drawText the middle of the string.
        bigTextPaint.setTextAlign(Align.CENTER);
        bigTextPaint.setColor(resources.getColor(R.color.misfitx_progress_main_text_color));
        bigTextPaint.setTextSize(defaultTextSize);
        bigTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));

        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setTextAlign(Align.CENTER);
        smallTextPaint.setColor(resources.getColor(R.color.misfitx_progress_sub_text_color));
        int subTextSize = (int) resources.getDimension(R.dimen.misfitx_progress_sub_text);
        smallTextPaint.setTextSize(subTextSize);
        smallTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    }

    public int getProgress() {
        return currentProgress;
    }

    public int getProgressMode() {
        return progressMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap scaledBackgroundBitmap = scaleBackground(backgroundBitmap);
        drawArc(scaledBackgroundBitmap, canvas);
        // progress mode 2 draws the progress arc
        if (progressMode == ProgressModeOptions.DRAW_MODE) {
            drawArc(arcBitmap, canvas);
        }
        drawProgressString(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The width is ignored. For example, a height of 300 with a padding of 16 pixels gives a
        // side of 268.
        layoutWidth = layoutHeight = h - 2 * getResources().getDimensionPixelSize(R.dimen.padding8);
        refreshView();
    }

    public void refreshView() {
        // Returns until onSizeChanged has set a nonzero side, so arcBitmap stays null before the
        // first layout and drawArc skips it.
        if (layoutWidth == 0 || layoutWidth == 0) {
            return;
        }
        refreshArcBitmap();
        bigTextPaint.setTextSize(getTextSize());
    }

    /**
     * Only progress changes here; the goal and type keep their values. Negative input becomes 0.
     */
    public void setProgress(int currentPoints) {
        if (currentPoints < 0) {
            currentPoints = 0;
        }
        this.currentProgress = currentPoints;
        refreshView();
        invalidate();
    }

    public void setProgress(int currentProgress, int currentGoal, int progressType) {
        if (currentProgress < 0) {
            currentProgress = 0;
        }
        this.currentProgress = currentProgress;

        // A negative goal becomes 1000, while a goal of 0 is kept and makes any positive progress
        // a full ring.
        if (currentGoal < 0) {
            currentGoal = 1000;
        }
        this.currentGoal = currentGoal;
        this.progressType = progressType;
        refreshView();
        invalidate();
    }

    public void setProgressMode(int progressMode) {
        this.progressMode = progressMode;
        // The refresh is needed because the text size depends on the mode.
        refreshView();
        invalidate();
    }

}
