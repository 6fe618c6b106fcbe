/*
 * Draws two daily series, activity points and sleep minutes, on one line chart, with the selected
 * series filled and the other faded behind it. setGraphData stores the raw arrays and goals,
 * rescales the second series into the first one's units with adjustValues, and sizes the Y range
 * with buildGraphFactors. updateLineChart then rebuilds both line sets from these shared fields.
 * selectedLineIndex drives colors, empty text, goal label and tooltip format, and
 * setSelectedLineIndex redraws with it once data exists. Tapping a dot of the selected line opens
 * a tooltip that holds raw values, and any later tap dismisses it.
 */
package com.obladex.prometheus.widgets;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.db.chart.view.XController;
import com.db.chart.view.YController;
import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

@SuppressLint("InflateParams")
public class EvlariaXLineChartView extends RelativeLayout {

    private static final String TAG = "EvlariaXLineChartView";

    private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
    private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();

    private Paint mLineGridPaint;
    private Paint mGoalLinePaint;
    private Paint mGoalPointPaint;
    private Paint mGoalPicPaint;
    private TextView mLineTooltip;
    private LineChartView lineChartView;

    /**
     * 0 selects the activity series ("pts" units, activity colors and text); any other value
     * selects the sleep series.
     */
    private int selectedLineIndex = 0;

    /**
     * Indexes 0 and 1 hold the full color of each series, and 2 and 3 hold the faded color used
     * when that series is not selected.
     */
    private int[] lineColorReses;
    /**
     * Seven gradient stops for the fill under the selected line, refilled by setupVariables
     * whenever the selection changes.
     */
    private int[] gradientColors = new int[7];
    private int[] lineBackGradientColors = new int[7];
    private String[] lineLabels;
    private int graphMaxValue;
    /**
     * Unscaled series as passed in; tooltips read from here so they show real points and minutes.
     */
    private List<float[]> initLineValues;
    /**
     * Series in shared chart units: index 0 as given, index 1 multiplied by transferScale.
     */
    private List<float[]> lineValues;
    private double[] goals;
    /**
     * Goal of the first series, truncated; the threshold line sits here because both plotted
     * series are in the first series' units.
     */
    private int goalValue;
    /**
     * Number printed on the goal line: the activity goal, or the sleep goal in minutes divided by
     * 60 with integer division, e.g. 450 gives 7.
     */
    private int goalDisplayed;
    // for detemining displayed order
    private float activityScale;
    private float sleepScale;
    /**
     * Ratio of the two goals last used to convert one series into the other's units.
     */
    private double transferScale;

    private String emptyText;

    public EvlariaXLineChartView(Context context) {
        super(context);
        init(context, null);
    }

    public EvlariaXLineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Keeps the first array and multiplies every entry of the second by goals[0] / goals[1], so
     * each goal lands at the same height. With goals {1000, 480}, a sleep value of 240 becomes
     * 500. Both lists need at least two entries, and a zero second goal gives an infinite or NaN
     * factor.
     */
    private List<float[]> adjustValues(List<float[]> initValues, double[] goals) {
        List<float[]> returnValues = new ArrayList<>(initValues.size());
        // the first part lineChartView receive the activity values
        returnValues.add(initValues.get(0));
        float[] valuesToAdd;
        valuesToAdd = new float[initValues.get(1).length];
        transferScale = goals[0] / goals[1];
        for (int i = 0; i < initValues.get(1).length; i++) {
            valuesToAdd[i] = (float) (initValues.get(1)[i] * transferScale);
        }
        returnValues.add(valuesToAdd);
        return returnValues;
    }

    private void buildGraphFactors() {
        // The floor of the axis is a third above the first goal plus one, e.g. 1 + (int)(4000 /
        // 3.0) = 1334 for a goal of 1000, so the goal line stays below the top.
        graphMaxValue = 1 + (int) (4 * goals[0] / 3);
        for (float[] aList : lineValues) {
            // Boxing each array lets Collections.max find its peak; an empty array throws
            // NoSuchElementException.
            List<Float> list = Arrays.asList(ArrayUtils.toObject(aList));
            graphMaxValue = Math.max(graphMaxValue, Collections.max(list).intValue());
        }
        Log.i(TAG, "graphMaxValue : " + graphMaxValue + "goals[0] " + goals[0] + "goals[1]" + goals[1]);
        Log.i(TAG, "lineValues size is : " + lineValues.size());
    }

