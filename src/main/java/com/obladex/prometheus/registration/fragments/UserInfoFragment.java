/*
 * Collects gender, unit system, height, weight and birthday for the current Profile taken from
 * ProfileService during registration. Each of the five values has its own "changed" flag, and
 * every flag setter re-evaluates whether UserInfoActivity's next button is enabled, which needs
 * all five set. Radio groups write gender and unit straight into the profile; height, weight and
 * birthday are picked in dialog fragments that report back through pickerDidChanged. The flags are
 * saved to and restored from the shared ActivityFlowController as string values, and the profile
 * itself is saved in onSaveInstanceState.
 */
package com.obladex.prometheus.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.registration.UserInfoActivity;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.settings.DateDialogFragment;
import com.obladex.prometheus.settings.HeightDialogFragment;
import com.obladex.prometheus.settings.SettingDialogFragment;
import com.obladex.prometheus.settings.WeightDialogFragment;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;

import java.util.Calendar;

import org.apache.commons.lang3.time.DateFormatUtils;

public class UserInfoFragment extends RegistrationFragment implements SettingDialogFragment.PickerChangedListener {

    private TextView editHeightTv;
    private TextView editWeightTv;
    private TextView editBirthdayTv;
    
    private Profile mProfile;
    private RadioGroup unitRadioGroup;
    private RadioGroup genderRadioGroup;
    private ProfileService profileService;
    /**
     * When a profile already exists, all five flags start true in onCreateView, so every field
     * shows the stored value.
     */
    private boolean isCreatedProfile = false;
    /**
     * Read from the flow controller under IS_EDIT_FACEBOOK_PROFILE_KEY; on its own it marks only
     * birthday and gender as already set.
     */
    private boolean isLoadedProfileFromFacebook = false;

