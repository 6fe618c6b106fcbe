/*
 * A tutorial overlay that dims the activity's whole window, draws icons and labels beside up to
 * five target views, and moves through numbered steps each time it is tapped. show() first checks
 * the one-time store. It then posts delayed runnables: the first attaches the overlay to the
 * activity's decor view and makes it visible, and all five register a global-layout listener on
 * one target. Each listener stores its target's centre point and size in shared fields and a map,
 * and updateViewStatus builds the current step's tip container once all five targets have reported
 * a non-zero size. Taps raise the step, swap in new tip views and redraw, and reaching step four
 * removes the listeners and detaches the overlay. The five targets must be set before show() and
 * before the overlay is tapped for the last time.
 */
package com.obladex.prometheus.widgets.tutorialview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.db.chart.Tools;
import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.ImageUtils;

import java.util.HashMap;

/**
 * Calls used below such as Resources.getDrawable(int), Resources.getColor(int) and
 * removeGlobalOnLayoutListener are deprecated; this annotation silences those warnings for the
 * whole class.
 */
@SuppressWarnings("deprecation")
public class TutorialView extends RelativeLayout {
    private static final String TAG = "TutorialView";

    /**
     * Queried with hasShown and written with storeShownId, both only inside show(), to keep track
     * of displayOneTimeID values already displayed.
     */
    private StoreUtils showTipsStore;
    private String button_text;
    private int title_color;
    private int description_color;
    private String description;
    private String title;
    /**
     * Milliseconds given to each of the five postDelayed calls in postAllViewMeasureListerner; a
     * default of 0 still defers them until the current message finishes.
     */
    private int delay;
    private int circleColor;
    private boolean displayOneTime;
    /**
     * Key used for the one-time check in show(); it stays 0 unless the caller sets another id.
     */
    private int displayOneTimeID = 0;
    private Paint paint;
    private Paint firstTextPaint;
    private Paint secondTextPaint;
    private Paint bitmapPaint;
    public static final int FIRST_TEXTVIEW_ID = 0;
    public static final int SECOND_TEXTVIEW_ID = 1;
    /**
     * Step values: tip containers exist for steps 1 to 3, and a tap that brings the step to
     * ENDFALG (4) tears the overlay down.
     */
    public static final int STEPONE = 1;
    public static final int STEPTWO = 2;
    public static final int STEPTHREE = 3;
    public static final int ENDFALG = 4;
    /**
     * Passed to TextView.setTextSize(float), which reads the value as scaled pixels (sp).
     */
    public static final int DEFAULTTEXTSIZE = 11;
    private String socondTitle;
    /**
     * Current step: it is 0 unless setStep is called before show, and each tap on the overlay adds
     * one.
     */
    private int step;
    private int targetType ;

    private View targetView;
    private Drawable targetDrawable;
    private View secondTargetView;
    private View thirdTargetView;
    private View fourthTargetView;
    private View fifthTargetView;
    private View sixthTargetView;

    private int background_color;

    private ShowTipsViewInterface callback;

    private int screenWidth;
    private int screenHeight;

    /**
     * Centre of each target in window coordinates, written by that target's layout listener;
     * showFirstViewPoints can also be preset through setTarget with explicit coordinates.
     */
    private Point showFirstViewPoints;
    private Point showSecondViewPoints;
    private Point showThirdViewPoints;
    private Point showFourthViewPoints;
    private Point showFifthViewPoints;
    private Point showSixthViewPoints;

    /**
     * Target sizes in pixels under keys such as "first_view_width"; the values are read back
     * through get() and unboxed to int, so reading a key that was never put throws a
     * NullPointerException.
     */
    private HashMap<String, Integer> stepWidthAndHeightKeymap;

    private Bitmap bitmap;

    private boolean isAddedView = false;

