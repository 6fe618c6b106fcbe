/*
 * Lets the user pick the displayed distance and weight units and saves a change to the server when
 * leaving the screen. On creation the current profile's units are read into both the origin and
 * edited fields and mapped to radio indexes. On back, from the hardware key or the toolbar arrow,
 * the selected indexes are mapped back to units and compared with the originals. An unchanged
 * choice just finishes. A changed one is written into the in-memory profile and sent as a partial
 * update, whose listener either stores the server's profile and posts a unit change event, or
 * restores the original units.
 */
package com.obladex.prometheus;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.UnitChangeEvent;
import com.obladex.prometheus.models.MetaMessage;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.ShineSettingVerticalReversalRadioGroup;

import java.util.LinkedHashMap;
import java.util.Map;

public class UnitChangeActivity extends BaseActionBarActivity {
	private Toolbar mToolbar;
	public static final String TAG = "UnitChangeActivity";
	private ProfileService profileService;

	// unit
	private ShineSettingVerticalReversalRadioGroup weightRg;
	private ShineSettingVerticalReversalRadioGroup distanceRg;
	/**
	 * Units read from the profile at load, kept so a change can be detected and the profile rolled
	 * back if the request fails.
	 */
	private int originDistanceUnit;
	private int originWeightUnit;
	/**
	 * Units taken from the radio groups when leaving; these are the values sent to the server.
	 */
	private int editedDistanceUnit;
	private int editedWeightUnit;
	private Profile currentProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seeting_unitchange);
		setActionBar();
		weightRg = (ShineSettingVerticalReversalRadioGroup) findViewById(R.id.profile_weightchange_rg);
		distanceRg = (ShineSettingVerticalReversalRadioGroup) findViewById(R.id.profile_distancechange_rg);
		initService();
		// Runs after the radio groups are found because it sets their selected indexes.
		loadInfoFromDB();
	}

	private void initService() {
		profileService = ProfileService.getInstance();
	}

	private void loadInfoFromDB() {
		currentProfile = profileService.getCurrentProfile();
		// Origin and edited start equal, so leaving without touching the radios finishes without a
		// request.
		originDistanceUnit = editedDistanceUnit = currentProfile.getDisplayedDistanceUnit();
		originWeightUnit = editedWeightUnit = currentProfile.getDisplayedWeightUnit();
		// Unit 0 selects index 0 and any other unit selects index 1; for example a stored unit of
		// 2 shows index 1.
		weightRg.setSelectedIndex(judgeWeightUnitOrigin(originWeightUnit));
		distanceRg.setSelectedIndex(judgeHeightUnitOrigin(originDistanceUnit));
	}

	/** Reset the actionbar layout. */
	private void setActionBar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_settings);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setTitle(R.string.units_measure);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.black));
		mToolbar.setBackgroundResource(R.color.white);
		mToolbar.setNavigationIcon(R.drawable.actionbar_back_icon_settings); // Back
																				// listener
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes through the overridden back handler so the toolbar arrow also saves
				// changes.
				onBackPressed();
			}
		});
	}

	/**
	 * Receives the result of the partial profile update started in updateProfile.
	 */
	private RequestListener<ProfileRequestX> updateProfileListener = new RequestListener<ProfileRequestX>() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.w(TAG, error.toString());
			// updateProfile already wrote the edited units into this profile, so they are put back
			// to the loaded values before closing.
			currentProfile.setDisplayedDistanceUnit(originDistanceUnit);
			currentProfile.setDisplayedWeightUnit(originWeightUnit);
			ToastUtils.showToast(UnitChangeActivity.this, "Unit change failed");
			UnitChangeActivity.this.finish();
		}

		@Override
		public void onResponse(ProfileRequestX response) {
			Profile postProfile = response.postProfile;
			MetaMessage metaMessage = response.metaMessage;
			// Only meta codes 1000 and 1001 are handled; for other codes nothing in this method
			// runs and the activity stays open.
			if (metaMessage.getCode() == 1000 || metaMessage.getCode() == 1001) {
				// Fetched again from the service rather than taken from the field, then given the
				// server's identifiers, timestamp, display fields and units and saved.
				Profile currentProfile = ProfileService.getInstance().getCurrentProfile();
				currentProfile.setServerId(response.profile.getServerId());
				currentProfile.setHandle(response.profile.getHandle());
				currentProfile.setLocalId(response.profile.getLocalId());
				currentProfile.setUpdatedAt(response.profile.getUpdatedAt());

				currentProfile.setAvatar(response.profile.getAvatar());
				currentProfile.setCover(response.profile.getCover());
				currentProfile.setName(response.profile.getName());
				currentProfile.setPrivacy(response.profile.getPrivacy());
				currentProfile.setDisplayedUnits(response.profile.getDisplayedUnits());
				ProfileService.getInstance().saveOrUpdate(currentProfile);
				RefreshManager.setRefreshType(RefreshManager.REFRESH_SIMPLE);
				postUnitChangeEvent();
				UnitChangeActivity.this.finish();

				updateEditedDataSuccess();
			}
		}
	};

	/**
	 * Builds the request body: a displayedUnits map of distanceUnit, weightUnit and a fixed
	 * temperatureScale of 0, plus updatedAt in seconds; LinkedHashMap keeps the keys in insertion
	 * order.
	 */
	private Map<String, Object> getChangedProfileMapValues() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Map<String, Object> valueMap = new LinkedHashMap<String, Object>();
		valueMap.put("distanceUnit", editedDistanceUnit);
		valueMap.put("weightUnit", editedWeightUnit);
		valueMap.put("temperatureScale", 0);
		map.put("displayedUnits", valueMap);
		map.put("updatedAt", DateUtil.getCurrentTimeInSeconds());
		return map;
	}

	private void pushChangedDataToServer() {
		// Index 0 maps to unit 0 and any other index to unit 1; for example, with an original
		// distance unit of 0 and index 1 picked, the edited unit becomes 1 and a request is sent.
		editedDistanceUnit = getEditUnitFromIndex(distanceRg.getSelectedIndex());
		editedWeightUnit = getEditUnitFromIndex(weightRg.getSelectedIndex());
		if (isUnitChanged()) {
			updateProfile();
		} else {
			UnitChangeActivity.this.finish();
		}
	}

	private boolean isUnitChanged() {
		return (editedDistanceUnit != originDistanceUnit) || (editedWeightUnit != originWeightUnit);
	}

	/** Call open api to update the user profile */
	private void updateProfile() {
		ToastUtils.showToast(this, "unit change");
		// Set before sending so the profile holds the choice while the request runs; the error
		// listener undoes this.
		currentProfile.setDisplayedDistanceUnit(editedDistanceUnit);
		currentProfile.setDisplayedWeightUnit(editedWeightUnit);
		Map<String, Object> map = getChangedProfileMapValues();
		profileService.putChangedValueToServer(updateProfileListener, map);
	}

	private void postUnitChangeEvent() {
		PrometheusBus.main.post(new UnitChangeEvent());
	}

	/** Checkout the radiobutton's state to load its related value */
	private int getEditUnitFromIndex(int checkedRadioButtonId) {
		int result = 1;
		switch (checkedRadioButtonId) {
		case 0:
			result = 0;
			break;
		default:
			result = 1;
			break;
		}
		return result;
	}

	private int judgeHeightUnitOrigin(int heightUnit) {
		int weightUnitIndex = 0;
		switch (heightUnit) {
		case 0:
			weightUnitIndex = 0;
			break;
		default:
			weightUnitIndex = 1;
			break;
		}
		return weightUnitIndex;
	}

	private int judgeWeightUnitOrigin(int weightUnit) {
		int weightUnitIndex = 0;
		switch (weightUnit) {
		case 0:
			weightUnitIndex = 0;
			break;
		default:
			weightUnitIndex = 1;
			break;
		}
		return weightUnitIndex;
	}

	/**
	 * Does not call super, so the screen closes only through finish in pushChangedDataToServer or
	 * the update listener.
	 */
	@Override
	public void onBackPressed() {
		pushChangedDataToServer();
	}

	private void updateEditedDataSuccess() {
		android.util.Log.i("Prometheus", "UnitChangActivity - Close setting - Update success");
	}
}