    /**
     * A field shows its profile value instead of the placeholder text only while its flag is true,
     * and all five must be true for isFinishedSettings.
     */
    private boolean isChangedHeight;
    private boolean isChangedWeight;
    private boolean isChangedBirthday;
    private boolean isChangedUnit;
    private boolean isChangedGender;
    private ActivityFlowController flowController;
    /**
     * Shared by both radio groups and dispatched on the group id. The male button maps to gender 0
     * and any other checked id to 1; the US button maps to unit 0 and anything else to 1. Height
     * and weight text is redrawn afterwards because their display depends on the unit.
     */
    private OnCheckedChangeListener onCheckedRadioGroupChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(group.getId()) {
                case R.id.gender_radio_group:
                    mProfile.setGender(checkedId == R.id.male_radio_btn ? 0 : 1);
                    setChangedGender(true);
                    break;
                case R.id.unit_radio_group:
                	mProfile.setUnit(checkedId == R.id.us_radio_btn ? 0 : 1);
                	setChangedUnit(true);
                	break;

            }
            refreshUnitTextViews();
        }
    };

    /**
     * Its value is parsed with Boolean.parseBoolean, defaulting to "false" when the flow
     * controller has no entry.
     */
    public static final String IS_EDIT_FACEBOOK_PROFILE_KEY = "is_edit_facebook_profile";
    
    /**
     * Keys under which the five flags are kept in the flow controller as "true" or "false"
     * strings.
     */
    public static final String IS_CHANGED_HEIGHT_KEY = "is_changed_height";
    public static final String IS_CHANGED_WEIGHT_KEY = "is_changed_weight";
    public static final String IS_CHANGED_BIRTHDAY_KEY = "is_changed_birthday";
    public static final String IS_CHANGED_UNIT_KEY = "is_changed_unit";
    public static final String IS_CHANGED_GENDER_KEY = "is_changed_gender";

    /**
     * Dialog tags let each show method find a dialog already on screen, so a second tap does not
     * open a duplicate.
     */
    private static final String HEIGHT_FRAGMENT_TAG = "height_fragment";
    private static final String WEIGHT_FRAGMENT_TAG = "weight_fragment";
    private static final String BIRTHDAY_FRAGMENT_TAG = "birth_day_fragment";

    private OnClickListener onClickOnEditTextViewListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_birthday_tv:
                    showBirthdayDialog();
                    break;
                case R.id.edit_height_tv:
                    showHeightDialog();
                    break;
                case R.id.edit_weight_tv:
                    showWeightDialog();
                    break;
            }
        }
    };

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    /**
     * Picks US units when the user has not chosen any. Because the listener is already attached by
     * then, the check also fires onCheckedChanged, which sets profile unit 0 and refreshes the
     * height and weight text.
     */
    private void autoCheckUnitRadio(){
        if(!isChangedUnit) {
            setChangedUnit(true);
        	unitRadioGroup.check(R.id.us_radio_btn);
        }
    }

    /**
     * The stored birthday is treated as seconds and multiplied by 1000. For example 86400 becomes
     * 86,400,000 ms, which in the GMT+0 calendar formats as "02 Jan, 1970" in an English locale.
     */
    private String getBirthdayString() {
        if (isChangedBirthday) {
            Calendar calendar = getCalendar();
            calendar.setTimeInMillis(1000L * (mProfile.isBirthdayCorrectedToUTC() ? mProfile.getDateOfBirthUTC() : mProfile.getDateOfBirth()));
            return DateFormatUtils.format(calendar, "dd MMM, yyyy");
        } else {
            return getString(R.string.birthday_btn_title_default);
        }
    }

    /**
     * Uses GMT+0 if the birthday has been corrected to UTC, otherwise the local timezone.
     */
    private Calendar getCalendar() {
        Calendar calendar;
        if(mProfile.isBirthdayCorrectedToUTC()) {
            calendar = DateUtil.calendarAtGMT0();
        } else {
            calendar = Calendar.getInstance();
        }
        return calendar;
    }

    /**
     * Shows the placeholder until a height has been set; likewise for weight below.
     */
    private String getHeightString() {
        return isChangedHeight ? mProfile.displayHeight() : getString(R.string.height_btn_title_default);
    }

    private String getWeightString() {
        return isChangedWeight ? mProfile.displayWeight() : getString(R.string.weight_btn_title_default);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flowController = ActivityFlowController.sharedController();
        UserEventManager.sharedInstance().logEvent("m_evlaria_signup_info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_userinfo, null, false);
        unitRadioGroup = (RadioGroup) v.findViewById(R.id.unit_radio_group);
        genderRadioGroup = (RadioGroup) v.findViewById(R.id.gender_radio_group);
        editBirthdayTv = (TextView) v.findViewById(R.id.edit_birthday_tv);
        editHeightTv = (TextView) v.findViewById(R.id.edit_height_tv);
        editWeightTv = (TextView) v.findViewById(R.id.edit_weight_tv);

        // The profile instance is kept and edited in place, then written back by saveProfile.
        profileService = ProfileService.getInstance();
        mProfile = profileService.getCurrentProfile();
        isCreatedProfile = profileService.isCreatedProfile();
        isLoadedProfileFromFacebook = Boolean.parseBoolean(flowController.getInfo(IS_EDIT_FACEBOOK_PROFILE_KEY, "false"));
        // Each setter also calls considerEnabledNextBtn, so the host activity must already be a
        // UserInfoActivity here.
        setChangedHeight(isCreatedProfile);
        setChangedWeight(isCreatedProfile);
        setChangedBirthday(isLoadedProfileFromFacebook || isCreatedProfile);
        setChangedUnit(isCreatedProfile);
        setChangedGender(isLoadedProfileFromFacebook || isCreatedProfile);

        // Values are shown before listeners are attached, so the initial radio checks do not fire
        // the listener or mark gender and unit as changed.
        setViewValues();
        setUpEvents();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseFragmentActivity) getActivity()).hideKeyboard(); 
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists whatever the profile holds, whether or not every field has been set.
        saveProfile();
    }

    @Override
    public void pickerDidChanged(Bundle bundle) {
        // The "id_layout" entry tells which dialog sent the bundle. Height and weight are stored
        // through the US or metric setter chosen by "unit_mode", and the birthday value is written
        // to both the local and the UTC date fields.
        switch(bundle.getInt("id_layout")) {
            case R.layout.dialog_change_height:
            	double height = bundle.getDouble("height");
            	if(bundle.getInt("unit_mode") == Constants.UNIT_SYSTEM_US) {
            		mProfile.setHeight(height);
            	}else {
            		mProfile.setHeightInMeter(height);
            	}
                editHeightTv.setText(getHeightString());
                break;

            case R.layout.dialog_change_weight:
            	double weight = bundle.getDouble("weight");
            	if(bundle.getInt("unit_mode") == Constants.UNIT_SYSTEM_US){
            		mProfile.setWeight(weight);
            	}else{
            		mProfile.setWeightInKilogram(weight);
            	}
                editWeightTv.setText(getWeightString());
                break;

            case R.layout.dialog_change_birthday:
            	long date = bundle.getLong("date");
                mProfile.setDateOfBirth(date);
                mProfile.setDateOfBirthUTC(date);
                editBirthdayTv.setText(getBirthdayString());
            	break;
        }
    }

    @Override
    public void restoreFragmentInfo() {
        // The current flag is used as the default for each key, so a key never saved leaves that
        // flag unchanged.
        boolean gender = Boolean.parseBoolean(flowController.getInfo(IS_CHANGED_GENDER_KEY, String.valueOf(isChangedGender)));
        boolean unit = Boolean.parseBoolean(flowController.getInfo(IS_CHANGED_UNIT_KEY, String.valueOf(isChangedUnit)));
        boolean height = Boolean.parseBoolean(flowController.getInfo(IS_CHANGED_HEIGHT_KEY, String.valueOf(isChangedHeight)));
        boolean weight = Boolean.parseBoolean(flowController.getInfo(IS_CHANGED_WEIGHT_KEY, String.valueOf(isChangedWeight)));
        boolean dateOfbirth = Boolean.parseBoolean(flowController.getInfo(IS_CHANGED_BIRTHDAY_KEY, String.valueOf(isChangedBirthday)));

        setChangedGender(gender);
        setChangedUnit(unit);
        setChangedHeight(height);
        setChangedWeight(weight);
        setChangedBirthday(dateOfbirth);

        // Each setter above already re-evaluated the button, so this repeats the final state.
        considerEnabledNextBtn();
    }

    @Override
    public void saveFragmentInfo() {
        // Counterpart of restoreFragmentInfo, using the same keys.
        flowController.saveInfo(IS_CHANGED_GENDER_KEY, String.valueOf(isChangedGender));
        flowController.saveInfo(IS_CHANGED_UNIT_KEY, String.valueOf(isChangedUnit));
        flowController.saveInfo(IS_CHANGED_HEIGHT_KEY, String.valueOf(isChangedHeight));
        flowController.saveInfo(IS_CHANGED_WEIGHT_KEY, String.valueOf(isChangedWeight));
        flowController.saveInfo(IS_CHANGED_BIRTHDAY_KEY, String.valueOf(isChangedBirthday));
    }

    private void refreshUnitTextViews() {
    	// Only fields already set are redrawn, so placeholders stay in place after a unit change.
    	if(isChangedHeight){
    		editHeightTv.setText(getHeightString());
    	}
    	if(isChangedWeight){
    		editWeightTv.setText(getWeightString());
    	}
    }

    public void saveProfile() {
        // Writes through ProfileService; called from onSaveInstanceState and open to callers.
        profileService.saveOrUpdate(mProfile);
    }

    private void setUpEvents() {
        genderRadioGroup.setOnCheckedChangeListener(onCheckedRadioGroupChangeListener);
        unitRadioGroup.setOnCheckedChangeListener(onCheckedRadioGroupChangeListener);
        editHeightTv.setOnClickListener(onClickOnEditTextViewListener);
        editWeightTv.setOnClickListener(onClickOnEditTextViewListener);
        editBirthdayTv.setOnClickListener(onClickOnEditTextViewListener);
    }

    private void setViewValues() {
        editHeightTv.setText(getHeightString());
        editWeightTv.setText(getWeightString());
        editBirthdayTv.setText(getBirthdayString());

        // Without a created or Facebook profile, both radio groups stay as the layout defines
        // them. Gender 0 checks male and anything else female; unit 0 checks US and anything else
        // metric.
        if(isCreatedProfile || isLoadedProfileFromFacebook) {
            genderRadioGroup.check(mProfile.getGender() == 0 ? R.id.male_radio_btn : R.id.female_radio_btn);
            unitRadioGroup.check(mProfile.getUnit() == 0 ? R.id.us_radio_btn : R.id.metric_radio_btn);
        }
    }

    private void showBirthdayDialog() {
        DateDialogFragment newFragment = (DateDialogFragment) getFragmentManager().findFragmentByTag(BIRTHDAY_FRAGMENT_TAG);
        if (newFragment == null) {
            boolean isCorrected = mProfile.isBirthdayCorrectedToUTC();
            long dateOfBirth = isCorrected ? mProfile.getDateOfBirthUTC() : mProfile.getDateOfBirth();
            // Before a birthday is set, the dialog starts from the default date and the third
            // argument is true; afterwards it starts from the stored date and passes whether that
            // date is UTC-corrected.
            newFragment = DateDialogFragment.newInstance(this, isChangedBirthday ? dateOfBirth : ProfileService.DefaultProfile.defaultDateOfBirth(), isCorrected || !isChangedBirthday);
            newFragment.show(getFragmentManager(), BIRTHDAY_FRAGMENT_TAG);
            // The flag is set when the dialog opens, not when a date is picked, so the text
            // switches to the profile's date at once.
            setChangedBirthday(true);
        }
    }

    private void showHeightDialog() {
        HeightDialogFragment newFragment = (HeightDialogFragment) getFragmentManager().findFragmentByTag(HEIGHT_FRAGMENT_TAG);
        if(newFragment == null) {
        	// Profile unit 0 selects the US constant and any other value metric, so the dialog
        	// opens in the unit the radio group implies.
        	int unit = mProfile.getUnit() == 0 ? Constants.UNIT_SYSTEM_US : Constants.UNIT_SYSTEM_METRIC;
            newFragment = HeightDialogFragment.newInstance(this, isChangedHeight ? mProfile.getHeight() : ProfileService.DefaultProfile.defaultHeight(), unit);
            newFragment.show(getFragmentManager(), HEIGHT_FRAGMENT_TAG);
            setChangedHeight(true);
            // Called after the unit was computed above, so this first dialog uses the profile's
            // unit from before US is auto-selected.
            autoCheckUnitRadio();
        }
    }

    private void showWeightDialog() {
        WeightDialogFragment newFragment = (WeightDialogFragment) getFragmentManager().findFragmentByTag(WEIGHT_FRAGMENT_TAG);
        if (newFragment == null) {
        	int unit = mProfile.getUnit() == 0 ? Constants.UNIT_SYSTEM_US : Constants.UNIT_SYSTEM_METRIC;
            // Same flow as the height dialog: the stored weight once set, otherwise the default
            // weight.
            newFragment = WeightDialogFragment.newInstance(this, isChangedWeight ? mProfile.getWeight() : ProfileService.DefaultProfile.defaultWeight(), unit);
            newFragment.show(getFragmentManager(), WEIGHT_FRAGMENT_TAG);
            setChangedWeight(true);
            autoCheckUnitRadio();
        }
    }

    /**
     *
     *  Every field must be set before user can continue
     *
     */
    public boolean isFinishedSettings() {
        // For example, a profile marked only from Facebook has birthday and gender true, and this
        // stays false until height, weight and unit are also set.
        return (isChangedBirthday && isChangedHeight && isChangedWeight && isChangedUnit && isChangedGender);
    }

    /**
     * Every flag setter calls considerEnabledNextBtn, so the next button follows each change
     * immediately.
     */
    protected void setChangedHeight(boolean isChangedHeight) {
        this.isChangedHeight = isChangedHeight;
        considerEnabledNextBtn();
    }

    protected void setChangedBirthday(boolean isChangedBirthday) {
        this.isChangedBirthday = isChangedBirthday;
        considerEnabledNextBtn();
    }

    protected void setChangedWeight(boolean isChangedWeight) {
        this.isChangedWeight = isChangedWeight;
        considerEnabledNextBtn();
    }
    
    protected void setChangedUnit(boolean isChangedUnit){
    	this.isChangedUnit = isChangedUnit;
        considerEnabledNextBtn();
    }
    protected void setChangedGender(boolean isChangedGender){
    	this.isChangedGender = isChangedGender;
        considerEnabledNextBtn();
    }

    /**
     * Requires the fragment to be attached to a UserInfoActivity; the cast fails with any other
     * host.
     */
    private void considerEnabledNextBtn(){
        ((UserInfoActivity) getActivity()).setNextButtonState(isFinishedSettings());
    }

}