    //Construct Methods Start
    public TutorialView(Context context) {
        // Each constructor calls init() after the superclass constructor, so the overlay always
        // starts hidden, clickable and with its paints ready.
        super(context);
        init();
    }
    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //Override Methods Start
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The overlay's own size sets the full width and the right margins of the step-two and
        // step-three tips, so those are correct only after the overlay has been laid out once.
        screenWidth = w;
        screenHeight = h;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dim background is painted first so that the icons and text drawn next sit on top of
        // it.
        drawTransParentBackgroud(canvas);
        // Halves the opacity of the whole overlay, child tip views included; it is set again on
        // every draw.
        this.setAlpha(0.5f);
        drawViewsByStepType(getStep(), canvas);
    }

    //Init Method Start
    private void init() {
        // The overlay stays hidden until the delayed runnable in postAllViewMeasureListerner
        // attaches it and makes it visible.
        setVisibility(View.GONE);
        setBackgroundColor(Color.TRANSPARENT);
        // Being clickable lets the overlay take taps itself, so they reach the listener below
        // instead of the views beneath it.
        setClickable(true);
        showTipsStore = new StoreUtils(getContext());
        stepWidthAndHeightKeymap = new HashMap<String, Integer>();
        initPaints();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap moves one step forward: a tap at step 0 builds the step-one tip, 1 to 2
                // and 2 to 3 rebuild the tip, and 3 to 4 builds nothing because
                // creatTipsViewByStep has no case for 4.
                step++;
                naviToNextStep(step);
                if (step == ENDFALG) {
                    // Each listener is removed from the same view it was added to; this
                    // dereferences all five targets, so each must have been set.
                    targetView.getViewTreeObserver().removeGlobalOnLayoutListener(onFirstViewGlobalLayoutListener);
                    secondTargetView.getViewTreeObserver().removeGlobalOnLayoutListener(onSecondGlobalLayoutListener);
                    thirdTargetView.getViewTreeObserver().removeGlobalOnLayoutListener(onThirdViewGlobalLayoutListener);
                    fourthTargetView.getViewTreeObserver().removeGlobalOnLayoutListener(onFourthViewGlobalLayoutListener);
                    fifthTargetView.getViewTreeObserver().removeGlobalOnLayoutListener(onFifthViewGlobalLayoutListener);
                    setVisibility(GONE);
                    ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(TutorialView.this);
                }
            }
        });
    }

    //Logic Methods:
    private void creatTipsViewByStep(int step) {
        // Step values outside 1 to 3 add no container and also leave the current children in
        // place.
        switch (step) {
        case STEPONE:
            createStepOneTipsView();
            break;
        case STEPTWO:
            createStepTwoTipsView();
            break;
        case STEPTHREE:
            createStepThreeTipsView();
            break;
        default:
            break;
        }
    }

    private void createStepThreeTipsView() {
        // Clears the previous step's container first, so that tips are replaced, not stacked.
        removeAllViews();
        RelativeLayout container = new RelativeLayout(getContext());
        addStepThreeOfTextView(container);
        setTipContainerParamsByStep(container, step);
        addView(container);
    }

    private void createStepTwoTipsView() {
        removeAllViews();
        RelativeLayout container = new RelativeLayout(getContext());
        addStepTwoOfFirstTextView(container);
        addStepTwoOfSecondTextView(container);
        setTipContainerParamsByStep(container, step);
        addView(container);
    }

    private void createStepOneTipsView() {
        removeAllViews();
        RelativeLayout container = new RelativeLayout(getContext());
        addStepOneOfTextView(container);
        setTipContainerParamsByStep(container, step);
        addView(container);
    }

    /**
     * Scales the drawable to a square whose side is the pixel size of the dimension resource
     * imageSize, and draws it with its top-left corner 10 dp up and to the left of the point. A
     * null point draws relative to (0, 0), and the bitmap is built again on every draw.
     */
    private void drawIcon(Canvas canvas, Point showViewPoint, int imageID,int imageSize) {
        int x = 0;
        int y = 0;
        if (showViewPoint != null) {
            x = showViewPoint.x;
            y = showViewPoint.y;
        }
        Bitmap bitImage = Bitmap.createScaledBitmap(ImageUtils.convertToBitmapFromDrawable(getResources().getDrawable(imageID)),
                getResources().getDimensionPixelOffset(imageSize), getResources().getDimensionPixelOffset(imageSize), false);
        canvas.drawBitmap(bitImage, x - Tools.fromDpToPx(10), y - Tools.fromDpToPx(10), bitmapPaint);
    }

    /**
     * Text is centred on x because both text paints use Align.CENTER, and its baseline sits 7 dp
     * below the point. The first style is upper-cased, while the second is shifted 7 dp to the
     * left.
     */
    private void drawText(Canvas canvas, Point showViewPoint, int textID,boolean isFirstText) {
        int x = 0;
        int y = 0;
        if (showViewPoint != null) {
            x = showViewPoint.x;
            y = showViewPoint.y;
        }
        if(isFirstText)
            canvas.drawText(getResources().getString(textID).toUpperCase(), x, y + Tools.fromDpToPx(7), firstTextPaint);
        else
            canvas.drawText(getResources().getString(textID), x - Tools.fromDpToPx(7), y + Tools.fromDpToPx(7), secondTextPaint);
    }

    /**
     * Step one puts an icon at the first target and a label at the second; step two puts icons at
     * the third and fourth and a label at the fifth. Other steps draw only the background.
     */
    private void drawViewsByStepType(int step, Canvas canvas) {
        switch (step) {
        case STEPONE:
            drawIcon(canvas, showFirstViewPoints, R.drawable.ic_tab_activity, R.dimen.activity_image_width);
            drawText(canvas, showSecondViewPoints, R.string.activity, true);
            break;
        case STEPTWO:
            drawIcon(canvas, showThirdViewPoints, R.drawable.ic_menu_day_light, R.dimen.toolbar_image_width);
            drawIcon(canvas, showFourthViewPoints, R.drawable.ic_menu_bar_graph, R.dimen.toolbar_image_width);
            drawText(canvas, showFifthViewPoints, R.string.today ,false);
            break;
        default:
            break;
        }
    }

    private void initPaints() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Paints the scaled icons in drawIcon.
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Text Paint
        firstTextPaint = new Paint();
        firstTextPaint.setTextAlign(Paint.Align.CENTER);
        firstTextPaint.setColor(getResources().getColor(R.color.misfitx_progress_main_text_color));
        firstTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.misfitx_text_size_2));
        firstTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        
        secondTextPaint = new Paint();
        secondTextPaint.setTextAlign(Paint.Align.CENTER);
        secondTextPaint.setColor(getResources().getColor(R.color.misfitx_progress_main_text_color));
        secondTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.profile_hightlight_textsize_9));
        secondTextPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * new Handler() binds to the calling thread's Looper. The five runnables share one delay and
     * run in posting order, so the overlay is attached before the other four listeners are
     * registered.
     */
    private void postAllViewMeasureListerner(final Activity activity) {
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
                // Attaching to the decor view requests a layout pass, which calls onSizeChanged
                // and then the registered global-layout listeners.
                parent.addView(TutorialView.this);
                TutorialView.this.setVisibility(VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                startAnimation(animation);
                // The first listener is registered only after the overlay is attached, so its
                // first callback comes from a layout pass that happens after the overlay is in the
                // window.
                targetView.getViewTreeObserver().addOnGlobalLayoutListener(onFirstViewGlobalLayoutListener);

            }
        }, getDelay());

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                secondTargetView.getViewTreeObserver().addOnGlobalLayoutListener(onSecondGlobalLayoutListener);
            }
        }, getDelay());

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                thirdTargetView.getViewTreeObserver().addOnGlobalLayoutListener(onThirdViewGlobalLayoutListener);
            }
        }, getDelay());

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fourthTargetView.getViewTreeObserver().addOnGlobalLayoutListener(onFourthViewGlobalLayoutListener);
            }
        }, getDelay());

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fifthTargetView.getViewTreeObserver().addOnGlobalLayoutListener(onFifthViewGlobalLayoutListener);
            }
        }, getDelay());
    }
    /**
     * Defaults to full-width, wrap-content params; each step below may replace them, and they are
     * applied to the container at the end. Reading the points requires the listeners to have
     * filled them in.
     */
    private void setTipContainerParamsByStep(RelativeLayout rv, int step) {
        LayoutParams tipsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        switch (step) {
        case STEPONE:
            // Example for step one: first centre (540, 300), first view 60×60, second view height
            // 20, and a 20 dp offset that converts to 40 px. The top margin is 300 − 120 − 40 + 40
            // = 180 and the left margin is 540 − 4·60 = 300.
            if (screenHeight / 2 > showFirstViewPoints.y || screenHeight > showSecondViewPoints.y) {
                float offset = Tools.fromDpToPx(20);
                tipsLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                tipsLp.topMargin = (int) (showFirstViewPoints.y - 2 * stepWidthAndHeightKeymap.get("first_view_height") - 2
                        * stepWidthAndHeightKeymap.get("second_view_height") + offset);
                tipsLp.leftMargin = showFirstViewPoints.x - 4 * stepWidthAndHeightKeymap.get("first_view_width");
            }
            break;
        case STEPTWO:
            if (screenHeight / 2 > showThirdViewPoints.y || screenHeight > showFourthViewPoints.y) {
                tipsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Places the tips 100 px below the third target's centre; for example, a centre at
                // y = 80 gives a top margin of 180.
                tipsLp.topMargin = 100 + showThirdViewPoints.y;
                tipsLp.width = screenWidth;
            }
            break;
        case STEPTHREE:
            tipsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Step three ignores the targets and uses a fixed top margin from resources.
            tipsLp.topMargin = getResources().getDimensionPixelOffset(R.dimen.tutorial_top_margin);
            tipsLp.width = screenWidth;
            break;
        default:
            break;

        }
        rv.setLayoutParams(tipsLp);
    }
 
    private void addStepOneOfTextView(RelativeLayout container) {
        TextView activityTextView = new TextView(getContext());
        activityTextView.setText(getTitle());
        // The bottom padding keeps the text inside the upper part of its background drawable.
        activityTextView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.evlaria_padding));
        initTextViewStyle(activityTextView,getResources().getDrawable(R.drawable.ic_onboarding_activity_tip));
        container.addView(activityTextView);
    }

    private void addStepTwoOfFirstTextView(RelativeLayout container) {
        LayoutParams intensityTextViewParams;
        TextView intensityTextView = new TextView(getContext());
        intensityTextView.setText(getTitle());
        intensityTextView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.unit_padding), 0, 0);
        initTextViewStyle(intensityTextView, getResources().getDrawable(R.drawable.ic_onboarding_day_change_tip));
        container.addView(intensityTextView);
        intensityTextViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The left margin is the third target's centre minus half its width, which is that
        // target's left edge; for example, x = 200 and width 80 give 160.
        intensityTextViewParams.setMargins(showThirdViewPoints.x - stepWidthAndHeightKeymap.get("third_view_width") / 2, 0, 0, 0);
        intensityTextView.setLayoutParams(intensityTextViewParams);
    }

    private void addStepTwoOfSecondTextView(RelativeLayout container) {
        LayoutParams socondTitleParams;
        TextView socondTitleTextView = new TextView(getContext());
        socondTitleTextView.setText(getSocondTitle());
        socondTitleTextView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.unit_padding), 0, 0);
        initTextViewStyle(socondTitleTextView,getResources().getDrawable(R.drawable.ic_onbarding_intensity_tip));
        container.addView(socondTitleTextView);
        socondTitleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        socondTitleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // With the view aligned to the parent's right, this right margin is screenWidth − fourth
        // centre x − half the third width; for example, 1080 − 900 − 40 = 140.
        socondTitleParams.setMargins(0, 0, screenWidth - showFourthViewPoints.x - stepWidthAndHeightKeymap.get("third_view_width") / 2, 0);
        socondTitleTextView.setLayoutParams(socondTitleParams);
    }

    private void addStepThreeOfTextView(RelativeLayout container) {
        LayoutParams syncTipsParams;
        TextView syncTipsTextView = new TextView(getContext());
        syncTipsTextView.setText(getTitle());
        syncTipsTextView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.padding), 0, 0);
        initTextViewStyle(syncTipsTextView, getResources().getDrawable(R.drawable.ic_onboarding_sync_tip));
        container.addView(syncTipsTextView);
        syncTipsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred horizontally, and uses the same right-margin formula as the second step-two tip.
        syncTipsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        syncTipsParams.setMargins(0, 0, screenWidth - showFourthViewPoints.x - stepWidthAndHeightKeymap.get("third_view_width") / 2, 0);
        syncTipsTextView.setLayoutParams(syncTipsParams);
        
    }

    private void initTextViewStyle(TextView tv, Drawable bg) {
        // A title colour of 0 counts as unset and falls back to white, so fully transparent black
        // cannot be chosen as a title colour.
        if (getTitle_color() != 0)
            tv.setTextColor(getTitle_color());
        else
            tv.setTextColor(getResources().getColor(android.R.color.white));
        tv.setTextSize(DEFAULTTEXTSIZE);
        tv.setGravity(Gravity.CENTER);
        // The drawable passed in becomes the tip's bubble background; View.setBackground needs API
        // level 16 or higher.
        tv.setBackground(bg);
    }

    private void drawTransParentBackgroud(Canvas canvas) {
        paint.setAlpha(128);
        // Covers the whole canvas with the dim colour resource before any icons or text are drawn.
        int backgroundColor = getResources().getColor(R.color.device_black_opacity_80);
        canvas.drawColor(backgroundColor);
    }

    private void naviToNextStep(int step) {
        // The step is stored first because the create methods and setTipContainerParamsByStep read
        // the step field.
        setStep(step);
        // Triggers onDraw so that the icons for the new step replace the old ones.
        this.invalidate();
        // Titles are set before the tips are built, because each TextView copies getTitle() or
        // getSocondTitle() when it is created.
        setTitles(step);
        creatTipsViewByStep(step);
    }

    private void setTitles(int step) {
        // Step one keeps whatever title the caller set; steps two and three load their text from
        // string resources.
        switch (step) {
        case STEPTWO:
            setTitle(getResources().getString(R.string.tutorial_left_icon_tips));
            setSocondTitle(getResources().getString(R.string.tutorial_right_icon_tips));
            break;
        case STEPTHREE:
            setTitle(getResources().getString(R.string.tutorial_sync_tips));
            break;
        default:
            break;
        }
    }
    
    private OnGlobalLayoutListener onSecondGlobalLayoutListener = new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Once its target has had a positive size, this listener returns at once on every
            // later pass.
            if (isSecondMeasured)
                return;
            if (secondTargetView.getHeight() > 0 && secondTargetView.getWidth() > 0)
                isSecondMeasured = true;
            int[] location = new int[2];
            secondTargetView.getLocationInWindow(location);
            int x = location[0] + secondTargetView.getWidth() / 2;
            int y = location[1] + secondTargetView.getHeight() / 2;
            Point point = new Point(x, y);
            showSecondViewPoints = point;
            stepWidthAndHeightKeymap.put("second_view_width", secondTargetView.getWidth());
            stepWidthAndHeightKeymap.put("second_view_height", secondTargetView.getHeight());
            updateViewStatus();
        }
    };

    /**
     * On each pass until its target has a size, this listener records the target's centre and
     * size. Example: location (100, 1700) and size 200×120 give the centre (200, 1760). A
     * zero-size pass still writes a point but leaves the flag false, so the listener runs again on
     * the next pass.
     */
    private OnGlobalLayoutListener onFirstViewGlobalLayoutListener = new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (isMeasured)
                return;
            if (targetView.getHeight() > 0 && targetView.getWidth() > 0)
                isMeasured = true;
            int[] location = new int[2];
            targetView.getLocationInWindow(location);
            int x = location[0] + targetView.getWidth() / 2;
            int y = location[1] + targetView.getHeight() / 2;
            stepWidthAndHeightKeymap.put("first_view_width", targetView.getWidth());
            stepWidthAndHeightKeymap.put("first_view_height", targetView.getHeight());
            Point point = new Point(x, y);
            showFirstViewPoints = point;
            updateViewStatus();
        }
    };

    /**
     * Works like the first listener; the third target's width is also used to place both step-two
     * tips and the step-three tip.
     */
    private OnGlobalLayoutListener onThirdViewGlobalLayoutListener = new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (isThirdMeasured)
                return;
            if (thirdTargetView.getHeight() > 0 && thirdTargetView.getWidth() > 0)
                isThirdMeasured = true;
            int[] location = new int[2];
            thirdTargetView.getLocationInWindow(location);
            int x = location[0] + thirdTargetView.getWidth() / 2;
            int y = location[1] + thirdTargetView.getHeight() / 2;
            Point point = new Point(x, y);
            showThirdViewPoints = point;
            stepWidthAndHeightKeymap.put("third_view_width", thirdTargetView.getWidth());
            stepWidthAndHeightKeymap.put("third_view_height", thirdTargetView.getHeight());
            updateViewStatus();

        }
    };

    /**
     * Works like the first listener; the fourth target's centre x sets the right margins of the
     * step-two and step-three tips.
     */
    private OnGlobalLayoutListener onFourthViewGlobalLayoutListener = new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (isFourthMeasured)
                return;
            if (fourthTargetView.getHeight() > 0 && fourthTargetView.getWidth() > 0)
                isFourthMeasured = true;
            int[] location = new int[2];
            fourthTargetView.getLocationInWindow(location);
            int x = location[0] + fourthTargetView.getWidth() / 2;
            int y = location[1] + fourthTargetView.getHeight() / 2;
            Point point = new Point(x, y);
            showFourthViewPoints = point;
            stepWidthAndHeightKeymap.put("fourth_view_width", fourthTargetView.getWidth());
            stepWidthAndHeightKeymap.put("fourth_view_height", fourthTargetView.getHeight());
            updateViewStatus();
        }
    };

    /**
     * Works like the first listener; its point positions the step-two label drawn in onDraw.
     */
    private OnGlobalLayoutListener onFifthViewGlobalLayoutListener = new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (isFifthMeasured)
                return;
            if (fifthTargetView.getHeight() > 0 && fifthTargetView.getWidth() > 0)
                isFifthMeasured = true;
            int[] location = new int[2];
            fifthTargetView.getLocationInWindow(location);
            int x = location[0] + fifthTargetView.getWidth() / 2;
            int y = location[1] + fifthTargetView.getHeight() / 2;
            Point point = new Point(x, y);
            showFifthViewPoints = point;
            stepWidthAndHeightKeymap.put("fifth_view_width", fifthTargetView.getWidth());
            stepWidthAndHeightKeymap.put("fifthview_height", fifthTargetView.getHeight());
            updateViewStatus();
        }
    };

    // Builds the tips once all five target views have reported their layout.
    private void updateViewStatus() {
        // Listeners call this on every pass until their view has a size, zero-size passes
        // included. The tips are built only on the call that marks the last of the five views as
        // measured; every listener returns early after that, so they are never rebuilt.
        if (isMeasured && isSecondMeasured && isThirdMeasured && isFourthMeasured && isFifthMeasured) {
            // Redraws so that onDraw uses the points just recorded; if the step is still 0,
            // creatTipsViewByStep adds nothing and the first tap builds the first tip.
            invalidate();
            creatTipsViewByStep(step);
        }
    }

    /**
     * Flags for the listeners; they start false, each is set once its target reports a positive
     * width and height, and updateViewStatus requires the first five.
     */
    private boolean isSecondMeasured, isMeasured, isThirdMeasured, isFourthMeasured, isFifthMeasured, isSixthMeasured;

    //Setter&Getter
    public String getButtonText() {
        // Both null and the empty string fall back to the default label.
        if (button_text == null || button_text.equals(""))
            return "Got it";
        return button_text;
    }

    public void setButtonText(String button_text) {
        this.button_text = button_text;
    }

    public int getTitle_color() {
        return title_color;
    }

    public void setTitle_color(int title_color) {
        this.title_color = title_color;
    }

    public int getDescription_color() {
        return description_color;
    }

    public void setDescription_color(int description_color) {
        this.description_color = description_color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public boolean isDisplayOneTime() {
        return displayOneTime;
    }

    public void setDisplayOneTime(boolean displayOneTime) {
        this.displayOneTime = displayOneTime;
    }

    public int getDisplayOneTimeID() {
        return displayOneTimeID;
    }

    public void setDisplayOneTimeID(int displayOneTimeID) {
        this.displayOneTimeID = displayOneTimeID;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getSocondTitle() {
        return socondTitle;
    }

    public void setSocondTitle(String socondTitle) {
        this.socondTitle = socondTitle;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public Drawable getTargetDrawable() {
        return targetDrawable;
    }

    public void setTargetDrawable(Drawable targetDrawable) {
        this.targetDrawable = targetDrawable;
    }

    public int getBackground_color() {
        return background_color;
    }

    public void setBackground_color(int background_color) {
        this.background_color = background_color;
    }

    public ShowTipsViewInterface getCallback() {
        return callback;
    }

    public void setCallback(ShowTipsViewInterface callback) {
        this.callback = callback;
    }

    public void setTarget(View view) {

        // Sets the first target, whose layout listener is registered by the runnable that also
        // attaches the overlay.
        this.targetView = view;
    }

    public void setTarget(View view, int positionX, int positionY, int targetTpye) {

        // Presets the first centre point; the first layout listener overwrites it once it runs
        // with a measured target.
        this.targetView = view;
        Point point = new Point(positionX, positionY);
        this.showFirstViewPoints = point;
    }

    public void setSecondTargetView(View view) {
        this.secondTargetView = view;
    }

    public void setThirdTargetView(View view) {
        this.thirdTargetView = view;

    }

    public void setFourthTargetView(View view) {
        this.fourthTargetView = view;
    }

    public void setFifthTargetView(View view) {
        this.fifthTargetView = view;
    }

    public void setSixthTargetView(View view) {
        this.sixthTargetView = view;
    }

    public void show(Activity activity) {
        // When one-time display is on and this id was already stored, the overlay is hidden,
        // detached from the window of its own context (cast to Activity), and nothing is
        // scheduled.
        if (isDisplayOneTime() && showTipsStore.hasShown(getDisplayOneTimeID())) {
            setVisibility(GONE);
            ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(TutorialView.this);
            return;
        }
        if (isDisplayOneTime())
            showTipsStore.storeShownId(getDisplayOneTimeID());
        step = getStep();
        // Everything after this point happens asynchronously after the delay; show() returns
        // before the overlay is attached.
        postAllViewMeasureListerner(activity);
    }
}
