/*
 * Shows a checklist of contact names passed in the launching intent, marking the ones already
 * stored in YoIntegrationHelper, and keeps that shared selection in sync as rows are toggled. Each
 * toggle also moves a change counter up or down. On leaving the screen, the selection is written
 * into a ButtonCommandConfig, which is placed on the current pedometer's double- or triple-press
 * slot. The pedometer is then saved locally and the change is sent to the server. The request
 * listener later copies the server's updatedAt back onto the pedometer.
 */
package com.obladex.prometheus;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.ButtonCommandAppOptions;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.YoIntegrationHelper;
import com.obladex.prometheus.models.ButtonCommandConfig;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.YoContactsListItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class YoContactListActivity extends BaseFragmentActivity implements
		YoContactsListItem.YoContactChangeListener {

	private final String TAG = YoContactListActivity.class.getSimpleName();

	private LinearLayout container;
	private ArrayList<String> contacts;
	private ArrayList<String> selectedContacts;
	/**
	 * Net count of row changes: each callback adds 1 when isOriginChange is true and subtracts 1
	 * otherwise; onBackPressed uploads only when it is nonzero or the user is not yet logged in.
	 */
	private AtomicInteger changeStatus;

	/**
	 * Row backgrounds alternate by index: rows 0, 2, 4 are white and rows 1, 3 are transparent.
	 */
	private int[] colors = new int[] { R.color.white, R.color.transparent };
	/**
	 * Built fresh on first login, or replaced by the stored config when the selection changed.
	 */
	private ButtonCommandConfig updateConfig = new ButtonCommandConfig();
	private Pedometer current;
	/**
	 * Set during onBackPressed on the first-login path so that the device is flagged for sync
	 * after the upload.
	 */
	private boolean isFirstLogin = false;

	public YoContactListActivity() {
	}

	private void initValues() {
		// setUpViews iterates this list, so the launching intent must carry the YOCONTACTS extra.
		contacts = getIntent().getStringArrayListExtra("YOCONTACTS");
		// May be null when nothing was stored yet; isSelected and OnYoContactChange both handle
		// that case.
		selectedContacts = YoIntegrationHelper.getInstance()
				.getSelectedContactList();
		changeStatus = new AtomicInteger(0);
		current = LongConnectionHelper.getInstance().getCurrentPedometer();
	}

	private boolean isSelected(String contact) {
		if (selectedContacts == null)
			return false;
		return selectedContacts.contains(contact);
	}

	private void setUpViews() {
		container = (LinearLayout) findViewById(R.id.yo_contacts_container);
		for (int index = 0; index < contacts.size(); index++) {
			YoContactsListItem listItem = new YoContactsListItem(this);
			listItem.setContactName(contacts.get(index));
			// Rows whose name is in the stored selection start checked via setOriginChecked.
			if (isSelected(contacts.get(index))) {
				listItem.setOriginChecked(true);
			}
			listItem.setBackgroundColor(getResources().getColor(
					colors[index % colors.length]));
			listItem.setOnYoContactChangeListener(this);
			container.addView(listItem);
		}
	}

	/**
	 * Rebuilds the selection from the widgets' own selected state, reading contact i from
	 * container child i + 1, and replaces the field with the result.
	 */
	private ArrayList<String> getSelectedContacts() {
		ArrayList<String> selectedContacts = new ArrayList<String>();
		for (int i = 0; i < contacts.size(); i++) {
			YoContactsListItem stepItem = (YoContactsListItem) container
					.getChildAt(i + 1);
			if (stepItem.isSelected()) {
				String contact = stepItem.getContactName();
				selectedContacts.add(contact);
				Log.d(TAG, "getSelectedContact " + contact);
			}
		}
		this.selectedContacts = selectedContacts;
		return this.selectedContacts;
	}

	private void setupActionBar() {
		ActionBar actionbar = getActionBar();
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.action_bar_yo, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.FILL_PARENT,
				ActionBar.LayoutParams.FILL_PARENT);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setCustomView(v, lp);
		actionbar.setDisplayShowCustomEnabled(true);
		LinearLayout backLayout = (LinearLayout) v
				.findViewById(R.id.yo_back);

		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
	}

	/**
	 * Called by each row when it is toggled; updates the counter and the in-memory list, then
	 * stores the list back in YoIntegrationHelper right away.
	 */
	@Override
	public void OnYoContactChange(boolean isOriginChange, String contist,
			boolean isSelect) {
		if (isOriginChange) {
			changeStatus.incrementAndGet();
		} else {
			changeStatus.decrementAndGet();
		}
		if (selectedContacts == null) {
			selectedContacts = new ArrayList<String>();
		}
		if (isSelect) {
			selectedContacts.add(contist);
		} else {
			selectedContacts.remove(contist);
		}
		// Writing the list back on every toggle keeps the helper's copy current even if the
		// activity is left without onBackPressed.
		YoIntegrationHelper.getInstance().setSelectedContactList(
				selectedContacts);

	}

	/**
	 * Saves and uploads only when the user is not logged in yet or the change counter is nonzero,
	 * so net-zero toggling causes no request.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!YoIntegrationHelper.getInstance().isLogined()
				|| changeStatus.get() != 0) {
			String commandType = YoIntegrationHelper.getInstance()
					.getCommandType();
			Map<String, Object> object = new LinkedHashMap<String, Object>();
			
			LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
			// First login: builds a new YO action with the token and the selected friends,
			// enabled, and marks the user logged in.
			if (!YoIntegrationHelper.getInstance().isLogined()) {
				isFirstLogin = true;
				YoIntegrationHelper.getInstance().setLogined(true);
				values.put("token", YoIntegrationHelper.getInstance().getToken());
				values.put("selectedFriends", selectedContacts);
				updateConfig.setActionSettings(values);
				updateConfig.setActionType(ButtonCommandAppOptions.YO);
				updateConfig.setEnable(true);
			} else if (changeStatus.get() != 0) {
				// Already logged in: only the selectedFriends entry of the stored config's
				// settings map is replaced.
				updateConfig = YoIntegrationHelper.getInstance().getConfig();
				LinkedHashMap<String, Object> originValues = updateConfig
						.getActionSettings();
				originValues.put("selectedFriends", selectedContacts);
				updateConfig.setActionSettings(originValues);
			}
			// The helper's command type picks the pedometer slot; any other value leaves both
			// slots unchanged, though the config is still stored and sent.
			if (commandType.equals("doublePress")) {
				current.setDoublePress(updateConfig);
			} else if (commandType.equals("triplePress")) {
				current.setTriplePress(updateConfig);
			}
			YoIntegrationHelper.getInstance().setConfig(updateConfig);
			LongConnectionHelper.getInstance().setCurrentPedometer(current);
			// Saved locally before the server call, so the local copy holds the change whatever
			// the request's outcome.
			QueryManagerX.getInstance().save(current);
			// Payload maps the command type to the config, plus the pedometer's current updatedAt.
			object.put(YoIntegrationHelper.getInstance().getCommandType(),
					updateConfig);
			object.put("updatedAt", LongConnectionHelper.getInstance()
					.getCurrentPedometer().getUpdatedAt());
			PedometerService.getInstance().putChangedValueToServer(
					pedometerListemer, object);
			if (isFirstLogin) {
				DeviceManager.getDefault().setNeedToSync(true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yo_contact_list);
		setupActionBar();

		initValues();
		setUpViews();
	}

	/**
	 * Handles the pedometer upload result: an error only dismisses the progress dialog, while a
	 * success may refresh updatedAt.
	 */
	private RequestListener<PedometerRequest> pedometerListemer = new RequestListener<PedometerRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "update pedometer onErrorResponse");

			DialogUtils.dismissProgress(YoContactListActivity.this);
		}

		@Override
		public void onResponse(PedometerRequest request) {
			Log.d(TAG, "update pedometer onResponse");

			int statusCode = request.returnRespResult();
			// Only result codes 1000 or 1001 copy the server's updatedAt onto the pedometer and
			// save it again.
			if (statusCode == 1000
					|| statusCode == 1001) {
				current.setUpdatedAt(request.pedometer.getUpdatedAt());
				QueryManagerX.getInstance().save(current);
			}
		}
	};

}
