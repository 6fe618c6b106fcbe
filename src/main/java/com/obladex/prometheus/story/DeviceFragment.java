/*
 * Shows the current tracker, the user's other devices and the editable device settings: clock
 * display, activity tagging or button commands, auto sleep and wearing position. LoadDataTask
 * reads the pedometer, profile and settings from local services off the UI thread. initStatus then
 * copies each setting into an origin/edit pair, and initViews binds the views to those values. The
 * toggle and pager listeners change only the edit values, so a pending change is any pair that
 * differs. When the options menu is destroyed, UpdateDataTask saves the changed values locally and
 * sends only the changed fields to the server; without a network, showNetworkErrorDialog copies
 * the edits into the origins instead. Tracker events reach onDeviceChange through DeviceUtils and
 * refresh the device card, reload the data or restart a sync.
 */
package com.obladex.prometheus.story;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.FlashActivityTaggingActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.LinkAppsActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.SpotifyIntegrationHelper;
import com.obladex.prometheus.longconnection.YoIntegrationHelper;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.story.service.SettingsService;
import com.obladex.prometheus.userevent.EventListener;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DeviceUtils;
import com.obladex.prometheus.utils.DeviceUtils.OnDeviceChangeListener;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.view.widget.HorizontalSingleActivator;
import com.obladex.prometheus.view.widget.HorizontalSingleActivator.ActivatableItem;
import com.obladex.prometheus.view.widget.HorizontalSingleActivator.OnItemActivatedListener;
import com.obladex.prometheus.widgets.AddDevicesDialog;
import com.obladex.prometheus.widgets.AddDevicesDialog.OnChooseDeviceListener;
import com.obladex.prometheus.widgets.DeviceCardView;
import com.obladex.prometheus.widgets.DeviceCardView.OnDeviceNameClickListener;
import com.obladex.prometheus.widgets.DeviceCardView.OnSyncClickListener;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineDialogBuilder.OnClickOnShineDialog;
import com.obladex.prometheus.widgets.Snackbar;
import com.obladex.prometheus.widgets.ToggleView;
import com.obladex.prometheus.widgets.ToggleView.OnToggleViewChangeListener;
import com.obladex.prometheus.widgets.WearingPositionCardView;
import com.obladex.prometheus.widgets.WearingPositionCardView.OnPositionSelectedListener;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves three roles. It is the click listener for the fragment's buttons and the device-change
 * listener registered with DeviceUtils in setupEvents. It is also the ShineDialogBuilder delegate,
 * and each dialog's tag chooses the branch taken in onClick(TextView, int, int).
 */
public class DeviceFragment extends Fragment implements OnClickListener, OnDeviceChangeListener, OnClickOnShineDialog {
	private final String TAG = "DeviceFragment";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * REQUEST_ENABLE_BT is public, so code outside this class can refer to it.
     */
    private static final int REQUEST_DEVICE_SETUP = 0x01;
    private static final int REQUEST_SWITCH_DEVICE = 0X02;
    public static final int REQUEST_ENABLE_BT = 0x03;
    private static final int REQUEST_CHOOSE_TAGGING_TYPE = 0X04;

	/**
	 * Tags attached to the alert dialogs through setTag. They come back as the tag argument of
	 * onClick(TextView, int, int), where they decide whether the bookmark is committed and whether
	 * a sync may start.
	 */
	private static final int DIALOG_TAG_NEED_SYNC = 0x00;
	private static final int DIALOG_TAG_NEED_SYNC_BUTTON_COMMAND = 0x01;
	private static final int DIALOG_TAG_NETWORK_ERROR = 0x02;
	
	private Activity context;
	private Pedometer currentPedometer;
	private Profile profile;
	private Settings settings;
	private PedometerService pedometerService;
	private ProfileService profileService;
	private SettingsService settingsService;
	/**
	 * A position in the current mTaggingTypeItems list, not a tagging type code. It stays -1 until
	 * the pager reports an activation.
	 */
	private int lastSelectTaggingIndex = -1;
	/**
	 * Each origin/edit pair works the same way. The origin holds the value read in initStatus or
	 * last committed, and the edit holds what the controls show now. The is...Changed checks
	 * compare the two.
	 */
	private boolean originActivityTaggingEnabled = false; // button commands
	private boolean editActivityTaggingEnabled = false;
    /**
     * Tagging type codes are the taggingType values of TaggingTypeItem: 0, 1, 2, 3, 5, 6 and 7,
     * plus 100 for sleep.
     */
    private int originTaggingType = 0;
    private int editTaggingType = 0;
    private boolean originAutoSleepState = true;
    private boolean editAutoSleepState = true;
    /**
     * Clock codes as set by the toggles and initDisplayViews: 0 means the clock is hidden, 1 means
     * clock shown with progress first, and 2 means clock shown with clock first.
     */
    private int originShowClock;
    private int editShowClock;
    /**
     * Holds the value returned by DeviceUtils.turnOnBookmark, which is stored on the pedometer.
     * updatePedometer sends it as "bookmarkState", so it must be computed before updatePedometer
     * runs.
     */
    private int bookmarkState;

    private String originWearingPosition;
    private String editWearingPosition;
    /**
     * isSettingsChanged and updateSettings read this flag for the tagging type; they do not
     * compare editTaggingType with originTaggingType.
     */
    private boolean STATUS_ACTIVITY_TAGGING_CHANGE = false;
	private boolean STATUS_WEARING_POSITION_CHANGE = false;

	/**
	 * Null until onCreateOptionsMenu runs with a current pedometer; onDeviceChange checks for null
	 * before hiding it.
	 */
	private MenuItem saveMenu;
	private DeviceCardView activeDeviceCard;
    private WearingPositionCardView wearingPositionCard;
    private LinearLayout inactiveDevicesContainer;
	private ImageView addDevice;
	private ImageButton doublePress;
	private ImageButton triplePress;
	private ImageButton pressHold;
	private ToggleView enableButtonCommands;
	private ToggleView enableActivityTagging;
	private ToggleView enableShowClock;
	private ToggleView orderProgressFirst;
	private ToggleView orderClockFirst;
    private ToggleView enableAutoSleep;
    private HorizontalSingleActivator mPager;
    private LinearLayout activityTaggingLayout;
    private LinearLayout currentDeviceLayout;
    private LinearLayout noDeviceLayout;
    private LinearLayout buttonCommandLayout;
	private RelativeLayout disableButtonCommandMask;
	private RelativeLayout disableActivityTaggingMask;
	private TextView serialTv;
	private LinearLayout removeThisDevice;
	private TextView showMyDeviceTv;
    private Snackbar snackbar;
    /**
     * Set on the background thread by LoadDataTask. Once it is true and a pedometer exists,
     * onActivityCreated rebinds from the fields already held instead of loading again.
     */
    private boolean dataLoaded = false;
    /**
     * One slot shared by the three alert builders. A new alert is built only when none is showing,
     * so at most one of them is visible, and onClick dismisses whichever is held here.
     */
    private AlertDialogWrapper alertDialog;