    private void displayActivityTipByPosition(int position, Rect r) {
        // The first and last entries get edge-aligned tooltip backgrounds so the bubble's pointer
        // still lines up with a dot near the chart border.
        if (position == 0) {
            mLineTooltip.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_week_tip_left));
        } else if (position == lineLabels.length - 1) {
            mLineTooltip.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_week_tip_right));
        } else {
            mLineTooltip.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_week_tip));
        }
    }

    private void displaySleepTipByPosition(int position, Rect r) {
        if (position == 0) {
            mLineTooltip.setBackgroundDrawable(getResources().getDrawable(R.drawable.sleep_week_tip_left));
        } else if (position == lineLabels.length - 1) {
            mLineTooltip.setBackgroundDrawable(getResources().getDrawable(R.drawable.sleep_week_tip_right));
        } else {
            mLineTooltip.setBackgroundDrawable(getResources().getDrawable(R.drawable.sleep_week_tip));
        }
    }

    private LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private String getUnitText() {
        if (selectedLineIndex == 0) {
            return "pts";
        } else {
            return "hrs";
        }
    }

    /**
     * Attaches the inflated layout to this view, wires tap handling on the inner chart, and
     * prepares paints and colors for the default selection 0 before any data arrives.
     */
    private void init(Context context, Object o) {
        getLayoutInflater().inflate(R.layout.misfitx_line_chart_view, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        lineChartView = (LineChartView) findViewById(R.id.misfitx_linechart);
        lineChartView.setOnEntryClickListener(lineEntryListener);
        lineChartView.setOnClickListener(lineClickListener);

        setupGridPaint();
        setupGoalLevelLinePaint();
        setupGoalTextPaint();
        setupGoalIconPaint();

        setupVariables();

        setUpEmptyText();
    }

    /**
     * Works out which series stays in its own units: each series gets goal divided by its peak,
     * and the one with the larger ratio is kept raw while the other is multiplied by the matching
     * goal ratio. With goals {1000, 480}, peaks 500 and 480 give ratios 2 and 1, so activity stays
     * raw and sleep is multiplied by about 2.08.
     */
    private List<float[]> refindValues(List<float[]> initValues, double[] goals) {
        Log.d(TAG, "goal1 " + goals[0] + " goal2 " + goals[1]);
        List<float[]> returnValues = new ArrayList<>(initValues.size());
        // 1. set the sequence
        float max = Collections.max(Arrays.asList(ArrayUtils.toObject(initValues.get(0))));
        // A peak of zero or less gives a ratio of 0 instead of dividing by it, so that series is
        // never the one kept raw when the other has a positive ratio.
        if (max <= 0) {
            activityScale = 0f;
        } else {
            activityScale = (float) goals[0] / max;
        }
        Log.d(TAG, "max activity line value " + max);
        float sleepMax = Collections.max(Arrays.asList(ArrayUtils.toObject(initValues.get(1))));
        if (sleepMax <= 0) {
            sleepScale = 0f;
        } else {
            sleepScale = (float) goals[1] / sleepMax;
        }
        // multiply the other line by transferScale
        float[] valuesToAdd;
        if (activityScale >= sleepScale) {
            // the first part lineChartView receive the activity values
            returnValues.add(initValues.get(0));
            valuesToAdd = new float[initValues.get(1).length];
            transferScale = goals[0] / goals[1];
            for (int i = 0; i < initValues.get(1).length; i++) {
                valuesToAdd[i] = (float) (initValues.get(1)[i] * transferScale);
            }
            returnValues.add(valuesToAdd);
        } else {
            transferScale = goals[1] / goals[0];
            valuesToAdd = new float[initValues.get(0).length];
            for (int i = 0; i < initValues.get(0).length; i++) {
                valuesToAdd[i] = (float) (initValues.get(0)[i] * transferScale);
            }
            returnValues.add(valuesToAdd);
            returnValues.add(initValues.get(1));
        }
        return returnValues;
    }

    private final OnEntryClickListener lineEntryListener = new OnEntryClickListener() {

        @Override
        public void onClick(int setIndex, int entryIndex, Rect rect) {
            // Set index 1 is the selected line, because updateLineChart adds the faded line first.
            // While a tooltip is open, any entry tap only closes it.
            if (mLineTooltip == null && setIndex == 1) {
                showLineTooltip(entryIndex, rect);
            } else if (mLineTooltip != null) {
                dismissLineTooltip();
                return;
            }
        }
    };

    private void setUpEmptyText() {
        if (selectedLineIndex == 0) {
            emptyText = getResources().getString(R.string.empty_activity_text);
        } else {
            emptyText = getResources().getString(R.string.empty_sleep_text);
        }
    }

    private void setupGoalIconPaint() {
        mGoalPicPaint = new Paint();
        mGoalPicPaint.setAntiAlias(true);
    }


    private void setupGoalLevelLinePaint() {
        mGoalLinePaint = new Paint();
        mGoalLinePaint.setColor(Color.WHITE);
        // Dashes of 10 px drawn and 20 px skipped, starting at phase 0, for the goal level line.
        mGoalLinePaint.setPathEffect(new DashPathEffect(new float[] {10f, 20f}, 0));
        mGoalLinePaint.setStyle(Paint.Style.STROKE);
        mGoalLinePaint.setAntiAlias(true);
        mGoalLinePaint.setStrokeWidth(Tools.fromDpToPx(0.75f));
    }

    private void setupGoalTextPaint() {
        mGoalPointPaint = new Paint();
        mGoalPointPaint.setColor(Color.WHITE);
        int textSize = getResources().getDimensionPixelSize(R.dimen.goal_text_size);
        mGoalPointPaint.setTextSize(textSize);
        mGoalPointPaint.setAntiAlias(true);
    }

    private void setupGridPaint() {
        mLineGridPaint = new Paint();
        mLineGridPaint.setColor(getResources().getColor(R.color.gradient_color_white2));
        mLineGridPaint.setStyle(Paint.Style.FILL);
        mLineGridPaint.setAntiAlias(true);
    }

    private void setupVariables() {
        if (selectedLineIndex == 0) {
            gradientColors[0] = getResources().getColor(R.color.gradient_color1);
            gradientColors[1] = getResources().getColor(R.color.gradient_color2);
            gradientColors[2] = getResources().getColor(R.color.gradient_color3);
            gradientColors[3] = getResources().getColor(R.color.gradient_color4);
            gradientColors[4] = getResources().getColor(R.color.gradient_color5);
            gradientColors[5] = getResources().getColor(R.color.gradient_color6);
            gradientColors[6] = getResources().getColor(R.color.gradient_color7);
        } else {
            gradientColors[0] = getResources().getColor(R.color.gradient_color_purple1);
            gradientColors[1] = getResources().getColor(R.color.gradient_color_purple2);
            gradientColors[2] = getResources().getColor(R.color.gradient_color_purple3);
            gradientColors[3] = getResources().getColor(R.color.gradient_color_purple4);
            gradientColors[4] = getResources().getColor(R.color.gradient_color_purple5);
            gradientColors[5] = getResources().getColor(R.color.gradient_color_purple6);
            gradientColors[6] = getResources().getColor(R.color.gradient_color_purple7);
        }
    }

    private final OnClickListener lineClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLineTooltip != null) {
                dismissLineTooltip();
            }
        }
    };

    private void showLineTooltip(int index, Rect clickedRect) {
        // Inflated without a parent; lineChartView.showTooltip attaches it to the chart.
        mLineTooltip = (TextView) getLayoutInflater().inflate(R.layout.circular_tooltip, null);
        if (selectedLineIndex == 0) {
            mLineTooltip.setText(Integer.toString((int) (initLineValues.get(0)[index])) + "pts");
            displayActivityTipByPosition(index, clickedRect);
        } else {
            // Sleep values are minutes, truncated to a whole number before being formatted as
            // hours and minutes.
            long totalTime = (long) initLineValues.get(1)[index];
            mLineTooltip.setText(DateUtil.convertMinutesToHoursAndMinutes(totalTime));
            displaySleepTipByPosition(index, clickedRect);
        }

        // A 60 x 40 dp box centered on the tapped dot, then lifted 23 dp so the bubble sits above
        // the point.
        LayoutParams tooltipParams = new LayoutParams((int) (Tools.fromDpToPx(56 + 4)), (int) (Tools.fromDpToPx(36 + 4)));
        tooltipParams.leftMargin = clickedRect.centerX() - (tooltipParams.width / 2);
        tooltipParams.topMargin = clickedRect.centerY() - (tooltipParams.height / 2) - (int) Tools.fromDpToPx(23);
        mLineTooltip.setLayoutParams(tooltipParams);

        // Starting at zero alpha makes the 150 ms decelerating animation fade the tooltip in.
        mLineTooltip.setAlpha(0f);
        mLineTooltip.animate().setDuration(150).alpha(1).setInterpolator(enterInterpolator);

        lineChartView.showTooltip(mLineTooltip);
    }

    private void updateLineChart() {
        Log.d(TAG, "updateLineChart");
        // Clears earlier sets so the two lines below are the only data; with no values, only the
        // axes and goal line are set up.
        lineChartView.reset();

        if (lineValues != null) {
            // Picks the index of the series that is not selected: 0 gives 1 and 1 gives 0.
            int lineSetIndex = (1 + selectedLineIndex) % 2;
            LineSet otherLineSet = new LineSet();
            otherLineSet.addPoints(lineLabels, lineValues.get(lineSetIndex));
            // Offset 2 selects that series' faded color in lineColorReses.
            int color = getResources().getColor(lineColorReses[2 + lineSetIndex]);
            otherLineSet.setDots(true)
                    .setDotsColor(color)
                    .setDotsRadius(Tools.fromDpToPx(4f))
                    .setDotsStrokeColor(color)
                    .setLineColor(color)
                    .setLineThickness(Tools.fromDpToPx(2f))
                    .setIsAlpha(true);
            lineChartView.addData(otherLineSet);

            LineSet lineSet = new LineSet();
            // Added second, so this line gets set index 1, the only set whose taps open a tooltip.
            lineSet.addPoints(lineLabels, lineValues.get(selectedLineIndex));
            color = getResources().getColor(lineColorReses[selectedLineIndex]);
            lineSet.setDots(true)
                    .setDotsColor(color)
                    .setDotsStrokeColor(color)
                    .setLineColor(color)
                    .setLineThickness(Tools.fromDpToPx(2f))
                    .setIsAlpha(false);
            lineSet.setFill(true)
                   .setDotsRadius(Tools.fromDpToPx(5f))
                   .setGradientFill(gradientColors)
                   .setEmptyText(emptyText);
            lineChartView.addData(lineSet);
        }

        // Border values 0 and graphMaxValue with a step equal to graphMaxValue give one band, and
        // Y labels are hidden, so only the goal threshold marks a level.
        lineChartView.setBorderSpacing(Tools.fromDpToPx(5))
                .setHorizontalGrid(mLineGridPaint)
                .setVerticalGrid(mLineGridPaint)
                .setXAxis(false)
                .setXLabels(XController.LabelPosition.OUTSIDE)
                .setYAxis(false)
                .setYLabels(YController.LabelPosition.NONE)
                .setAxisBorderValues(0, graphMaxValue, graphMaxValue)
                .setThresholdLine(goalValue, goalDisplayed, mGoalLinePaint, mGoalPointPaint, mGoalPicPaint, getUnitText());
        lineChartView.show();
    }

    /**
     * The tooltip shrinks and fades over 100 ms and is removed only when the animation ends. Until
     * then mLineTooltip stays set, so a tap in that window calls this again instead of opening a
     * new tooltip.
     */
    public void dismissLineTooltip() {
        if (mLineTooltip != null) {
            mLineTooltip.animate()
                    .setDuration(100)
                    .scaleX(0).scaleY(0)
                    .alpha(0)
                    .setInterpolator(exitInterpolator)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            lineChartView.removeView(mLineTooltip);
                            mLineTooltip = null;
                        }
                    });

        }
    }

    public void resetLineChartView() {
        lineChartView.reset();
    }

    /**
     * Needs at least two value arrays and two goals; goals[0] belongs to the first series and
     * goals[1] to the second. Goals and raw values must be stored before adjustValues and
     * buildGraphFactors, which read them, and updateLineChart runs before the gradient and empty
     * text are refreshed for the new selection.
     */
    public void setGraphData(String[] lineLabels, int[] lineColorReses, List<float[]> initLineValues, double[] goals, int selectedLineIndex) {
        Log.d(TAG, "set graph data");
        this.selectedLineIndex = selectedLineIndex;
        this.lineLabels = lineLabels;
        this.lineColorReses = lineColorReses;

        goalValue = (int) goals[0];
        goalDisplayed = selectedLineIndex == 0 ? goalValue : (int) goals[1] / 60;
        this.goals = goals;
        this.initLineValues = initLineValues;
        lineValues = adjustValues(initLineValues, goals);
        buildGraphFactors();

        updateLineChart();
        setupVariables();
        setUpEmptyText();
    }

    public void setSelectedLineIndex(int selectedLineIndex) {
        this.selectedLineIndex = selectedLineIndex;
        // Without goals there is no data yet, so goalDisplayed keeps its old value.
        if (goals != null) {
            goalDisplayed = selectedLineIndex == 0 ? goalValue : (int) goals[1] / 60;
        }
        // Replaces whatever colors setGraphData received with a fixed full and faded pair for each
        // series, in the order updateLineChart indexes them.
        lineColorReses = new int[]{R.color.graph_pot_red, R.color.graph_pot_purple, R.color.graph_pot_red_half, R.color.graph_pot_purple_half};
        // Redraws only once values exist, refreshing colors and empty text first so the chart uses
        // the new selection.
        if (CollectionUtils.isNotEmpty(lineValues)) {
            setupVariables();
            setUpEmptyText();
            updateLineChart();
        }
    }
}
