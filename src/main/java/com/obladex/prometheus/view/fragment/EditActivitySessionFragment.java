/*
 * Supplies the activity-specific part of the session editor: on top of the shared start and end
 * time form, it adds a row of activity type choices and an intensity seeker. The chosen type and
 * intensity live in fields that the presenter reads back through getActivityType and getIntensity.
 * Both fields start from the session passed in, and each user change updates its field and then
 * calls notifySessionChanged. The presenter pushes values back through displaySessionTypes and
 * displayIntensity. onCreate must run before onCreateView, because the type items it builds are
 * handed to the selector there.
 */
package com.obladex.prometheus.view.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ActivityTypeOptions;
import com.obladex.prometheus.enums.IntensityLevelOptions;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.presenter.EditActivitySessionPresenter;
import com.obladex.prometheus.presenter.EditSessionPresenter;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.view.EditActivitySessionView;
import com.obladex.prometheus.view.widget.HorizontalSingleActivator;
import com.obladex.prometheus.view.widget.HorizontalValueSeeker;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared with EditActivitySessionView as its view type so the presenter built in
 * createEditSessionPresenter can call the activity-specific getters and display methods on this
 * fragment.
 */
public class EditActivitySessionFragment extends EditSessionFragment<ActivitySession, EditActivitySessionView> implements
        EditActivitySessionView{

    // intensity levels, indexed by seeker position
    private static final int[] INTENSITY_TABLE = {
            IntensityLevelOptions.MILD,
            IntensityLevelOptions.MODERATE,
            IntensityLevelOptions.ACTIVE
    };

    /**
     * Built once in onCreate; its order is the order shown in the selector, and positions in it
     * are what getIndexOfActivityType returns.
     */
    private List<ActivityTypeItem> mActivityTypeItems;
    private HorizontalSingleActivator mActivityTypeSelector;
    private HorizontalValueSeeker mIntensitySeeker;
    /**
     * These hold the current activity type and intensity level constants, seeded from the session
     * in onCreate and overwritten by the listeners; the presenter reads these values, not the
     * session itself.
     */
    private int mSelectedActivityType;
    private int mSelectedIntensity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already read mCurrentSession from the arguments and created the
        // presenter, so the session can be read here; the items must exist before onCreateView
        // passes them to the selector.
        mActivityTypeItems = generateActivityTypeItems();
        // init selected activity type and intensity
        mSelectedActivityType = mCurrentSession.getActivityType();
        mSelectedIntensity = mCurrentSession.getIntensityLevel();

        UserEventManager.sharedInstance().logEvent("m_evlaria_tag_activity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout must be inflated first because it sets mCustomContainer, which the
        // activity controls are inflated into.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // add custom container
        View custom = LayoutInflater.from(getActivity()).inflate(R.layout.edit_activity_session_custom, mCustomContainer);
        // inflate with a non-null root attaches the custom layout to mCustomContainer and returns
        // that container, so the lookups below search inside it.
        mActivityTypeSelector = (HorizontalSingleActivator) custom.findViewById(R.id.activity_type_selector);
        mActivityTypeSelector.setActivatableItems(mActivityTypeItems);
        mActivityTypeSelector.setOnItemActivatedListener(mOnActivityTypeSelectedListener);
        mIntensitySeeker = (HorizontalValueSeeker) custom.findViewById(R.id.intensity_seeker);
        // Seeker positions are indexes into INTENSITY_TABLE: with three levels the maximum is 2,
        // and position 1 maps to MODERATE.
        mIntensitySeeker.setMaxValue(INTENSITY_TABLE.length - 1);
        mIntensitySeeker.setOnValueChangedListener(mOnIntensityChangedListener);
        // Applied once here so the seeker matches the type loaded from the session before any user
        // selection; it needs mIntensitySeeker assigned above.
        updateIntensitySeekerVisibility();

        return view;
    }

    @Override
    protected EditSessionPresenter<ActivitySession, EditActivitySessionView> createEditSessionPresenter() {
        // Receives the neighbouring items' boundary times and the session, which the base onCreate
        // reads from the arguments before calling this method.
        return new EditActivitySessionPresenter(mEndTimeOfPreviousItemInSeconds,
                mStartTimeOfNextItemInSeconds, mCurrentSession, this);
    }

    @Override
    protected Drawable getEndIcon() {
        return getResources().getDrawable(R.drawable.edit_session_activity_end);
    }

    @Override
    protected String getEndTitle() {
        return getString(R.string.edit_activity_session_end_title);
    }

    @Override
    protected Drawable getStartIcon() {
        return getResources().getDrawable(R.drawable.edit_session_activity_start);
    }

    @Override
    protected String getStartTitle() {
        return getString(R.string.edit_activity_session_start_title);
    }

    @Override
    protected String getSummary() {
        return getString(R.string.edit_activity_session_summary);
    }

    /**
     * Pairs each activity type constant with its idle and activated icons and its title; the list
     * order fixes the selector positions, so WALKING is position 0 and TENNIS is position 6.
     */
    private List<ActivityTypeItem> generateActivityTypeItems() {
        List<ActivityTypeItem> items = new ArrayList<>();
        items.add(new ActivityTypeItem(ActivityTypeOptions.WALKING,
                R.drawable.edit_session_activity_type_walking, R.drawable.edit_session_activity_type_walking_selected, R.string.walking));
        items.add(new ActivityTypeItem(ActivityTypeOptions.RUNNING,
                R.drawable.edit_session_activity_type_running, R.drawable.edit_session_activity_type_running_selected, R.string.running));
        items.add(new ActivityTypeItem(ActivityTypeOptions.BASKETBALL,
                R.drawable.edit_session_activity_type_basketball, R.drawable.edit_session_activity_type_basketball_selected, R.string.basketball));
        items.add(new ActivityTypeItem(ActivityTypeOptions.CYCLING,
                R.drawable.edit_session_activity_type_cycling, R.drawable.edit_session_activity_type_cycling_selected, R.string.cycling));
        items.add(new ActivityTypeItem(ActivityTypeOptions.FOOTBALL,
                R.drawable.edit_session_activity_type_soccer, R.drawable.edit_session_activity_type_soccer_selected, R.string.soccer));
        items.add(new ActivityTypeItem(ActivityTypeOptions.SWIMMING,
                R.drawable.edit_session_activity_type_swimming, R.drawable.edit_session_activity_type_swimming_selected, R.string.swimming));
        items.add(new ActivityTypeItem(ActivityTypeOptions.TENNIS,
                R.drawable.edit_session_activity_type_tennis, R.drawable.edit_session_activity_type_tennis_selected, R.string.tennis));
        return items;
    }

    /**
     * Carries the activity type constant alongside the icons and title so the selection listener
     * can recover the type from the activated item by casting.
     */
    private class ActivityTypeItem extends HorizontalSingleActivator.ActivatableItem {
        int activityType;

        public ActivityTypeItem(int activityType, int idleResId, int activatedResId, int titleResId) {
            super(idleResId, activatedResId, titleResId);
            this.activityType = activityType;
        }
    }

    private HorizontalSingleActivator.OnItemActivatedListener mOnActivityTypeSelectedListener = new HorizontalSingleActivator.OnItemActivatedListener() {
        @Override
        public void onItemActivated(int position, HorizontalSingleActivator.ActivatableItem item) {
            // The cast holds because every item given to the selector comes from
            // generateActivityTypeItems. The field is updated before notifying the presenter so
            // getActivityType already returns the new type when the presenter reacts, and
            // visibility is refreshed last for that type.
            mSelectedActivityType = ((ActivityTypeItem)item).activityType;
            mEditSessionPresenter.notifySessionChanged();
            updateIntensitySeekerVisibility();
        }
    };

    private HorizontalValueSeeker.OnValueChangedListener mOnIntensityChangedListener = new HorizontalValueSeeker.OnValueChangedListener() {
        @Override
        public void onValueChanged(int value) {
            // Maps the seeker position to a level; for example, value 2 gives ACTIVE. The value
            // has to lie in 0 to INTENSITY_TABLE.length - 1, the range set through setMaxValue in
            // onCreateView.
            mSelectedIntensity = INTENSITY_TABLE[value];
            mEditSessionPresenter.notifySessionChanged();
        }
    };

    // the intensity seeker is only shown for activity types 8 and 9
    private void updateIntensitySeekerVisibility() {
        // INVISIBLE rather than GONE keeps the seeker's space in the layout, so the screen does
        // not shift when the type changes.
        boolean visible = mSelectedActivityType == ActivityTypeOptions.YOGA ||
                mSelectedActivityType == ActivityTypeOptions.DANCING;
        if (visible) {
            mIntensitySeeker.setVisibility(View.VISIBLE);
        } else {
            mIntensitySeeker.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void success() {
        // Reports a successful edit to whoever started the host activity, then closes it.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public int getActivityType() {
        return mSelectedActivityType;
    }

    @Override
    public int getIntensity() {
        return mSelectedIntensity;
    }

    /**
     * Linear search over the selector items; returns the matching position, or -1 when no item in
     * the generated list has that type.
     */
    private int getIndexOfActivityType(int activityType) {
        List<ActivityTypeItem> items = mActivityTypeItems;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ActivityTypeItem item = items.get(i);
            if (item.activityType == activityType) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void displaySessionTypes(int activityType) {
        // Positions the selector from mSelectedActivityType, the fragment's own selection, through
        // a linear lookup in the item list.
        mActivityTypeSelector.setActivatedItem(getIndexOfActivityType(mSelectedActivityType));
    }

    /**
     * Inverse of INTENSITY_TABLE: returns the seeker position holding the level (MODERATE gives
     * 1), and falls back to 0, the MILD position, for a level not in the table.
     */
    private int getValueOfIntensity(int intensity) {
        int size = INTENSITY_TABLE.length;
        for (int i = 0; i < size; i++) {
            if (INTENSITY_TABLE[i] == intensity) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void displayIntensity(int intensity) {
        // Moves the seeker to the position of mSelectedIntensity, looked up through
        // getValueOfIntensity.
        mIntensitySeeker.setValue(getValueOfIntensity(mSelectedIntensity));
    }
}