    /**
     * Points to one of the two lists below. With auto sleep on it uses the list without sleep;
     * with auto sleep off it uses the list that has sleep (type 100) as the last item.
     * getIndexOfTaggingType searches this list, so it must be set before that is called.
     */
    private List<TaggingTypeItem> mTaggingTypeItems;
    private List<TaggingTypeItem> mTaggingTypeItemsWithoutSleep;
    private List<TaggingTypeItem> mTaggingTypeItemsWithSleep;


	/**
	 * Filled by loadData. The first active device becomes currentPedometer, and each inactive one
	 * gets its own card in buildInactiveDeviceList.
	 */
	private List<Pedometer> activeDevices;
	private List<Pedometer> inactiveDevices;

    /**
     * Stores the activated position and compares it with the index of originTaggingType in the
     * current list. For example, with origin type 1 (running) at index 1, activating index 2 sets
     * editTaggingType to 6 (basketball) and raises the flag. Going back to index 1 clears the flag
     * again, and the leftover 6 is then ignored by updateSettings.
     */
    private OnItemActivatedListener mOnItemActivatedListener = new OnItemActivatedListener() {

        @Override
        public void onItemActivated(int position, ActivatableItem activatableItem) {
            int taggingType = ((TaggingTypeItem) activatableItem).taggingType;
            lastSelectTaggingIndex = position;
            if (getIndexOfTaggingType(originTaggingType) != lastSelectTaggingIndex) {
                editTaggingType = taggingType;
                if (!STATUS_ACTIVITY_TAGGING_CHANGE) {
                    STATUS_ACTIVITY_TAGGING_CHANGE = true;
                }
            } else {
                STATUS_ACTIVITY_TAGGING_CHANGE = false;
            }
        }
    };
	
	/**
	 * Result codes 1000 and 1001 count as success. The server id and updatedAt from the response
	 * are copied onto currentPedometer and saved, so the next request built from it carries the
	 * newer updatedAt.
	 */
	private RequestListener<PedometerRequest> updatePedometerListener = new RequestListener<PedometerRequest>() {
		
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			Log.d(TAG, "update pedometer error");
		}

