/*
 * Shows the current user's profile (gender, height, weight, birthday) and lets each field be
 * edited. Values are edited in dialog fragments that report back through pickerDidChanged. Edits
 * change mProfile in place. The values captured in initializeViews are the baseline for finding
 * what changed. Leaving by Back or Home calls pushChangedDataToServer. If nothing differs, the
 * activity just closes. Otherwise only the changed fields are sent with a PUT, and
 * updateProfileListener stores the server's answer and closes, or rolls back to the captured
 * values and shows an error.
 */
package com.obladex.prometheus.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.request.ProfileRequest;
import com.obladex.prometheus.services.GlobalRequestManager;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ProfileSettingActvity extends BaseFragmentActivity implements SettingDialogFragment.PickerChangedListener, ShineDialogBuilder.OnClickOnShineDialog, GlobalRequestManager.UserInfoRequestObserver {
	private static final String HEIGHT_FRAGMENT_TAG = "HEIGHT_FRAGMENT_TAG";
	private static final String WEIGHT_FRAGMENT_TAG = "WEIGHT_FRAGMENT_TAG";
	private static final String BIRTHDAY_FRAGMENT_TAG = "BIRTHDAY_FRAGMENT_TAG";

	private ProfileService profileService;
	private RadioGroup genderRadioGroup;
    private TextView editWeightTv;
    private TextView editHeightTv;
    private TextView editBirthdayTv;
    private TextView emailTv;
    /**
     * Snapshot taken in initializeViews. It is used to detect edits, to build the upload map and
     * to roll back when the upload fails.
     */
    private long originDateOfBirth;
    private int originGender;
    private double originWeight;
    private double originHeight;
    private Long originDateOfBirthUTC;
    private Profile mProfile;
    private AlertDialogWrapper alertDialog;

    /**
     * Status 200 keeps the local edits and adopts the server id and updatedAt. Status 210 instead
     * copies the server's profile values over mProfile. Any other status, or a network error, is
     * treated as a failure.
     */
    private RequestListener<ProfileRequest> updateProfileListener = new RequestListener<ProfileRequest>() {
        @Override
        public void onResponse(ProfileRequest response) {
            Log.i("Prometheus", "SettingsActivity - Update profile success, code " + response.errorMsg);
            if (response.getStatusCode() == 200) {
                mProfile.setServerId(response.profile.getServerId());
                mProfile.setUpdatedAt(response.profile.getUpdatedAt());
                profileService.saveOrUpdate(mProfile);
                updateEditedDataSuccess();
                RefreshManager.setRefreshType(RefreshManager.REFRESH_SIMPLE);
            } else if (response.getStatusCode() == 210) {
                mProfile.updateProfileValuesFromProfile(response.profile);
                profileService.saveOrUpdate(mProfile);
                updateEditedDataSuccess();
                RefreshManager.setRefreshType(RefreshManager.REFRESH_SIMPLE);
            } else {
                hideDialog();
                showErrorDialog();
            }
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(ProfileSettingActvity.this.getClass().toString(), error.toString());
            hideDialog();
            showErrorDialog();
        }
	};
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting);
        profileService = ProfileService.getInstance();
		// The order is required: setUpViews finds the views and loads mProfile, and
		// initializeViews reads both.
		setUpViews();
		initializeViews();
	}

    /**
     * Registers for the load result before starting the load; onNotify unregisters again.
     */
    private void getUserInfoFromServer() {
        GlobalRequestManager.getDefault().addUserInfoRequestObserver(this);
        GlobalRequestManager.getDefault().loadUserInfo(false, this);
    }

    private void goBack() {
        finish();
    }

	private void restoreProfileValues() {
		mProfile.setGender(originGender);
		mProfile.setDateOfBirth(originDateOfBirth);
		mProfile.setDateOfBirthUTC(originDateOfBirthUTC);
		mProfile.setWeight(originWeight);
		mProfile.setHeight(originHeight);
	}

	/**
	 * Birthdays are stored in seconds, hence the factor of 1000. A profile marked as UTC-corrected
	 * is read from its UTC field on a GMT calendar, and otherwise from the local field on the
	 * device's calendar. The result looks like "05 Mar, 1990".
	 */
	private String getBirthdayString() {
		Calendar calendar = getCalendar();
		calendar.setTimeInMillis(1000L * (mProfile.isBirthdayCorrectedToUTC() ? mProfile.getDateOfBirthUTC() : mProfile.getDateOfBirth()));
		return DateFormatUtils.format(calendar, "dd MMM, yyyy");
	}

	private Calendar getCalendar() {
		if (mProfile.isBirthdayCorrectedToUTC()) {
			return DateUtil.calendarAtGMT0();
		}
		return Calendar.getInstance();
	}

	private String getHeightString() {
		return mProfile.displayHeight();
	}
    
	private void getLastestProfile() {
		mProfile = profileService.getCurrentProfile();
	}
	
	private String getWeightString() {
		return mProfile.displayWeight();
	}
	
	/**
	 * The snapshot is taken before listeners are attached, so it matches what the views first
	 * show.
	 */
	private void initializeViews() {
		originDateOfBirth = mProfile.getDateOfBirth();
		originDateOfBirthUTC = mProfile.getDateOfBirthUTC();
		originGender = mProfile.getGender();
		originWeight = mProfile.getWeight();
		originHeight = mProfile.getHeight();
		refreshAllViews();
		setUpEvents();
	}

	/**
	 * Exact double comparison, so any change made through a picker counts. The UTC birthday is not
	 * compared here; the birthday dialog path in pickerDidChanged sets it together with the local
	 * date.
	 */
	private boolean isProfileChanged() {
		return (mProfile.getGender() != originGender 
				|| mProfile.getWeight() != originWeight 
				|| mProfile.getHeight() != originHeight
				|| mProfile.getDateOfBirth() != originDateOfBirth);
	}

	/**
	 * The progress dialog is shown first, and both branches dismiss it. The unchanged branch does
	 * so through updateEditedDataSuccess, which also closes the screen.
	 */
	private void pushChangedDataToServer() {
		showDialog();
		if(isProfileChanged()) {
			UserEventManager.sharedInstance().logEvent("ChangeProfile");
			APIClient.CommonAPI.uploadChangedProfile(updateProfileListener, getChangedMapValues(), Request.Method.PUT);
		} else {
			updateEditedDataSuccess();
		}
	}

    private void refreshAllViews() {
        refreshRadioButtons();
        editHeightTv.setText(getHeightString());
        editWeightTv.setText(getWeightString());
        editBirthdayTv.setText(getBirthdayString());
    }

    private void refreshRadioButtons() {
        genderRadioGroup.check(mProfile.getGender() == Constants.GENDER_MALE ? R.id.male_radio_btn : R.id.female_radio_btn);
    }
	
	private void setUpEvents() {
		genderRadioGroup.setOnCheckedChangeListener(onCheckedRadioGroupChangeListener);
		editHeightTv.setOnClickListener(onClickOnEditTextViewListener);
		editWeightTv.setOnClickListener(onClickOnEditTextViewListener);
		editBirthdayTv.setOnClickListener(onClickOnEditTextViewListener);
	}

	private void setUpViews() {
		this.setTitle(R.string.my_info);
		emailTv = (TextView)findViewById(R.id.email_tv);
		genderRadioGroup = (RadioGroup)findViewById(R.id.gender_radio_group);
		editHeightTv = (TextView)findViewById(R.id.edit_height_tv);
		editWeightTv = (TextView)findViewById(R.id.edit_weight_tv);
		editBirthdayTv = (TextView)findViewById(R.id.edit_birthday_tv);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getLastestProfile();
		emailTv.setText(UserX.getCurrentUser().getEmail());
	}

	protected void showDialog() {
		DialogUtils.alertProgress(this, getString(R.string.loading_message));
	}
	
	private void showBirthdayDialog() {
		DateDialogFragment fragment = (DateDialogFragment) getSupportFragmentManager().findFragmentByTag(BIRTHDAY_FRAGMENT_TAG);
		if(fragment == null) {
			boolean isUtcBirthday = mProfile.isBirthdayCorrectedToUTC();
			long initDate = isUtcBirthday ? mProfile.getDateOfBirthUTC() : mProfile.getDateOfBirth();
			fragment = DateDialogFragment.newInstance(this, initDate, isUtcBirthday);
			fragment.show(getSupportFragmentManager(), BIRTHDAY_FRAGMENT_TAG);
		}
	}

    /**
     * A failed upload with pending edits reverts them and stays on screen behind an error alert.
     * If no edit differs from the snapshot, the screen just closes.
     */
    private void showErrorDialog() {
        if(isProfileChanged()) {
            restoreProfileValues();

            // Once the values are restored, the edits are gone. If DialogUtils says no alert
            // should be shown, the activity stays open with no message.
            if(! DialogUtils.shouldShowAlert(this))
                return;

            // show a error dialog
            ShineDialogBuilder dialog = new ShineDialogBuilder(this, new String[] {getString(R.string.alert_ok)});
            dialog.setMessage(getString(R.string.alert_network_error_msg)).setTitle(getString(R.string.alert_network_error));
            alertDialog = dialog.createWrapper();
            alertDialog.show();
        } else {
            Log.i("Prometheus", "ProfileSettingActivity - Close");
            goBack();
        }
    }

    /**
     * The tag lookup stops a second copy of the dialog when one is already showing, for example
     * after a quick double tap.
     */
    private void showHeightDialog() {
		HeightDialogFragment fragment = (HeightDialogFragment) getSupportFragmentManager().findFragmentByTag(HEIGHT_FRAGMENT_TAG);
		if(fragment == null) {
			// Any unit other than US is treated as metric, because the height dialog knows only
			// those two modes.
			int unit = mProfile.getDisplayedDistanceUnit() == Constants.UNIT_SYSTEM_US ? Constants.UNIT_SYSTEM_US : Constants.UNIT_SYSTEM_METRIC;
			fragment = HeightDialogFragment.newInstance(this, mProfile.getHeight(), unit);
			fragment.show(getSupportFragmentManager(), HEIGHT_FRAGMENT_TAG);
		}
	}

    private void showWeightDialog() {
		WeightDialogFragment fragment = (WeightDialogFragment) getSupportFragmentManager().findFragmentByTag(WEIGHT_FRAGMENT_TAG);
		if(fragment == null) {
			int unit = mProfile.getDisplayedWeightUnit() == Constants.UNIT_SYSTEM_US ? Constants.UNIT_SYSTEM_US : Constants.UNIT_SYSTEM_METRIC;
			fragment = WeightDialogFragment.newInstance(this, mProfile.getWeight(), unit);
			fragment.show(getSupportFragmentManager(), WEIGHT_FRAGMENT_TAG);
		}
	}

	private void updateEditedDataSuccess() {
        hideDialog();
        Log.i("Prometheus", "SettingsActivity - Close My profile - Update success");
        goBack();
	}

    protected void hideDialog() {
        DialogUtils.dismissProgress(this);
    }

	/**
	 * Back does not call super, so leaving always goes through the save path, which finishes the
	 * activity on success.
	 */
	@Override
	public void onBackPressed() {
		pushChangedDataToServer();
	}

	/**
	 * The only ShineDialogBuilder this activity builds with itself as the delegate is the network
	 * error alert, so any button dismisses it and leaves.
	 */
	@Override
	public void onClick(TextView v, int index, int tag) {
		alertDialog.dismiss();
		goBack();
	}

	/**
	 * Every menu item is reported as handled; only Home triggers the save-and-close path.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        	case android.R.id.home:
        	    pushChangedDataToServer();
        	    break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Dispatches on the layout id that each dialog puts in its bundle.
	 */
	@Override
	public void pickerDidChanged(Bundle bundle) {
		int layoutId = bundle.getInt(SettingDialogFragment.ID_KEY);
		switch (layoutId) {
			case R.layout.dialog_change_weight:
				double weightValue = bundle.getDouble(SettingDialogFragment.WEIGHT_KEY);
				if (mProfile.getDisplayedWeightUnit() == Constants.UNIT_SYSTEM_US) {
					mProfile.setWeight(weightValue);
				}else {
					mProfile.setWeightInKilogram(weightValue);
				}
				editWeightTv.setText(getWeightString());
				break;
			case R.layout.dialog_change_height:
				double heightValue = bundle.getDouble(SettingDialogFragment.HEIGHT_KEY);
				// In US mode the height dialog returns inches and in metric mode metres, so the
				// matching setter is chosen by the same unit test.
				if (mProfile.getDisplayedDistanceUnit() == Constants.UNIT_SYSTEM_US) {
					mProfile.setHeight(heightValue);
				}else {
					mProfile.setHeightInMeter(heightValue);
				}
				editHeightTv.setText(getHeightString());
				break;
			case R.layout.dialog_change_birthday:
				long dateOfBirth = bundle.getLong(SettingDialogFragment.DATE_KEY);
				// Both the local and the UTC birthday take the same picked value.
				mProfile.setDateOfBirth(dateOfBirth);
				mProfile.setDateOfBirthUTC(dateOfBirth);
				editBirthdayTv.setText(getBirthdayString());
				break;
			default:
				break;
		}
		
	}

    private RadioGroup.OnCheckedChangeListener onCheckedRadioGroupChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group.getId() == R.id.gender_radio_group) {
				// The male button maps to 0 and anything else maps to 1. refreshRadioButtons then
				// re-checks the group from the stored gender, so the group and the profile agree.
				mProfile.setGender(checkedId == R.id.male_radio_btn ? 0 : 1);
			}
			refreshRadioButtons();
		}
	};
	
	private View.OnClickListener onClickOnEditTextViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.edit_weight_tv:
					showWeightDialog();
					break;
				case R.id.edit_height_tv:
					showHeightDialog();
					break;
				// Any view other than the weight and height fields opens the birthday dialog.
				default:
					showBirthdayDialog();
					break;
			}
		}
	};
    
    /**
     * Only fields that differ from the snapshot are sent; a LinkedHashMap keeps them in insertion
     * order. If only the gender changed from 0 to 1, the map is {gender=1, updatedAt=...}.
     */
    private Map<String, Object> getChangedMapValues() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (mProfile.getGender() != originGender) {
            map.put("gender", mProfile.getGender());
        }
        if (mProfile.getWeight() != originWeight) {
            map.put("weight", mProfile.getWeight());
        }
        if (mProfile.getHeight() != originHeight) {
            map.put("height", mProfile.getHeight());
        }
        if (mProfile.getDateOfBirth() != originDateOfBirth) {
            map.put("dateOfBirth", mProfile.getDateOfBirth());
        }
        Long dateOfBirthUTC = mProfile.getDateOfBirthUTC();
        // A null UTC birthday is never sent, and equals compares values rather than Long identity.
        if (dateOfBirthUTC != null && !dateOfBirthUTC.equals(originDateOfBirthUTC)) {
            map.put("dateOfBirthUTC", mProfile.getDateOfBirthUTC());
        }
        // updatedAt is always sent, even when no other key is present.
        map.put("updatedAt", mProfile.getUpdatedAt());

        return map;
    }

    /**
     * The observer removes itself, so it handles only one load result. On success the snapshot and
     * views are rebuilt; on failure an alert's button closes the screen.
     */
    @Override
    public void onNotify(GlobalRequestManager.UserInfoLoadingEvent event) {
        DialogUtils.dismissProgress(this);
        GlobalRequestManager.getDefault().removeUserInfoRequestObserver(this);
        if (event.result) {
            initializeViews();
        } else {
            DialogUtils.alert(this, getString(R.string.error), getString(R.string.error_unexpected), getString(R.string.alert_ok),
                    new ShineDialogBuilder.OnClickOnShineDialog() {
                        @Override
                        public void onClick(TextView v, int index, int tag) {
                            finish();
                        }
                    });
        }
    }
}
