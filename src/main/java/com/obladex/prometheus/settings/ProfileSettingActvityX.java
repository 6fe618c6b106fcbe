/*
 * Shows the signed-in user's profile (name, email, birthday, gender, height and weight) and lets
 * each editable value be changed through a picker dialog, then pushes the edits to the server when
 * the user leaves. onCreate loads the current profile from ProfileService, snapshots its values
 * into the origin fields and fills the widgets. Picker dialogs report back through
 * pickerDidChanged and onChangedValue, which update mProfile or editGender and redraw one widget.
 * Back navigation runs pushChangedDataToServer, which compares against the snapshots, sends only
 * the changed fields and closes the screen on success or when nothing changed. A failed update can
 * show a network error alert whose OK button closes the screen.
 */
package com.obladex.prometheus.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.services.GlobalRequestManager;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.widgets.SettingPickupWidget;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineSettingDialog;
import com.obladex.prometheus.widgets.ShineSettingVerticalRadioGroup;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Acts as the callback target for the picker fragments, the gender radio dialog, the error alert
 * and the global user-info loader, so each interface method below is a separate entry point.
 */
public class ProfileSettingActvityX extends BaseActionBarActivity implements SettingDialogFragment.PickerChangedListener,
        ShineSettingVerticalRadioGroup.OnChangedValueListener, ShineDialogBuilder.OnClickOnShineDialog,
        GlobalRequestManager.UserInfoRequestObserver {

    /**
     * Snapshots taken in initializeViews; isProfileChanged and getChangedMapValues compare the
     * live profile against them to decide what to send.
     */
    private long originDateOfBirth;
    /**
     * Boxed Long, so it may hold null; getChangedMapValues compares it with equals rather than ==.
     */
    private Long originDateOfBirthUTC;
    private double originHeight;
    private int originGender;
    private double originWeight;
    /**
     * Passed to the gender ShineSettingDialog and matched in onChangedValue to tell which setting
     * changed.
     */
    public static final int PREF_GENDER_KIND_TAG = 1;
    private ProfileService profileService;
    private Profile mProfile;
    private Toolbar mToolbar;
    private TextView nameTextView;
    private TextView emailTextView;
    private SettingPickupWidget bithdayWidget;
    private SettingPickupWidget genderWidget;
    private SettingPickupWidget heightWidget;
    private SettingPickupWidget wighetWidget;
    /**
     * Shared by the four pickup widgets; the clicked view's id picks which dialog opens, and any
     * other id falls back to the birthday dialog.
     */
    private OnClickListener onClickOnEditTextViewListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pickup_birthday_contanier:
                    showBirthdayDialog();
                    break;
                case R.id.pickup_height_contanier:
                    showHeightDialog();
                    break;
                case R.id.pickup_gender_contanier:
                    showGenderDialog();
                    break;
                case R.id.pickup_weidget_contanier:
                    showWeightDialog();
                    break;
                default:
                    showBirthdayDialog();
                    break;
            }
        }
    };

    private ShineSettingDialog shineSettingDialog;
    private AlertDialogWrapper alertDialog;

    /**
     * These tags let the show methods find an already open picker and skip creating a second copy
     * on a repeated tap.
     */
    private static final String BIRTHDAY_FRAGMENT_TAG = "BIRTHDAY_FRAGMENT_TAG";
    private static final String HEIGHT_FRAGMENT_TAG = "HEIGHT_FRAGMENT_TAG";
    private static final String WEIGHT_FRAGMENT_TAG = "WEIGHT_FRAGMENT_TAG";

    /**
     * Gender being edited; mProfile is never given the new gender here, so getChangedMapValues
     * reads this field instead.
     */
    private int editGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting_x);
        setActionBar();
        // Order matters: setUpViews loads mProfile, which initializeViews then snapshots and
        // renders.
        setUpViews();
        initializeViews();
    }

    private void setActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_settings);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.user_infomation);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.black));
        mToolbar.setBackgroundResource(R.color.white);
        mToolbar.setNavigationIcon(R.drawable.actionbar_back_icon_settings);
        // Routes the toolbar arrow through onBackPressed so it saves edits the same way as the
        // system back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setUpViews() {
        setTitle(R.string.my_info);
        setTitleColor(Color.BLACK);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameTextView = (TextView) findViewById(R.id.setting_name_tv);
        emailTextView = (TextView) findViewById(R.id.setting_email_tv);
        bithdayWidget = (SettingPickupWidget) findViewById(R.id.pickup_birthday_contanier);
        genderWidget = (SettingPickupWidget) findViewById(R.id.pickup_gender_contanier);
        heightWidget = (SettingPickupWidget) findViewById(R.id.pickup_height_contanier);
        wighetWidget = (SettingPickupWidget) findViewById(R.id.pickup_weidget_contanier);
        // Must run before the handle check below, which dereferences mProfile.
        getLastestProfile();
        if (null != mProfile.getHandle()) {
            nameTextView.setText("  " + mProfile.getHandle());
        }
        emailTextView.setText("  " + UserX.getCurrentUser().getEmail());

    }
    private void getLastestProfile() {
        mProfile = ProfileService.getInstance().getCurrentProfile();
    }

    private void refreshAllViews() {

        bithdayWidget.setContent(getBirthdayString());
        heightWidget.setContent(getHeightString());
        wighetWidget.setContent(getWeightString());
        genderWidget.setContent(getGenderString());
    }

    private String getWeightString() {
        return mProfile.displayWeight();
    }

    /**
     * Any value other than GENDER_MALE, including an unset one, shows the female title.
     */
    private String getGenderString() {
        int gender = mProfile.getGender();
        String retString = "";
        if (gender == Constants.GENDER_MALE) {

            retString = getResources().getString(R.string.male_btn_title);

        } else {

            retString = getResources().getString(R.string.female_btn_title);
        }
        return retString;
    }

    private String getHeightString() {
        return mProfile.displayHeight();
    }

    /**
     * Uses the device zone unless the birthday is stored as UTC; then a GMT+0 calendar keeps the
     * shown day from shifting with the device zone.
     */
    private Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (mProfile.isBirthdayCorrectedToUTC()) {
            calendar = DateUtil.calendarAtGMT0();
        }
        return calendar;
    }

    private String getBirthdayString() {
        Calendar calendar = getCalendar();
        // Picks the stamp that matches the calendar chosen above, so the UTC value is only read
        // through a GMT+0 calendar.
        long timeStamp = mProfile.isBirthdayCorrectedToUTC() ? mProfile.getDateOfBirthUTC() : mProfile
                .getDateOfBirth();
        calendar.setTimeInMillis(1000L * timeStamp); // timeStamp
                                                     // is in seconds
        return DateFormatUtils.format(calendar, "dd MMM, yyyy");
    }

    /**
     * Also called from onNotify, which re-snapshots from the current mProfile, redraws and
     * re-attaches the click listeners.
     */
    private void initializeViews() {
        originDateOfBirth = mProfile.getDateOfBirth();
        originDateOfBirthUTC = mProfile.getDateOfBirthUTC();
        originHeight = mProfile.getHeight();
        originWeight = mProfile.getWeight();
        originGender = mProfile.getGender();
        editGender = originGender;
        refreshAllViews();
        setUpEvents();
    }

    private void setUpEvents() {
        bithdayWidget.setOnClickListener(onClickOnEditTextViewListener);
        heightWidget.setOnClickListener(onClickOnEditTextViewListener);
        genderWidget.setOnClickListener(onClickOnEditTextViewListener);
        wighetWidget.setOnClickListener(onClickOnEditTextViewListener);

    }

    protected void showDialog() {
        DialogUtils.alertProgress(this, getString(R.string.loading_message));
    }

    protected void hideDialog() {
        DialogUtils.dismissProgress(this);
    }

    /**
     * Closes the screen directly when nothing was edited; otherwise shows a network error alert,
     * or returns with neither alert nor close when DialogUtils.shouldShowAlert says no. The
     * alert's button leads to onClick below.
     */
    private void showErrorDialog() {
        if (isProfileChanged()) {
            if (!DialogUtils.shouldShowAlert(this)) {
                return;
            }
            ShineDialogBuilder builder = new ShineDialogBuilder(this,
                    new String[] {
                        getString(R.string.alert_ok)
                    });
            builder.setMessage(getString(R.string.alert_network_error_msg))
                    .setTitle(getString(R.string.alert_network_error));
            alertDialog = builder.createWrapper();
            alertDialog.show();
        } else {
            Log.i("Prometheus", "ProfileSettingActivity - Close");
            goBack();
        }

    }

    private void goBack() {
        finish();
    }

    /**
     * Lists male first and female second and preselects editGender; the choice returns through
     * onChangedValue with PREF_GENDER_KIND_TAG.
     */
    protected void showGenderDialog() {
        shineSettingDialog = new ShineSettingDialog(this, getString(R.string.profile_gender),
                new String[] {
                        getString(R.string.male_btn_title),
                        getString(R.string.female_btn_title)
                }, this, PREF_GENDER_KIND_TAG, editGender);
        shineSettingDialog.show();
    }

    private void showBirthdayDialog() {
        DateDialogFragment pickerFragment = (DateDialogFragment) getSupportFragmentManager().findFragmentByTag(
                BIRTHDAY_FRAGMENT_TAG);
        if (pickerFragment == null) {
            boolean isBirthdayCorrectUTC = mProfile.isBirthdayCorrectedToUTC();
            // Passes the stamp that matches the UTC flag so the picker opens on the same day
            // getBirthdayString shows.
            long timeStamp = isBirthdayCorrectUTC ? mProfile.getDateOfBirthUTC() : mProfile
                    .getDateOfBirth();
            pickerFragment = DateDialogFragment.newInstance(this, timeStamp, isBirthdayCorrectUTC);
            pickerFragment.show(getSupportFragmentManager(), BIRTHDAY_FRAGMENT_TAG);
        }
    }

    private void showHeightDialog() {
        // Unit mode comes from the distance unit, the same check pickerDidChanged uses to choose
        // the height setter.
        boolean isUSmode = mProfile.getDisplayedDistanceUnit() == Constants.UNIT_SYSTEM_US;
        HeightDialogFragment heightFragment = (HeightDialogFragment) getSupportFragmentManager().findFragmentByTag(
                HEIGHT_FRAGMENT_TAG);
        if (heightFragment == null) {
            heightFragment = HeightDialogFragment.newInstance(this, mProfile.getHeight(),
                    isUSmode ? Constants.UNIT_SYSTEM_US : Constants.UNIT_SYSTEM_METRIC);

            heightFragment.show(getSupportFragmentManager(), HEIGHT_FRAGMENT_TAG);
        }
    }

    private void showWeightDialog() {
        boolean isUSmode = mProfile.getDisplayedWeightUnit() == Constants.UNIT_SYSTEM_US;
        WeightDialogFragment weightFragment = (WeightDialogFragment) getSupportFragmentManager().findFragmentByTag(
                WEIGHT_FRAGMENT_TAG);
        if (weightFragment == null) {
            weightFragment = WeightDialogFragment.newInstance(this, mProfile.getWeight(),
                    isUSmode ? Constants.UNIT_SYSTEM_US : Constants.UNIT_SYSTEM_METRIC);
            weightFragment.show(getSupportFragmentManager(), WEIGHT_FRAGMENT_TAG);

        }
    }
    /**
     * Handles the alert built in showErrorDialog and relies on alertDialog having been created
     * there; any button index dismisses it and closes the screen with the edits unsent.
     */
    @Override
    public void onClick(TextView textView, int index, int tag) {
        alertDialog.dismiss();
        goBack();
    }

    @Override
    public void onChangedValue(int newValue, int oldValue, int tag) {
        // The dialog is dismissed on every pick, even when the value is unchanged.
        if (shineSettingDialog != null) {
            shineSettingDialog.dismiss();
        }

        if(newValue != oldValue) {
            switch (tag) {
                case PREF_GENDER_KIND_TAG:
                    // newValue is stored as a gender code and later compared with
                    // Constants.GENDER_FEMALE, so the radio values must match the gender
                    // constants.
                    editGender = newValue;
                    refreshGenderWidetToggle();
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Any value other than GENDER_FEMALE shows the male title, while getGenderString tests for
     * male instead.
     */
    private void refreshGenderWidetToggle() {
        if(editGender == Constants.GENDER_FEMALE) {
            genderWidget.setContent(getString(R.string.female_btn_title));
        }else {
            genderWidget.setContent(getString(R.string.male_btn_title));
        }
    }

    @Override
    public void pickerDidChanged(Bundle bundle) {
        long bundletimeStamp;
        double height;
        double weight;
        // The layout id stored under ID_KEY tells which picker sent the bundle; unknown ids are
        // ignored.
        switch (bundle.getInt(SettingDialogFragment.ID_KEY)) {
            case R.layout.dialog_change_height:
                height = bundle.getDouble(SettingDialogFragment.HEIGHT_KEY);
                // The displayed distance unit decides which setter interprets the picker's number:
                // setHeight in US mode, setHeightInMeter otherwise.
                if (mProfile.getDisplayedDistanceUnit() == Constants.UNIT_SYSTEM_US) {
                    mProfile.setHeight(height);
                } else {
                    mProfile.setHeightInMeter(height);
                }
                heightWidget.setContent(getHeightString());

                break;
            case R.layout.dialog_change_birthday:
                bundletimeStamp = bundle.getLong(SettingDialogFragment.DATE_KEY);
                // Both the local and UTC birthday get the same picked stamp, so getBirthdayString
                // shows the new date whichever flag the profile has.
                mProfile.setDateOfBirth(bundletimeStamp);
                mProfile.setDateOfBirthUTC(bundletimeStamp);
                bithdayWidget.setContent(getBirthdayString());
                break;
            case R.layout.dialog_change_weight:
                weight = bundle.getDouble(SettingDialogFragment.WEIGHT_KEY);
                if (mProfile.getDisplayedWeightUnit() == Constants.UNIT_SYSTEM_US) {
                    mProfile.setWeight(weight);
                } else {
                    mProfile.setWeightInKilogram(weight);
                }
                wighetWidget.setContent(getWeightString());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        pushChangedDataToServer();
    }

    private void pushChangedDataToServer() {
        // The progress dialog is shown before the check because both branches dismiss it:
        // updateEditedDataSuccess in one, the request listener in the other.
        showDialog();
        if (isProfileChanged()) {
            // log user event
            UserEventManager.sharedInstance().logEvent("ChangeProfile");
            // Sends only the fields getChangedMapValues finds changed; the reply arrives at
            // updateProfileListener.
            APIClientX.SocialAPI.updateUserProfile(getChangedMapValues(),
                    updateProfileListener);
        } else {
            updateEditedDataSuccess();
        }
    }
    private RequestListener<ProfileRequestX> updateProfileListener = new RequestListener<ProfileRequestX>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(ProfileSettingActvityX.this.getClass().toString(), error.toString());
            hideDialog();
            showErrorDialog();
        }

        @Override
        public void onResponse(ProfileRequestX response) {
            // Meta codes 1000 and 1001 are both treated as success; any other code shows the error
            // alert.
            if (response.metaMessage.getCode() == 1000
                    || response.metaMessage.getCode() == 1001) {
                // Server values are copied onto the stored current profile, except dateOfBirthUTC,
                // which comes from the local mProfile; the merged profile is saved before the
                // screen closes.
                Profile newProfile = ProfileService.getInstance().getCurrentProfile();
                newProfile.setServerId(response.profile.getServerId());
                newProfile.setLocalId(response.profile.getLocalId());
                newProfile.setUpdatedAt(response.profile.getUpdatedAt());
                newProfile.setDateOfBirth(response.profile.getDateOfBirth());
                newProfile.setDateOfBirthUTC(mProfile.getDateOfBirthUTC());
                newProfile.setGender(response.profile.getGender());
                newProfile.setWeight(response.profile.getWeight());
                newProfile.setHeight(response.profile.getHeight());
                ProfileService.getInstance().saveOrUpdate(newProfile);
                finish();
            } else {
                showErrorDialog();
            }
            // Runs on both branches, after finish on success, so the progress dialog is dismissed
            // whichever way the reply went.
            DialogUtils.dismissProgress(ProfileSettingActvityX.this);
        }
    };

    private void updateEditedDataSuccess() {
        hideDialog();
        Log.i("Prometheus", "SettingsActivity - Close My profile - Update success");
        goBack();
    }

    /**
     * Compares only gender, weight, height and local date of birth with their snapshots; weight
     * and height use exact double equality.
     */
    private boolean isProfileChanged() {
        boolean bChange = true;

        if (editGender == originGender && mProfile.getWeight() == originWeight
                && mProfile.getHeight() == originHeight
                && mProfile.getDateOfBirth() == originDateOfBirth) {
            bChange = false;
        }
        return bChange;
    }

    private Map<String, Object> getChangedMapValues() {
        // LinkedHashMap keeps keys in insertion order. Example: if only weight changed and the UTC
        // birthday is unchanged, the map holds weight followed by updatedAt.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (editGender != originGender) {
            map.put("gender", editGender);
        }
        if (mProfile.getWeight() != originWeight) {
            map.put("weight", mProfile.getWeight());
        }
        if (mProfile.getHeight() != originHeight) {
            map.put("height", mProfile.getHeight());
        }
        if (mProfile.getDateOfBirth() != originDateOfBirth) {
            map.put("dateOfBirth", mProfile.getDateOfBirth());        }
        Long dobUTC = mProfile.getDateOfBirthUTC();
        // Skipped when the profile has no UTC birthday; equals compares the boxed values, and a
        // null snapshot counts as changed.
        if (dobUTC != null && !dobUTC.equals(originDateOfBirthUTC)) {
            map.put("dateOfBirthUTC", mProfile.getDateOfBirthUTC());
        }
        // Added on every request, in seconds, whatever else changed.
        map.put("updatedAt", DateUtil.getCurrentTimeInSeconds());
        return map;
    }
    @Override
    public void onNotify(GlobalRequestManager.UserInfoLoadingEvent event) {
        DialogUtils.dismissProgress(ProfileSettingActvityX.this);
        // Unregisters after the first event so later loads do not call back into this screen.
        GlobalRequestManager.getDefault().removeUserInfoRequestObserver(this);
        if (event.result) {
            // On success the snapshot and redraw run again; on failure an error alert offers a
            // button that closes the screen.
            initializeViews();
        } else {
            DialogUtils.alert(this, this.getString(R.string.error),
                    this.getString(R.string.error_unexpected), this.getString(R.string.alert_ok),
                    new ShineDialogBuilder.OnClickOnShineDialog() {
                        @Override
                        public void onClick(TextView button, int index, int tag) {
                            ProfileSettingActvityX.this.finish();
                        }
                    });
        }
    }
}