        @Override
        public void onResponse(PedometerRequest request) {
            int code = request.returnRespResult();
            if (1000 == code || 1001 == code) {
                currentPedometer.setServerId(request.pedometer.getServerId());
                currentPedometer.setUpdatedAt(request.pedometer.getUpdatedAt());
                pedometerService.saveOrUpdate(currentPedometer);
            }
        }
	};
	
	/**
	 * On success codes 1000 or 1001, only the server's updatedAt is copied onto the profile and
	 * saved locally. updateProfile reads that value into its next request.
	 */
	private RequestListener<ProfileRequestX> updateProfileListener = new RequestListener<ProfileRequestX>() {
		
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			Log.d(TAG, "update profile error");
		}

        @Override
        public void onResponse(ProfileRequestX request) {
            int code = request.returnRespResult();
            if (1000 == code || 1001 == code) {
                profile.setUpdatedAt(request.profile.getUpdatedAt());
                profileService.saveOrUpdate(profile);
            }
        }
	};

    /**
     * A successful settings response needs no local step, because updateSettings has already saved
     * the new settings; only errors are logged.
     */
    private RequestListener<SettingsRequest> settingsRequestListener = new RequestListener<SettingsRequest>() {
        @Override
        public void onResponse(SettingsRequest response) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "update settings error");
        }
    };

	// X Callbacks
	// =============================================================================================

	private OnSyncClickListener onSyncClickListener = new OnSyncClickListener() {
		
		@Override
		public void OnSyncClick() {
			if (isShowClockChange() || originActivityTaggingEnabled != editActivityTaggingEnabled) {
				// update the pedometer
				if (isShowClockChange()) {
					currentPedometer.setClockState(editShowClock);
				}
				if (originActivityTaggingEnabled != editActivityTaggingEnabled) {
					bookmarkState = DeviceUtils.getInstance(context).turnOnBookmark(editActivityTaggingEnabled);
					currentPedometer.setBookmarkState(bookmarkState);
				}
				pedometerService.saveOrUpdate(currentPedometer);
                resetOriginPedometerStatus();
			}
			// The sync starts whether or not anything was pending.
			DeviceUtils.getInstance(context).startManualSync();
		};
	};

	private OnDeviceNameClickListener onDeviceNameClickListenr = new OnDeviceNameClickListener() {

		@Override
		public void onDeviceNameClick() {
			/*
			 * We need to show the save menu in actionbar here.
			 * User can restore the changed device alias or save it to server.
			 */
			setOptionItemStatus(true);
		}
	};

	// =============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The service singletons and tagging lists are set up once per fragment instance, before
        // any view exists.
        super.onCreate(savedInstanceState);
        pedometerService = PedometerService.getInstance();
        profileService = ProfileService.getInstance();
        settingsService = SettingsService.getInstance();
        /*
         * data source
         */
        mTaggingTypeItemsWithoutSleep = generateTaggingTypeItemsWithoutSleep();
        // A new list copied from the first, so appending sleep below leaves
        // mTaggingTypeItemsWithoutSleep at its seven items.
        mTaggingTypeItemsWithSleep = new ArrayList<TaggingTypeItem>(mTaggingTypeItemsWithoutSleep);
        // Sleep uses tagging type 100 and always sits last, at index 7 of the eight-item list.
        mTaggingTypeItemsWithSleep.add(new TaggingTypeItem(R.drawable.shine_tagging_sleep_unselect, R.drawable.shine_tagging_sleep, R.string.sleep, 100));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_x_device, container, false);

		// Enables the options menu callbacks. onDestroyOptionsMenu is where pending edits get
		// committed.
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // setupViews looks views up through the activity rather than rootView, so it needs the
        // fragment's view already attached; onActivityCreated runs late enough for that.
        setupViews();
        setupEvents();
        // When the view is recreated with data already loaded, the held fields are rebound.
        // Otherwise a load runs on the thread pool executor and binds the views in onPostExecute.
        if (dataLoaded && currentPedometer != null) {
            initStatus();
            initViews();
        } else {
            Log.d(TAG, "onActivityCreated: start load data.");
            new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	};

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestory");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
        // Check if we need to show need sync dialog.
        if (DeviceManager.getDefault().getNeedToSync()) {
            // The button-command icons are refreshed before the dialog appears. The flag is then
            // cleared, so each request shows the dialog on one resume only.
            refreshAppViews();
            showNeedSyncRequest();
            DeviceManager.getDefault().setNeedToSync(false);
        }
	}

	/**
	 * Public so the host can call it. It drops the alias being edited and hides the save item
	 * without sending anything.
	 */
	public void onBackPressed() {
		activeDeviceCard.refreshDeviceNameViews(false);
		setOptionItemStatus(false);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // With no current pedometer, no menu is inflated and no battery warning appears; saveMenu
        // stays as it was.
        if (currentPedometer == null) {
            Log.d(TAG, "current pedometer is null, we will not create option menu");
            return;
        }
        // Clearing first keeps the items from being added twice when the menu is created again.
        menu.clear();
        inflater.inflate(R.menu.device_profile, menu);
        saveMenu = menu.findItem(R.id.menu_save);

        // A battery level below 10 shows a dismissable snackbar with the same 10 formatted into
        // its text. The add-device button is hidden while the snackbar shows and restored when it
        // is dismissed.
        if (currentPedometer != null && currentPedometer.getBatteryLevel() < 10) {
            snackbar = Snackbar.with(context);
            snackbar.eventListener(new EventListener() {
                @Override
                public void onDismiss(int duration) {
                    addDevice.setVisibility(View.VISIBLE);
                }

                @Override
                public void onShow(int duration) {
                    addDevice.setVisibility(View.GONE);
                }
            });
            snackbar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.text(String.format(getString(R.string.replace_battery), 10)).show(context);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
		// Closes alias editing and hides save. updateAlias then saves the new name and sends it
		// only if the card reports that the name changed.
		case R.id.menu_save:
			activeDeviceCard.refreshDeviceNameViews(false);
			setOptionItemStatus(false);
			updateAlias();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
		Log.d(TAG, "onDestroyOptionsMenu");
		// if in editing status, we will restore the changes
		if (activeDeviceCard.isEditingDeviceName()) {
			activeDeviceCard.refreshDeviceNameViews(false);
		}
		// dismiss battery snackbar
		if (snackbar != null) {
			snackbar.dismiss();
		}
		// check if we need to save the changes to local and server
		if (isProfileChanged() || isSettingsChanged() || isPedometerChanged()) {
			if (PrometheusUtils.isNetworkAvailable()) {
				new UpdateDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				showNetworkErrorDialog();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		switch (requestCode) {
		case REQUEST_DEVICE_SETUP:
		case REQUEST_SWITCH_DEVICE:
			// After a successful setup or device switch, the device lists are reloaded and a
			// manual sync starts.
			if (resultCode == Activity.RESULT_OK) {
				new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                DeviceUtils.getInstance(context).startManualSync();
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				ToastUtils.showToast(context, R.string.toast_bluetooth_has_turn_on);
			} else {
				ToastUtils.showToast(context, R.string.toast_problem_on_bt);
			}
			break;
		case REQUEST_CHOOSE_TAGGING_TYPE:
			if (resultCode == Activity.RESULT_OK) {
                // Falls back to 0 if the extra is missing. Only a type that differs from the
                // origin raises the flag; choosing the original type again leaves the flag as it
                // was.
                editTaggingType = data.getIntExtra("TAGGING_TYPE", 0);
                Log.d(TAG, "edit tagging type is " + editTaggingType);
                refreshActivityTaggingImage(DeviceUtils.getActivityTaggingImagebyType(editTaggingType));
                if (editTaggingType != originTaggingType) {
                    STATUS_ACTIVITY_TAGGING_CHANGE = true;
                }
            }
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.double_command_button:
			// Double press passes 20 and triple press passes 21 as a short COMMAND_TYPE extra.
			// LinkAppsActivity is started without a result, so its changes only show the next time
			// refreshAppViews runs.
			goToLinkApps((short) 20);
			break;
		case R.id.triple_command_button:
			goToLinkApps((short) 21);
			break;
		case R.id.press_hold_button:
            // Opens the tagging-type chooser, whose result comes back to onActivityResult as
            // REQUEST_CHOOSE_TAGGING_TYPE.
            goToActivityTagging();
			break;
		case R.id.add_device_bt:
			showAddDevicesDialog();
			break;
		case R.id.show_my_device_tv:
			DeviceUtils.getInstance(context).showMyDevice();
			break;
		case R.id.remove_device_ll:
			DeviceUtils.getInstance(context).attamptUnlinkDevice();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDeviceChange(int type) {
		Log.d(TAG, "onDeviceChange: change type is " + type);
		switch (type) {
		case DeviceUtils.DEVICE_CHANGE_UNLINK_CURRENT_DEVICE:
		    // showCurrentDeviceView(false) also sets currentPedometer to null, here and in
		    // DeviceUtils.
		    showCurrentDeviceView(false);
	        if (saveMenu != null) {
                saveMenu.setVisible(false);
            }
	        // The no-device layout appears only when no other devices remain either.
	        if (inactiveDevices.size() == 0) {
	            noDeviceLayout.setVisibility(View.VISIBLE);
	        }
			break;
		case DeviceUtils.DEVICE_CHANGE_SWITCHED_DEVICE:
			// Same follow-up as a successful setup: close the progress dialog, reload the lists
			// and start a sync.
			DialogUtils.dismissProgress(context);
			new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			DeviceUtils.getInstance(context).startManualSync();
			break;
		case DeviceUtils.DEVICE_CHANGE_MANUAL_SYNC:
		    // The controls are re-enabled first. The pedometer is then read again so DeviceUtils,
		    // LongConnectionHelper and the card all hold the object the sync saved, not the one
		    // loaded earlier.
		    refreshViews(false);
		    // the sync stored what it read from the tracker (battery, sync times, updatedAt)
		    currentPedometer = pedometerService.getCurrentPedometer();
		    DeviceUtils.getInstance(context).setCurrentPedometer(currentPedometer);
		    LongConnectionHelper.getInstance().setCurrentPedometer(currentPedometer);
            activeDeviceCard.resetCurrentPedometer();
			activeDeviceCard.refreshLastSyncTime();
			break;
		case DeviceUtils.DEVICE_CHANGE_NETWORK_ERROR:
			DialogUtils.dismissProgress(context);
			break;
		case DeviceUtils.DEVICE_CHANGE_SYNCING:
			// While syncing, the card is told to hide its frame, and show-my-device and remove are
			// dimmed to half opacity and made unclickable until a sync result arrives.
			refreshViews(true);
			break;
		case DeviceUtils.DEVICE_CHANGE_SYNC_FAILURE:
			refreshViews(false);
			break;
		case DeviceUtils.DEVICE_CHANGE_OTA_START:
			// The OTA start and end events only switch the card's OTA display on or off.
			activeDeviceCard.refreshOTA(true);
			break;
		case DeviceUtils.DEVICE_CHANGE_OTA_END:
			activeDeviceCard.refreshOTA(false);
			break;
		default:
			break;
		}
	}

	// =========================================================================
	// Init and Setup
	// =========================================================================

	private void setupViews() {
		// context is first assigned here. Every later call that uses context, including the
		// DeviceUtils singleton lookups, depends on setupViews having run.
		context = getActivity();
		activeDeviceCard = (DeviceCardView) context.findViewById(R.id.active_device_card);
        wearingPositionCard = (WearingPositionCardView) context.findViewById(R.id.wearing_position_card);
		addDevice = (ImageView) context.findViewById(R.id.add_device_bt);
		doublePress = (ImageButton) context.findViewById(R.id.double_command_button);
		triplePress = (ImageButton) context.findViewById(R.id.triple_command_button);
		pressHold = (ImageButton) context.findViewById(R.id.press_hold_button);
		enableButtonCommands = (ToggleView) context.findViewById(R.id.enable_button_commands);
		enableActivityTagging = (ToggleView) context.findViewById(R.id.activity_tagging);
		enableShowClock = (ToggleView) context.findViewById(R.id.show_clock);
		orderProgressFirst = (ToggleView) context.findViewById(R.id.order_progress_first);
		orderClockFirst = (ToggleView) context.findViewById(R.id.order_clock_first);
        enableAutoSleep = (ToggleView) context.findViewById(R.id.enable_auto_sleep);
        mPager = (HorizontalSingleActivator) context.findViewById(R.id.activity_tagging_pager);
		activityTaggingLayout = (LinearLayout) context.findViewById(R.id.activity_tagging_ll);
		currentDeviceLayout = (LinearLayout) context.findViewById(R.id.current_device_ll);
		buttonCommandLayout = (LinearLayout) context.findViewById(R.id.button_command_ll);
		disableButtonCommandMask = (RelativeLayout) context.findViewById(R.id.disable_button_command_mask);
        disableActivityTaggingMask = (RelativeLayout) context.findViewById(R.id.disable_activity_tagging_mask);
		serialTv = (TextView) context.findViewById(R.id.serial_number_tv);
		removeThisDevice = (LinearLayout) context.findViewById(R.id.remove_device_ll);
		showMyDeviceTv = (TextView) context.findViewById(R.id.show_my_device_tv);
		inactiveDevicesContainer = (LinearLayout) context.findViewById(R.id.inactive_device_container);
		noDeviceLayout= (LinearLayout) context.findViewById(R.id.no_device_layout);
	}

	private void setupEvents() {
		addDevice.setOnClickListener(this);
		doublePress.setOnClickListener(this);
		triplePress.setOnClickListener(this);
		pressHold.setOnClickListener(this);
		removeThisDevice.setOnClickListener(this);
        showMyDeviceTv.setOnClickListener(this);

		wearingPositionCard.setPositionSelectedListener(new OnPositionSelectedListener() {
			
			@Override
			public void onPositionSelected(int index, String editValue) {
                // Updates the edit value and sets the flag from a case-insensitive comparison with
                // the origin position.
                editWearingPosition = editValue;

                if (isProfileChanged()) {
                    if (!STATUS_WEARING_POSITION_CHANGE) {
                        STATUS_WEARING_POSITION_CHANGE = true;
                    }
                } else {
                    STATUS_WEARING_POSITION_CHANGE = false;
                }
			}
		});

		enableButtonCommands.setOnToggleViewChangeListener(new OnToggleViewChangeListener() {

			@Override
			public void onCheckedChange(ToggleView view, boolean checked) {
				// The button-commands toggle writes the same editActivityTaggingEnabled as the
				// tagging toggle; initViews shows only one of the two, depending on whether the
				// device is a Flash. It then asks for a sync with the button-command tag, and
				// either answer commits the bookmark in onClick.
				editActivityTaggingEnabled = checked;
				refreshButtonCommandView(checked);
				showNeedButtonCommandSyncRequest();
			}
		});

		enableActivityTagging.setOnToggleViewChangeListener(new OnToggleViewChangeListener() {

			@Override
			public void onCheckedChange(ToggleView view, boolean checked) {
				editActivityTaggingEnabled = checked;
				refreshActivityTaggingViews(checked);
			}
		});

		enableShowClock.setOnToggleViewChangeListener(new OnToggleViewChangeListener() {

			@Override
			public void onCheckedChange(ToggleView view, boolean checked) {
				// refreshShowClockViews sets editShowClock to 1 or 0 and shows or hides the order
				// toggles.
				refreshShowClockViews(checked);
			}
		});
		
		orderProgressFirst.setOnToggleViewChangeListener(new OnToggleViewChangeListener() {
			
			@Override
			public void onCheckedChange(ToggleView view, boolean checked) {
                // The two order toggles act as a pair. Checking one sets its code (1 for progress
                // first, 2 for clock first) and unchecks the other; unchecking changes no code.
                if (checked) {
                    editShowClock = 1;
                    orderClockFirst.setChecked(false);
				}
			}
		});
		
		orderClockFirst.setOnToggleViewChangeListener(new OnToggleViewChangeListener() {
			
			@Override
			public void onCheckedChange(ToggleView view, boolean checked) {
                if (checked) {
                    editShowClock = 2;
                    orderProgressFirst.setChecked(false);
                }
			}
		});

        enableAutoSleep.setOnToggleViewChangeListener(new OnToggleViewChangeListener() {
            @Override
            public void onCheckedChange(ToggleView view, boolean checked) {
                // Turning auto sleep on removes the sleep item from the pager, and turning it off
                // adds it. The previous position is kept if it still fits; otherwise position 0 is
                // used. For example, sleep at index 7 with auto sleep turned on leaves seven
                // items, and since 7 is not less than 7 walking at index 0 is activated. The last
                // item is activated first, then the chosen position.
                editAutoSleepState = checked;
                if (editAutoSleepState) {
                    mTaggingTypeItems = mTaggingTypeItemsWithoutSleep;
                } else {
                    mTaggingTypeItems = mTaggingTypeItemsWithSleep;
                }
                mPager.setActivatableItems(mTaggingTypeItems);
                int position = 0;
                if (lastSelectTaggingIndex < mTaggingTypeItems.size()) {
                    position = lastSelectTaggingIndex;
                }
                mPager.setActivatedItem(mTaggingTypeItems.size() - 1);
                mPager.setActivatedItem(position);
            }
        });

        mPager.setOnItemActivatedListener(mOnItemActivatedListener);
		// Registers this fragment on the shared DeviceUtils instance, so every onDeviceChange
		// event below arrives through it.
		DeviceUtils.getInstance(context).setOnDeviceChangeListener(this);
	}

	private void initStatus() {
		// Each origin is set equal to its edit, so right after this nothing counts as pending.
		// profile is dereferenced directly, which requires loadData to have run.
		originActivityTaggingEnabled = DeviceUtils.getInstance(context).isBookmarkOn();
		editActivityTaggingEnabled = originActivityTaggingEnabled;

        editAutoSleepState = getAutoSleepState();
        originAutoSleepState = editAutoSleepState;

        editTaggingType = getTaggingType();
        originTaggingType = editTaggingType;
        Log.d(TAG, "origin tagging type is " + originTaggingType);

        editWearingPosition = profile.getWearingPosition();
        originWearingPosition = editWearingPosition;

		// Without a pedometer, both clock values keep whatever they held before.
		if (currentPedometer != null) {
            editShowClock = currentPedometer.getClockState();
            originShowClock = editShowClock;
		}
	}
	
	private void initViews() {
        Log.d(TAG, "initial views");
        // initViews must follow initStatus, because it binds the origin and edit values that
        // initStatus sets.
        if (currentPedometer == null) {
            // no pedometer is bonded to current user.
            Log.d(TAG, "current Pedometer is null!");
            showCurrentDeviceView(false);
        } else {
            noDeviceLayout.setVisibility(View.GONE);
            showCurrentDeviceView(true);
            activeDeviceCard.setPedometer(currentPedometer);
            activeDeviceCard.setSyncClickListener(onSyncClickListener);
			activeDeviceCard.setDevcieNameClickListener(onDeviceNameClickListenr);
            wearingPositionCard.setPosition(originWearingPosition);
            serialTv.setText(String.format(context.getResources().getString(R.string.serial_number), currentPedometer.getSerialNumberString()));
            // The clock toggles are bound from the origin code; initDisplayViews may rewrite
            // editShowClock along the way.
            initDisplayViews(originShowClock);
            enableAutoSleep.setChecked(originAutoSleepState);
            // Flash devices get the button-command section and no tagging pager or auto-sleep
            // toggle. Other devices get the tagging pager and the auto-sleep toggle, and the
            // button-command section is hidden.
            if (DeviceManager.getDefault().isFlashDevice(currentPedometer)) {
                showMyDeviceTv.setText(R.string.show_my_flash);
				activityTaggingLayout.setVisibility(View.GONE);
                buttonCommandLayout.setVisibility(View.VISIBLE);
                enableAutoSleep.setVisibility(View.GONE);
                
				enableButtonCommands.setChecked(editActivityTaggingEnabled);
				enableButtonCommands.showButtonLine(false);
				refreshButtonCommandView(editActivityTaggingEnabled);
				refreshAppViews();
            } else {
                showMyDeviceTv.setText(R.string.show_my_shine);
                activityTaggingLayout.setVisibility(View.VISIBLE);
                enableAutoSleep.setVisibility(View.VISIBLE);
                // The list has to be chosen before setActivatableItems and before
                // initActivityTaggingViews, because the index lookup searches mTaggingTypeItems.
                if (editAutoSleepState) {
                    mTaggingTypeItems = mTaggingTypeItemsWithoutSleep;
                } else {
                    mTaggingTypeItems = mTaggingTypeItemsWithSleep;
                }
                mPager.setActivatableItems(mTaggingTypeItems);
				enableActivityTagging.setChecked(editActivityTaggingEnabled);
				enableActivityTagging.showButtonLine(false);
				initActivityTaggingViews(editActivityTaggingEnabled);
				buttonCommandLayout.setVisibility(View.GONE);
            }
        }
        /*
         * Build up inactive device list
         */
        buildInactiveDeviceList();
	}

	/**
	 * Runs on a background thread and only assigns fields, which onPostExecute reads on the UI
	 * thread. When no active device exists, currentPedometer stays null, because
	 * LoadDataTask.onPreExecute has already cleared it.
	 */
	private void loadData() {
		Log.d(TAG, "loadData");
		activeDevices = pedometerService.getDisplayDevices(true);
		inactiveDevices = pedometerService.getDisplayDevices(false);
		settings = settingsService.getLastSettings();
		profile = profileService.getCurrentProfile();
		if (activeDevices != null && activeDevices.size() > 0) {
			currentPedometer = activeDevices.get(0);
			DeviceUtils.getInstance(context).setCurrentPedometer(currentPedometer);
		} else {
			Log.d(TAG, "current pedometer is null ");
		}
        // Applied to both lists after they are read, so the cards built from them display a
        // filled-in alias.
        DeviceUtils.fillEmptyDeviceAlias(activeDevices, inactiveDevices);
	}

	private void setOptionItemStatus(boolean visible) {
		if (visible) {
			// Assumes saveMenu exists. That holds once onCreateOptionsMenu has run with a current
			// pedometer.
			saveMenu.setVisible(true);
		} else {
			saveMenu.setVisible(false);
		}
	}
	
	private void initDisplayViews(int displayMode) {
		// Both order toggles are set with setCheckOnce(true), and the button line under
		// progress-first is hidden, before any state is applied.
		orderClockFirst.setCheckOnce(true);
		orderProgressFirst.setCheckOnce(true);
		orderProgressFirst.showButtonLine(false);

        // Cases 0 and 1 get editShowClock set by refreshShowClockViews itself. In case 2,
        // refreshShowClockViews(true) sets 1, so the code is put back to 2 afterwards. Any other
        // code leaves the toggles as they were.
        switch (displayMode) {
            case 0:
			enableShowClock.setChecked(false);
			orderProgressFirst.setChecked(true);
			orderClockFirst.setChecked(false);
			refreshShowClockViews(false);
                break;
            case 1:
			enableShowClock.setChecked(true);
			orderProgressFirst.setChecked(true);
			orderClockFirst.setChecked(false);
			refreshShowClockViews(true);
                break;
            case 2:
			enableShowClock.setChecked(true);
			orderProgressFirst.setChecked(false);
			orderClockFirst.setChecked(true);
			refreshShowClockViews(true);
			editShowClock = 2;
                break;
            default:
                break;
        }
	}

	private void initActivityTaggingViews(boolean enableTask) {
        // When disabled, the mask covers the pager, swiping stops and item 0 is activated. When
        // enabled, the stored type's index is activated, which is -1 for type 100 while the list
        // without sleep is in use.
        disableActivityTaggingMask.setVisibility(enableTask ? View.GONE : View.VISIBLE);
        mPager.enableSwipe(enableTask);
        if (enableTask) {
            int initialPosition = getIndexOfTaggingType(editTaggingType);
            Log.d(TAG, "initActivityTaggingViews init pos is " + initialPosition);
            mPager.setActivatedItem(initialPosition);
        } else {
            mPager.setActivatedItem(0);
        }
	}

	private void refreshShowClockViews(boolean isShow) {
        if (isShow) {
            // Showing the clock always starts from code 1 (progress first). Hiding it sets 0,
            // leaves progress-first checked, and makes both order toggles unclickable and gone.
            editShowClock = 1;
            orderProgressFirst.setClickable(true);
            orderClockFirst.setClickable(true);
            orderClockFirst.setVisibility(View.VISIBLE);
            orderProgressFirst.setVisibility(View.VISIBLE);
        } else {
            editShowClock = 0;
            orderProgressFirst.setChecked(true);
            orderClockFirst.setChecked(false);
            orderProgressFirst.setClickable(false);
            orderClockFirst.setClickable(false);
            orderProgressFirst.setVisibility(View.GONE);
            orderClockFirst.setVisibility(View.GONE);
        }
    }

	private void refreshViews(boolean hideFrame) {
		// Called with true while syncing and with false after a sync ends or fails; only the card
		// and the two device actions change.
		activeDeviceCard.refresh(hideFrame);
		if (hideFrame) {
			showMyDeviceTv.setAlpha(0.5f);
			removeThisDevice.setAlpha(0.5f);
			showMyDeviceTv.setClickable(false);
			removeThisDevice.setClickable(false);
		} else {
			showMyDeviceTv.setAlpha(1f);
			removeThisDevice.setAlpha(1f);
			removeThisDevice.setClickable(true);
			showMyDeviceTv.setClickable(true);
		}
	}

	// =========================================================================
	// Get
	// =========================================================================

	public boolean isEditingAlias() {
		// Safe to call before setupViews has run, because it answers false until the card has been
		// looked up.
		if (activeDeviceCard != null) {
			return activeDeviceCard.isEditingDeviceName();
		}
		return false;
	}

    // =========================================================================
    // Activity Tagging Data
    // =========================================================================

    public int getTaggingType() {
        // The tagging type is stored in settings as the default triple tap; without settings, 0
        // (walking) is used.
        if (settings != null) {
            return settings.getDefaultTripleTap();
        }
        return 0;
    }

    public boolean getAutoSleepState() {
        // Without settings, auto sleep is treated as on, which selects the list without sleep.
        if (settings != null) {
            return settings.isAutoSleepState();
        } else {
            return true;
        }
    }

	// =========================================================================
	// Check Point
	// =========================================================================

    private boolean isProfileChanged() {
        boolean isChanged = false;
        // A null edit value never counts as a change. The comparison ignores case, so "wrist"
        // against "WRIST" is unchanged, and updateProfile upper-cases the value before saving.
        if (editWearingPosition != null) {
            if (!editWearingPosition.equalsIgnoreCase(originWearingPosition)) {
                isChanged = true;
            }
        }
        Log.d(TAG, "wearing position is changed " + isChanged);
        return isChanged;
    }

    private boolean isShowClockChange() {
        return originShowClock != editShowClock;
    }

    private boolean isPedometerChanged() {
        // Covers the two fields stored on the pedometer itself: the clock code and the bookmark
        // enabled state.
        return isShowClockChange() || originActivityTaggingEnabled != editActivityTaggingEnabled;
    }

    private boolean isSettingsChanged() {
        // Covers the two fields stored in settings: the tagging type, through the flag, and auto
        // sleep.
        return STATUS_ACTIVITY_TAGGING_CHANGE || originAutoSleepState != editAutoSleepState;
    }

	// =========================================================================
	// Reset
	// =========================================================================
	
	private void resetCurrentPedometer() {
		// Clears the current device both here and in the DeviceUtils singleton, so the two agree.
		currentPedometer = null;
		DeviceUtils.getInstance(context).setCurrentPedometer(null);
	}
	
	private void resetOriginPedometerStatus() {
        // Copying edit into origin makes isShowClockChange and isPedometerChanged false until the
        // user edits again.
        originShowClock = editShowClock;
        originActivityTaggingEnabled = editActivityTaggingEnabled;
	}

    private void resetOriginSettingsStatus() {
        // Also clears the tagging flag, which isSettingsChanged reads in place of a type
        // comparison.
        originTaggingType = editTaggingType;
        originAutoSleepState = editAutoSleepState;
        STATUS_ACTIVITY_TAGGING_CHANGE = false;
    }

    private void resetOriginWearingPosition() {
        originWearingPosition = editWearingPosition;
        STATUS_WEARING_POSITION_CHANGE = false;
    }
	
	private void restoreChangedValues() {
        // Every edit value is copied into its origin, so no change remains pending, and initViews
        // then rebinds the controls from those origins.
        resetOriginPedometerStatus();
        resetOriginSettingsStatus();
        resetOriginWearingPosition();
		initViews();
	}

	// =========================================================================
	// Show
	// =========================================================================

	private void showCurrentDeviceView(boolean flag) {
		// Hiding also drops the current pedometer. LoadDataTask.onPreExecute and the unlink event
		// rely on that.
		if (flag) {
			currentDeviceLayout.setVisibility(View.VISIBLE);
		} else {
			currentDeviceLayout.setVisibility(View.GONE);
			resetCurrentPedometer();
		}
	}

	private void showAddDevicesDialog() {
		AddDevicesDialog dialog = new AddDevicesDialog(context);
		dialog.setChooseDeviceListener(new OnChooseDeviceListener() {

			@Override
			public void onChooseDevice(int deviceType) {
                goToDeviceSetup(deviceType);
			}
		});
		// Layout attributes are applied after show(). They make the dialog full width, wrapped in
		// height, anchored to the bottom, and without decor padding.
		dialog.show();
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
	}

	// =========================================================================
	// Refresh
	// =========================================================================

	private void refreshAppViews() {
		Log.d(TAG, "refresh app views");
		// Command slots 1 and 2 are read from LongConnectionHelper; the log lines call them the yo
		// and spotify command types. Both values are compared with equals, so they must not be
		// null.
		String yoCommandType = LongConnectionHelper.getInstance().getCommandType(1);
		String spotifyCommandType = LongConnectionHelper.getInstance().getCommandType(2);
        Log.d(TAG, "yo command type is " + yoCommandType);
        Log.d(TAG, "spotify command type is " + spotifyCommandType);
		// Both buttons and both helpers are first reset to unassigned, then set from the strings.
		// If both apps report the same press, the spotify check runs second and its icon wins.
		doublePress.setBackgroundResource(R.drawable.addapp);
		triplePress.setBackgroundResource(R.drawable.addapp);
		YoIntegrationHelper.getInstance().setLogined(false);
		SpotifyIntegrationHelper.getInstance().setLogined(false);
		// check if yo enabled
		if (yoCommandType.equals("doublePress")) {
			doublePress.setBackgroundResource(R.drawable.ic_yo_cirlcle);
			YoIntegrationHelper.getInstance().setLogined(true);
		} else if (yoCommandType.equals("triplePress")) {
			triplePress.setBackgroundResource(R.drawable.ic_yo_cirlcle);
			YoIntegrationHelper.getInstance().setLogined(true);
		}
		// check if spotify enabled
		if (spotifyCommandType.equals("doublePress")) {
			doublePress.setBackgroundResource(R.drawable.ic_spotify_circle);
			SpotifyIntegrationHelper.getInstance().setLogined(true);
		} else if (spotifyCommandType.equals("triplePress")) {
			triplePress.setBackgroundResource(R.drawable.ic_spotify_circle);
			SpotifyIntegrationHelper.getInstance().setLogined(true);
		}
		// The command types are stored on each helper whether or not a match was found.
		YoIntegrationHelper.getInstance().setCommandType(yoCommandType);
		SpotifyIntegrationHelper.getInstance().setCommandType(spotifyCommandType);
		// the button screens change and push the tab's pedometer, which takes the server's updatedAt
		LongConnectionHelper.getInstance().setCurrentPedometer(currentPedometer);
	}

	private void refreshButtonCommandView(boolean enableButtonCommands) {
		// Also sets the toggle to match. The mask and clickability of all three buttons follow
		// that state, and the press-hold image shows the edit tagging type.
		this.enableButtonCommands.setChecked(enableButtonCommands);
		disableButtonCommandMask.setVisibility(enableButtonCommands ? View.GONE : View.VISIBLE);
		doublePress.setClickable(enableButtonCommands);
		triplePress.setClickable(enableButtonCommands);
		pressHold.setClickable(enableButtonCommands);
		refreshActivityTaggingImage(DeviceUtils.getActivityTaggingImagebyType(editTaggingType));
	}

    private void refreshActivityTaggingImage(int imageId) {
        pressHold.setBackgroundResource(imageId);
    }

    private void refreshActivityTaggingViews(boolean enableTask) {
        // Same mapping as initActivityTaggingViews. It is used when the toggle changes, where the
        // position comes from editTaggingType.
        disableActivityTaggingMask.setVisibility(enableTask ? View.GONE : View.VISIBLE);
        mPager.enableSwipe(enableTask);
        if (enableTask) {
            int initialPosition = getIndexOfTaggingType(editTaggingType);
            mPager.setActivatedItem(initialPosition);
        } else {
            mPager.setActivatedItem(0);
        }
    }

	// =========================================================================
	// Go To
	// =========================================================================

    private void goToDeviceSetup(int type) {
		// deviceType comes from AddDevicesDialog and is sent as DEVICE_TYPE. A RESULT_OK comes
		// back as REQUEST_DEVICE_SETUP and triggers a reload and a sync.
		Intent intent = new Intent();
		intent.setClass(context, DeviceSetupActivity.class);
        intent.putExtra("DEVICE_TYPE", type);
		startActivityForResult(intent, REQUEST_DEVICE_SETUP);
	}

	private void goToLinkApps(short command) {
		// The command code is sent as a short COMMAND_TYPE extra.
		Intent intent = new Intent(context, LinkAppsActivity.class);
		intent.putExtra("COMMAND_TYPE", command);
		startActivity(intent);
	}

	private void goToActivityTagging() {
        // The chosen type returns in the TAGGING_TYPE extra and is handled in onActivityResult.
        startActivityForResult(new Intent(context, FlashActivityTaggingActivity.class), REQUEST_CHOOSE_TAGGING_TYPE);
	}

	// =========================================================================
	// Aleart
	// =========================================================================

	public void showNeedSyncRequest() {
		// Skipped when another alert is showing or DialogUtils declines. Button index 0 is "later"
		// and index 1 is "now", which onClick checks for. The dialog cannot be cancelled, so one
		// button must be pressed.
		if (alertDialog == null || !alertDialog.isShowing()) {
			if (DialogUtils.shouldShowAlert(context)) {
                alertDialog = new ShineDialogBuilder(context, new String[] {context.getString(R.string.alert_sync_later), context.getString(R.string.alert_sync_now)}).
                        setDelegate(this).setTitle(R.string.alert_title_need_sync).
                        setMessage(DeviceManager.getDefault().getContentAccordingToDevice(context.getString(R.string.alert_need_sync))).
                        setTag(DIALOG_TAG_NEED_SYNC).createWrapper();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
		}
	}
	
	public void showNeedButtonCommandSyncRequest() {
        // Same dialog as showNeedSyncRequest, but its tag makes onClick commit the bookmark state
        // before the sync check.
        if (alertDialog == null || !alertDialog.isShowing()) {
            if (DialogUtils.shouldShowAlert(context)) {
                alertDialog = new ShineDialogBuilder(context, new String[] {context.getString(R.string.alert_sync_later), context.getString(R.string.alert_sync_now)}).
                        setDelegate(this).setTitle(R.string.alert_title_need_sync).
                        setMessage(DeviceManager.getDefault().getContentAccordingToDevice(context.getString(R.string.alert_need_sync))).
                        setTag(DIALOG_TAG_NEED_SYNC_BUTTON_COMMAND).createWrapper();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    private void showNetworkErrorDialog() {
        // Runs before the alert check, so pending edits stop counting as pending even when no
        // dialog ends up shown. The dialog has a single OK button, and onClick only dismisses it.
        restoreChangedValues();
        if (alertDialog == null || !alertDialog.isShowing()) {
            if (DialogUtils.shouldShowAlert(context)) {
                alertDialog = new ShineDialogBuilder(context, new String[] {getString(R.string.alert_ok)}).
                        setDelegate(this).setTitle(R.string.alert_network_error).
                        setMessage(R.string.alert_network_error_msg).
                        setTag(DIALOG_TAG_NETWORK_ERROR).createWrapper();
                alertDialog.show();
            }
        }
	}

    @Override
    public void onClick(TextView view, int which, int tag) {
        // The dialog is dismissed before the tag is handled, including for the network error tag,
        // which falls to default.
        alertDialog.dismiss();
        switch (tag) {
            case DIALOG_TAG_NEED_SYNC_BUTTON_COMMAND:
                // Either button of the button-command dialog commits the bookmark locally. Setting
                // the origin removes it from isPedometerChanged, and execution then falls into the
                // sync check.
                bookmarkState = DeviceUtils.getInstance(context).turnOnBookmark(editActivityTaggingEnabled);
                currentPedometer.setBookmarkState(bookmarkState);
                pedometerService.saveOrUpdate(currentPedometer);
                originActivityTaggingEnabled = editActivityTaggingEnabled;
                // falls through
            case DIALOG_TAG_NEED_SYNC:
                // Index 1 is the second button, "sync now"; index 0 ("later") only closes the
                // dialog.
                if (which == 0x01) {
                    DeviceUtils.getInstance(context).startManualSync();
                }
                break;
            default:
                break;
        }
    }

    // =========================================================================
	// Post to Server
	// =========================================================================

	private void updateAlias() {
        // The map keeps insertion order: deviceAlias first, then updatedAt. Nothing is saved or
        // sent unless the card reports that the name changed.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (activeDeviceCard.isDeviceNameChanged()) {
			String newAlias = activeDeviceCard.getDeviceName();
			currentPedometer.setDeviceAlias(newAlias);
            map.put("deviceAlias", newAlias);
			pedometerService.saveOrUpdate(currentPedometer);
			activeDeviceCard.setDeviceNameChanged(false);
            map.put("updatedAt", currentPedometer.getUpdatedAt());
            pedometerService.putChangedValueToServer(updatePedometerListener, map);
		}
	}

	private boolean updatePedometer() {
        // Runs in doInBackground after onPreExecute has already written the clock code and
        // bookmarkState onto currentPedometer. Only changed fields go in the map, plus updatedAt;
        // for example, a clock change from 0 to 1 sends clockState 1 and updatedAt. The origins
        // are reset before sending, so a failed request is not retried.
        boolean has_updated = false;
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (isShowClockChange()) {
            map.put("clockState", editShowClock);
            has_updated = true;
        }
        if (originActivityTaggingEnabled != editActivityTaggingEnabled) {
            map.put("bookmarkState", bookmarkState);
            has_updated = true;
        }
        if (has_updated) {
            pedometerService.saveOrUpdate(currentPedometer);
            activeDeviceCard.setDeviceNameChanged(false);
            resetOriginPedometerStatus();
            map.put("updatedAt", currentPedometer.getUpdatedAt());
            pedometerService.putChangedValueToServer(updatePedometerListener, map);
        }
        return has_updated;
	}
	
	private boolean updateProfile() {
        // Sends the upper-cased position with the profile's current updatedAt, and saves the same
        // value locally before the request. The listener later stores the server's new updatedAt.
        boolean has_updated = false;
        if (isProfileChanged()) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("wearingPosition", editWearingPosition.toUpperCase());
            map.put("updatedAt", profile.getUpdatedAt());
            profile.setWearingPosition(editWearingPosition.toUpperCase());
            profileService.saveOrUpdate(profile);
            resetOriginWearingPosition();
            profileService.putChangedValueToServer(updateProfileListener, map);
            has_updated = true;
        }
        return has_updated;
    }

    private boolean updateSettings() {
        // The changes go into a new Settings built from the loaded one and saved as a whole; the
        // settings field is not modified. Only changed fields enter the map, plus the current time
        // in seconds as timestamp, which is also set on the saved copy.
        boolean has_updated = false;
        if (isSettingsChanged()) {
            Settings settings_copy = new Settings(settings);
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            if (STATUS_ACTIVITY_TAGGING_CHANGE) {
                settings_copy.setDefaultTripleTap(editTaggingType);
                map.put("default_triple_tap", editTaggingType);
            }
            if (originAutoSleepState != editAutoSleepState) {
                settings_copy.setAutoSleepState(editAutoSleepState);
                map.put("autosleep_state", editAutoSleepState);
            }
            long timestamp = DateUtil.getCurrentTimeInSeconds();
            map.put("timestamp", timestamp);
            settings_copy.setTimestamp(timestamp);
            settingsService.saveOrUpdate(settings_copy);
            resetOriginSettingsStatus();
            settingsService.putChangedValueToServer(settingsRequestListener, map);
            has_updated = true;
        }
        return has_updated;
    }

    private int getIndexOfTaggingType(int taggingType) {
        // A linear search that returns a list position, or -1 when the type is absent. For
        // example, type 6 (basketball) gives 2, and type 100 gives 7 only while the list with
        // sleep is in use.
        List<TaggingTypeItem> taggingTypeItems = mTaggingTypeItems;
        for (int i = 0, end = taggingTypeItems.size(); i < end; i++) {
            TaggingTypeItem item = taggingTypeItems.get(i);
            if (item.taggingType == taggingType) {
                return i;
            }
        }
        return -1;
    }

	// =========================================================================
	// Async Task
	// =========================================================================

    public class LoadDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Records whether this task showed the loading indicator, so onPostExecute hides it only
         * in that case.
         */
        private boolean needHideProgress = false;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "LoadDataTask#onPreExecute(). " + System.currentTimeMillis());
            // Runs on the UI thread. It hides the current device view, which also clears
            // currentPedometer. The host must be a HomeStoryActivity, and the loading indicator
            // appears only when its current page index is 2.
            showCurrentDeviceView(false);
            int curIndex = ((HomeStoryActivity) context).getCurrentPageIndex();
            if (2 == curIndex) {
                ((HomeStoryActivity) context).showLoadingProgress();
                needHideProgress = true;
                Log.d(TAG, "show loading indicator");
            }
            super.onPreExecute();
        }

		@Override
		protected Void doInBackground(Void... params) {
			Log.i(TAG, "LoadDataTask#doInBackground(). " + System.currentTimeMillis());
            // The load and the dataLoaded flag happen off the UI thread; the views are bound only
            // in onPostExecute.
            loadData();
            dataLoaded = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "LoadDataTask#onPostExecute(). " + System.currentTimeMillis());
            super.onPostExecute(result);
            if (needHideProgress) {
                ((HomeStoryActivity)context).hideLoadingProgress();
                Log.d(TAG, "hide loading indicator");
            }
            // Binding happens here on the UI thread, after the fields have been filled.
            initStatus();
            initViews();
        }
    }

	public class UpdateDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set in doInBackground and read in onPostExecute to decide whether to show the saved
		 * toast.
		 */
		private boolean hasUpdate = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// update the pedometer locally
			if (isPedometerChanged()) {
                if (isShowClockChange()) {
                    currentPedometer.setClockState(editShowClock);
                }
				if (originActivityTaggingEnabled != editActivityTaggingEnabled) {
					bookmarkState = DeviceUtils.getInstance(context).turnOnBookmark(editActivityTaggingEnabled);
					currentPedometer.setBookmarkState(bookmarkState);
				}
				pedometerService.saveOrUpdate(currentPedometer);
				showNeedSyncRequest();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
            // Uses the non-short-circuit | operator, so all three updates run even when an earlier
            // one returns true; for example, false | true | true still sends both settings and
            // profile.
            if (updatePedometer() | updateSettings() | updateProfile()) {
                hasUpdate = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The saved toast appears only when at least one of the three updates reported a
            // change.
            if (hasUpdate) {
                ToastUtils.showToast(context, R.string.settings_saved);
                hasUpdate = true;
            }
        }
    }

    // =========================================================================
    // Build Inactive Device
    // =========================================================================

    private void buildInactiveDeviceList() {
        Log.d(TAG, "buildInactiveDeviceList");
        // With no inactive devices, the container is hidden, and the no-device layout shows only
        // if there is also no current device.
        if (inactiveDevices.size() == 0) {
            Log.d(TAG, "inactive devices is null");
            inactiveDevicesContainer.setVisibility(View.GONE);
            if (currentPedometer == null) {
                noDeviceLayout.setVisibility(View.VISIBLE);
            }
            return;
        } else {
            noDeviceLayout.setVisibility(View.GONE);
        }
        // Clearing first means repeated calls, one per initViews, do not stack duplicate cards.
        // One card is added per inactive device, and marginTop is called after addView.
        inactiveDevicesContainer.removeAllViews();
        for (int i = 0; i < inactiveDevices.size(); i++) {
			DeviceCardView mDeviceCard = new DeviceCardView(context);
			mDeviceCard.setPedometer(inactiveDevices.get(i));
			inactiveDevicesContainer.addView(mDeviceCard);
			mDeviceCard.marginTop();
        }
        inactiveDevicesContainer.setVisibility(View.VISIBLE);
	}

    /**
     * Seven items in display order. The positions do not match the type codes: walking 0, running
     * 1, basketball 6, cycling 2, soccer 7, swimming 3, tennis 5, so basketball at index 2 has
     * type 6.
     */
    private List<TaggingTypeItem> generateTaggingTypeItemsWithoutSleep() {
        List<TaggingTypeItem> taggingTypeItems = new ArrayList<TaggingTypeItem>();
        taggingTypeItems.add(new TaggingTypeItem(R.drawable.shine_tagging_walking_unselect, R.drawable.shine_tagging_walking, R.string.walking, 0));
        taggingTypeItems.add(new TaggingTypeItem(R.drawable.shine_tagging_running_unselect, R.drawable.shine_tagging_running, R.string.running, 1));
        taggingTypeItems.add(new TaggingTypeItem(R.drawable.shine_tagging_basketball_unselect, R.drawable.shine_tagging_basketball, R.string.basketball, 6));
        taggingTypeItems.add(new TaggingTypeItem(R.drawable.shine_tagging_cycling_unselect, R.drawable.shine_tagging_cycling, R.string.cycling, 2));
        taggingTypeItems.add(new TaggingTypeItem(R.drawable.shine_tagging_soccer_unselect, R.drawable.shine_tagging_soccer, R.string.soccer, 7));
        taggingTypeItems.add(new TaggingTypeItem(R.drawable.shine_tagging_swimming_unselect, R.drawable.shine_tagging_swimming, R.string.swimming, 3));
        taggingTypeItems.add(new TaggingTypeItem(R.drawable.shine_tagging_tennis_unselect, R.drawable.shine_tagging_tennis, R.string.tennis, 5));
        return taggingTypeItems;
    }

    /**
     * Adds the tagging type code to the pager item's unselected icon, selected icon and label. The
     * pager listener and getIndexOfTaggingType use this code to translate between positions and
     * types.
     */
    private class TaggingTypeItem extends ActivatableItem {
        int taggingType;

        public TaggingTypeItem(int iconUnselect, int iconSelect, int txtRes, int taggingType) {
            super(iconUnselect, iconSelect, txtRes);
            this.taggingType = taggingType;
        }
    }
}
