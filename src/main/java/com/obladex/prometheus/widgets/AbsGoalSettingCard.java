/*
 * A RelativeLayout card that holds a range seek bar, a content text view and a title text view,
 * and has empty hook methods for setup, events, seek bar range, title and goal. Its three
 * constructors only pass their arguments to RelativeLayout and call none of these hooks, so
 * nothing is inflated here.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AbsGoalSettingCard extends RelativeLayout{
    public static final String TAG = "GoalSettingCard";
    /**
     * Never assigned in this class, so it stays null until a subclass sets it.
     */
    protected RangeSeekBar<Integer> seekBar;
    protected TextView settingContentTv;
    protected TextView titleTv;
    
    public AbsGoalSettingCard(Context context) {
        super(context);
    }

    public AbsGoalSettingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsGoalSettingCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void init(Context context, Object delegate) {

    }
    protected void setupViews(View view) {
        
    }

    protected void setupEvents() {

    }
    
    public void initializeSeekbar(int minCandidateValue, int maxCandidateValue,
    		int selectedMinValue, int selectedMaxValue, int seekStep, int unitStep,
    		Bitmap thumbImage, Bitmap trackImage, boolean rawValues){
    	
    }
	
	public void initialTitle(int gravity, String unit){
		
	}
	
	protected void initialGoal(int goal){
	
	}
}
