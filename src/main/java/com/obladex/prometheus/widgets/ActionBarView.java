/*
 * A custom action bar built from XML: onFinishInflate looks up the back, left image, left text,
 * title and right image views plus two spinners, fills the spinners from string-array resources,
 * and routes clicks and selections to a ShineActionBar delegate. Clicks map view ids to integer
 * reasons passed to onClickOnActionBarItem; spinner selections pass the position, the item text
 * and the id of the selected view's parent. The right image toggles between bar and circle graph
 * icons, tracked by currentGraphType. The setters adjust individual views and need inflation to
 * have finished, because the fields are null until then.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class ActionBarView extends FrameLayout implements View.OnClickListener {
    private ImageView back;
    private ImageView leftImg;
    private TextView leftText;
    private TextView titleView;
    private ImageView rightImg;
    /**
     * Flips between 1 and 0 on each right-image click: switching to 0 shows the bar-graph icon and
     * switching to 1 shows the circle-graph icon.
     */
    private int currentGraphType;

    private ShineSpinner chooseDayWeekMonthSpinner;
    private ShineSpinner chooseTodayYesterdaySpinner;

    private ShineActionBar.ShineActionBarDelegate delegate;

    /**
     * Shared by both spinners. Selections with no delegate, no item view or no parent are dropped;
     * otherwise reason is the id of the item view's parent.
     */
    private AdapterView.OnItemSelectedListener onClickOnSpinnerItemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(delegate != null && view != null && view.getParent() != null) {
                int reason = ((View)view.getParent()).getId();
                String content = null;
                // content stays null when the item view is not a TextView.
                if(view instanceof TextView) {
                    content = ((TextView) view).getText().toString();
                }
                delegate.onSelectSpinnerItem(position, content, reason);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public ActionBarView(Context context) {
        super(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null delegate is ignored, so an existing delegate cannot be cleared through this method.
     */
    public void setDelegate(ShineActionBar.ShineActionBarDelegate delegate) {
        if(delegate == null) {
            return ;
        }
        if(delegate instanceof ShineActionBar.ShineActionBarDelegate) {
            this.delegate = delegate;
        }
    }

    /**
     * Runs once the XML children exist; every lookup depends on the inflating layout containing
     * these ids, and a bar created only from code leaves the fields null.
     */
    @Override
    protected void onFinishInflate() {
        back = (ImageView) findViewById(R.id.misfitx_ab_back);
        back.setOnClickListener(this);
        leftImg = (ImageView) findViewById(R.id.misfitx_ab_left_img);
        leftImg.setOnClickListener(this);
        leftText = (TextView) findViewById(R.id.misfitx_ab_left_text);
        leftText.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.misfitx_ab_title);
        rightImg = (ImageView) findViewById(R.id.misfitx_ab_right_img);
        rightImg.setOnClickListener(this);
        currentGraphType = 1; // default is donut
        chooseDayWeekMonthSpinner = (ShineSpinner) findViewById(R.id.action_choose_day_week_month_spinner);
        chooseTodayYesterdaySpinner = (ShineSpinner) findViewById(R.id.action_choose_today_yesterday_spinner);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                getContext(), R.array.action_bar_choose_day_week_month, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chooseDayWeekMonthSpinner.setAdapter(spinnerAdapter);

        spinnerAdapter = ArrayAdapter.createFromResource(
                getContext(), R.array.action_bar_choose_today_yesterday, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chooseTodayYesterdaySpinner.setAdapter(spinnerAdapter);

        // Spinners fire onItemSelected for their initial selection once they are laid out, so the
        // delegate can receive position 0 without user input.
        chooseDayWeekMonthSpinner.setOnItemSelectedListener(onClickOnSpinnerItemListener);
        chooseTodayYesterdaySpinner.setOnItemSelectedListener(onClickOnSpinnerItemListener);
        super.onFinishInflate();
    }


    @Override
    public void onClick(View v) {
        // -1 marks an id with no case and suppresses the callback. Example: a right-image click
        // flips the icon and sends reason 2, while clicks on back, the left image and the left
        // text match no case and send nothing.
        int reason = -1;
        switch (v.getId()) {
            case R.id.misfitx_ab_right_img:
                // The icon flips even when no delegate is set.
                changeRightImage();
                reason = 2;
                break;
            case R.id.action_choose_day_week_month_spinner:
                reason = 1;
                break;
            case R.id.action_choose_today_yesterday_spinner:
                reason = 4;
                break;
        }
        if(reason != -1 && delegate != null) {
            delegate.onClickOnActionBarItem(reason);
        }
    }

    private void changeRightImage() {
        if(currentGraphType == 1){
            rightImg.setImageResource(R.drawable.ic_menu_bar_graph);
            currentGraphType = 0;
        } else {
            rightImg.setImageResource(R.drawable.ic_menu_circle_graph);
            currentGraphType = 1;
        }
    }

    /**
     * Index 0 shows the day/week/month spinner, 1 shows the today/yesterday spinner, and any other
     * value hides both.
     */
    public void refreshViewForTabIndex(int index) {
        if(index == 0) {
            chooseDayWeekMonthSpinner.setVisibility(View.VISIBLE);
            chooseTodayYesterdaySpinner.setVisibility(View.GONE);
        } else if(index == 1) {
            chooseDayWeekMonthSpinner.setVisibility(View.GONE);
            chooseTodayYesterdaySpinner.setVisibility(View.VISIBLE);
        } else {
            chooseDayWeekMonthSpinner.setVisibility(View.GONE);
            chooseTodayYesterdaySpinner.setVisibility(View.GONE);
        }
    }

    public void setBackButtonVisible(int visibility) {
        back.setVisibility(visibility);
    }

    public void setLeftImgButtonIcon(int resId) {
        leftImg.setImageResource(resId);
    }

    public void setLeftImgVisibility(int visibility) {
        leftImg.setVisibility(visibility);
    }

    /**
     * A null title is ignored and the previous text stays.
     */
    public void setLeftTextButtonTitle(String title) {
        if (title != null) {
            leftText.setText(title);
        }
    }

    public void setLeftTextButtonVisibility(int visibility) {
        leftText.setVisibility(visibility);
    }

    public void setLeftTextButtonEnabled(boolean enabled) {
        leftText.setEnabled(enabled);
    }

    public void setRightImgButtonIcon(int resId) {
        rightImg.setImageResource(resId);
    }

    public void setRightImgButtonVisibility(int visibility) {
        rightImg.setVisibility(visibility);
    }

    public void setTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }

    /**
     * Null hides the title instead of clearing it; invalidate and requestLayout let the bar redraw
     * and re-measure after the text or visibility changes.
     */
    public void setTitle(String title) {
        if (title == null) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
        invalidate();
        requestLayout();
    }
}
