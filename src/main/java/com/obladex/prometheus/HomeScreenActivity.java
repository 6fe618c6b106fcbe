/*
 * Runs the app's home screen. It shows one HomeFragment at a time inside a navigation drawer,
 * passes goal-search results to that fragment, starts manual device syncs and reacts to their
 * phases, and shows the update, sync and compatibility dialogs. onCreate wires services, views,
 * listeners and the action bar, then picks the first fragment from the notification category in
 * the launch intent and starts the network requests that depend on a connection. The sync
 * communicators post phase changes to updateUIHandler, which stores them in currentSessionEvent
 * and runs updateUI or the tag-in prompt. All dialogs built here share the single alertDialog
 * slot, and onClick routes their button presses by tag.
 */
package com.obladex.prometheus;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obladex.prometheus.appgallery.AppGalleryActivity;
import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.ActionBarItemIndexOptions;
import com.obladex.prometheus.enums.HomeScreenFragmentOptions;
import com.obladex.prometheus.enums.HomeStateOptions;
import com.obladex.prometheus.enums.NotificationBadgeStateOptions;
import com.obladex.prometheus.enums.NotificationCategory;
import com.obladex.prometheus.enums.OnbroadingStateOptions;
import com.obladex.prometheus.enums.SyncEventOptions;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;
import com.obladex.prometheus.event.AddNewDayEvent;
import com.obladex.prometheus.event.AppVersionCheckEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.fragment.home.HomeDashboardFragment;
import com.obladex.prometheus.fragment.home.HomeFragment;
import com.obladex.prometheus.fragment.home.HomeHistoryFragment;
import com.obladex.prometheus.fragment.social.OnbroadingFragment;
import com.obladex.prometheus.fragment.social.SocialDashboardFragment;
import com.obladex.prometheus.help.HelpActivity;
import com.obladex.prometheus.loadingmodules.DataCacheModel;
import com.obladex.prometheus.loadingmodules.DataRequestHandler;
import com.obladex.prometheus.loadingmodules.DataSynchronizer;
import com.obladex.prometheus.loadingmodules.NetworkRequestHandler;
import com.obladex.prometheus.loadingmodules.SyncDataFromServerToClientFinishedEvent;
import com.obladex.prometheus.loadingmodules.SynchronizedCacheHelper;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.manual.ManualInputActivity;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.models.ui.ChangedActivityTagged;
import com.obladex.prometheus.models.ui.TestingModel;
import com.obladex.prometheus.pushnotification.PushNotificationService;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.FileLogService;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.services.GlobalRequestManager;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.GoalService;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.services.syncing.BTLESessionManager;
import com.obladex.prometheus.services.syncing.LinkingSyncingEvent;
import com.obladex.prometheus.services.syncing.PebbleCommunicator;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.settings.DateDialogFragment;
import com.obladex.prometheus.settings.SettingDialogFragment;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.EditActivityTaggingUIData;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.SearchGoalHelper;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.MenuMainTextView;
import com.obladex.prometheus.widgets.ShineActionBar;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNetworkImageView;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides being the screen, the class takes three callback roles: it receives button clicks from
 * the ShineDialogBuilder dialogs it builds (handled by tag in onClick), it receives date-picker
 * changes through pickerDidChanged, and it observes user-info loading through onNotify.
 */
public class HomeScreenActivity extends BaseFragmentActivity
        implements ShineDialogBuilder.OnClickOnShineDialog, SettingDialogFragment.PickerChangedListener, GlobalRequestManager.UserInfoRequestObserver  {
    private static final String TAG = "HomeScreenActivity";

    /**
     * Fragment tag for the date dialog. showChooseDateDialog looks it up under this key, so a
     * second request while the dialog is open is ignored.
     */
    private static final String CHOOSE_DATE_FRAGMENT_KEY = "choose_date";

    /**
     * Tags given to the dialogs built here with setTag. onClick gets the tag back as theDialogTag
     * and switches on it. SYNC_FAILED_DIALOG has no case there, so its single OK button only
     * dismisses the dialog.
     */
    private static final int SYNC_DIALOG_TAG = 1;
    private static final int UPDATE_DIALOG_TAG = 2;
    private static final int FORCE_UPDATE_DIALOG_TAG = 3;
    /**
     * Request code for the firmware update screen. It is passed to startActivityForResult and
     * matched in onActivityResult.
     */
    private static final int UPDATE_FIRMWARE = 5;
    private static final int SYNC_FAILED_DIALOG = 4;

    private static final int INCOMPATIBLE_DIALOG = 5;

    /**
     * Request codes matched in onActivityResult. They are compared only against requestCode, never
     * against the dialog tags above, so the two numbering sets do not interact.
     */
    private static final int MANUAL_INPUT = 2;
    private static final int GOAL_SETTINGS = 3;
    private static final int SHINE_SETTINGS = 4;
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Public, unlike the other request codes. For this code onActivityResult expects an
     * EditActivityTaggingUIData in the result extras and forwards its edited fields to
     * updateActivityTaggingType.
     */
    public static final int CHANGE_ACTIVITY_TAGGING = 6;

    /**
     * Tag of the confirm dialog raised by showDialogToGetUserInput during the tag-status phase.
     * onClick uses it to either continue or cancel the sync.
     */
    private static final int DIALOG_IGNORE_TAGIN_TAG = 6;

    public static TestingModel testingModel;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private View profileChip;
    private MenuMainTextView appTextView;

    private MenuMainTextView historyTextView;
    private MenuMainTextView homeTextView;
    private MenuMainTextView socialTextView;

    private MenuMainTextView deviceTextView;
    private MenuMainTextView goalsTextView;
    private MenuMainTextView settingsTextView;
    private MenuMainTextView helpAndAboutTextView;
    private ShineNetworkImageView avatarView;
    private TextView fullNameView;
    private TextView handleView;

    private ShineActionBar actionBar;
    private LinearLayout drawerMenuLayout;

    /**
     * The fragment currently placed in home_fragment_content. Most methods dereference it without
     * a null check, so they rely on navigateToFragment having already assigned it, which onCreate
     * does on every path.
     */
    private HomeFragment currentFragment;

    /**
     * The index last requested through navigateToFragment. For the social onboarding fragments it
     * is overwritten with DEFAULT, so a later request for SOCIAL is never treated as a repeat of
     * the current one.
     */
    private int currentFragmentIndex = HomeScreenFragmentOptions.DEFAULT;
    /**
     * Static pending-navigation value, where -1 means none. navigateToFagment passes it to
     * selectDrawerMainMenuView as a drawer view id on the next onResumeFragments, then resets it
     * to -1 so it is used once.
     */
    public static int directlyNavigateFragment = -1;

    /**
     * Shared communicator instances. This screen only points their UI-update handler at
     * updateUIHandler, and onResume points it there again in case another screen replaced it.
     */
    private SyncShineCommunicator syncService;
    private PebbleCommunicator pebbleService;

    private FileLogService fileLogService;
    private TextView testingView;

    private PedometerService pedometerService;
    private MenuItem addFriendMenu;

    /**
     * Counts outstanding device work: the devices-list request started in onCreate and each manual
     * sync started by triggerSync. refreshDeviceMeneStauts grays the Devices drawer item while the
     * count is above zero.
     */
    private AtomicInteger devicesMenuStatus = new AtomicInteger(0);

    private SearchGoalHelper searchGoalHelper;

    /**
     * Receives the results of SearchGoalHelper searches. Every callback except a successful
     * onTodayGoalsReturned sets the fragment back to DONE, which lets dispatchTouchEvent pass
     * touches through again.
     */
    private SearchGoalHelper.SearchGoalDelegate searchGoalDelegate = new SearchGoalHelper.SearchGoalDelegate() {
        @Override
        public void onTodayGoalsReturned(List<Goal> goals, boolean result, String errorMessage) {
            // Success alone is not enough: a null or empty list is treated like a failure, so the
            // fragment is marked DONE and the no-items toast is shown instead of initializing an
            // empty pager.
            if (result && goals != null && goals.size() > 0) {
                currentFragment.initializeGoals(goals);
            } else {
                currentFragment.setFragmentState(HomeStateOptions.DONE);
                ToastUtils.showToast(HomeScreenActivity.this, R.string.toast_no_item_loaded);
            }
        }

        @Override
        public void onRightGoalsReturned(List<Goal> goals, boolean result, String error) {
            // DONE is set before result is checked, so the fragment stops loading and touches are
            // unblocked whether the search succeeded or failed.
            currentFragment.setFragmentState(HomeStateOptions.DONE);
            if (result) {
                handleSearchRightGoalsSucceeded(goals);
            } else {
                ToastUtils.showToast(HomeScreenActivity.this,
                        R.string.toast_no_item_loaded);
            }
        }

        @Override
        public void onLeftGoalsReturned(List<Goal> goals, boolean result, String error) {
            currentFragment.setFragmentState(HomeStateOptions.DONE);
            if (result) {
                handleSearchLeftGoalsSucceeded(goals);
            } else {
                ToastUtils.showToast(HomeScreenActivity.this,
                        R.string.toast_no_item_loaded);
            }
        }

        @Override
        public void onDurationGoalsReturned(List<Goal> goals, boolean result, String error) {
            currentFragment.setFragmentState(HomeStateOptions.DONE);
            if (result) {
                handleSearchDurationGoalsSucceeded(goals);
            } else {
                ToastUtils.showToast(HomeScreenActivity.this,
                        R.string.toast_no_item_loaded);
            }
        }

        @Override
        public void onPullToRefreshReturned(List<Goal> goals, Goal returnedGoal,
                boolean success, String message) {
            currentFragment.setFragmentState(HomeStateOptions.DONE);
            if (success) {
                handlePullToRefreshSucceeded(goals, returnedGoal);
            } else {
                ToastUtils.showToast(HomeScreenActivity.this,
                        R.string.toast_no_item_loaded);
            }
        }

        @Override
        public void onFinishedRequest() {
            currentFragment.setFragmentState(HomeStateOptions.DONE);
        }
    };

    /**
     * One slot shared by every dialog shown here. Each show* method returns early while the
     * current dialog is showing, so a dialog requested during that time is dropped rather than
     * queued. onClick dismisses whatever is stored here.
     */
    private AlertDialogWrapper alertDialog;

    /**
     * The latest sync event, rebuilt from the message bundle in updateUIHandler before updateUI or
     * showDialogToGetUserInput reads its phase.
     */
    private LinkingSyncingEvent currentSessionEvent;

    /**
     * Called from onResume and undone by unbindPebbleService in onPause. The Pebble communicator
     * therefore holds this screen's handler only while the screen is in the foreground, and it
     * gets the application context rather than the activity.
     */
    private void bindPebbleService() {
        Context context = getApplicationContext();
        pebbleService = PebbleCommunicator.sharedCommunicator(context);
        pebbleService.setUpdateUIHandler(updateUIHandler);
    }

    /**
     * Bound once in onCreate with the activity as context, and released in onDestroy through
     * unbindSyncService.
     */
    private void bindSyncService() {
        syncService = SyncShineCommunicator.sharedCommunicator(this);
        syncService.setUpdateUIHandler(updateUIHandler);
    }

    /**
     * Crash reporting is registered only when DialogUtils.shouldShowAlert allows it. The listener
     * adds the current user's email and id as the contact text and returns true from
     * shouldAutoUploadCrashes, so reports are sent without asking the user.
     */
    private void checkForCrashes() {
        if (DialogUtils.shouldShowAlert(this)) {
            CrashManager.register(this, PrometheusConfig.hockeyKey,
                    new CrashManagerListener() {
                        public String getContact() {
                            StringBuffer contacts = new StringBuffer();
                            contacts.append("Email : "
                                    + UserX.getCurrentUser().getEmail());
                            contacts.append("\nUserId: "
                                    + User.getCurrentUserID() );
                            return contacts.toString();
                        }

                        public boolean shouldAutoUploadCrashes() {
                            return true;
                        }
                    });
        }
    }

    private void checkForUpdates() {
        UpdateManager.register(this, PrometheusConfig.hockeyKey);
    }

    /**
     * moveToSpecificDate answers -1 when there is no activity for the day, -2 when the day is not
     * loaded yet, and otherwise the page index. For -2 it searches 648000 on each side of time:
     * for time 1,000,000 the range is 352,000 to 1,648,000.
     */
    private void findAndShowDate(long time) {
        int index = currentFragment.moveToSpecificDate(time);
        if (index == -1) {
            ToastUtils.debugToast(this, R.string.no_activity_for_this_day, Toast.LENGTH_LONG);
        } else if (index == -2) {
            SearchGoalHelper.SearchGoalModel returnModel = searchGoalHelper
                    .searchGoalInDuration(time - 648000L, time + 648000L);
            currentFragment.setLastSearchingTimestamp(time);
            // modelState 1 means the helper already had the goals, so they are applied at once.
            // Otherwise the fragment goes to LOADING, which blocks touches until a delegate
            // callback sets DONE.
            if (returnModel.modelState == 1) {
                handleSearchDurationGoalsSucceeded(returnModel.goals);
            } else {
                currentFragment.setFragmentState(HomeStateOptions.LOADING);
            }
        } else {
            currentFragment.setCurrentItem(index);
        }
    }

    /**
     * The order of the checks matters. A running sync (state 2) is refused first. Then an unlinked
     * badge opens device setup and a new-firmware badge opens the firmware update, both before any
     * sync is tried. A sync starts only with Bluetooth LE and OS support or with the stored
     * sync-anyway preference; otherwise the incompatible dialog offers to set that preference.
     */
    private void handleClickOnSyncMenuItem() {
        int badgeState = actionBar.getBadgeItemState();
        if (actionBar.getSyncItemState() == 2) {
            ToastUtils.showToast(this, R.string.toast_sync_in_process);
        } else if (badgeState == NotificationBadgeStateOptions.UNLINKED) {
            navigateToDeviceSetupActivity();
        } else if (badgeState == NotificationBadgeStateOptions.HAVE_NEW_FIRMWARE) {
            navigateToUpdateFirmwareActivity();
        } else if (VersionCheckService.hasBTLEAndOSSupport(this)) {
            triggerSync();
        } else if (SharedPreferencesUtils.sharedInstance().getBoolean("shared_ref", "pref_sync_anyway", false)) {
            triggerSync();
        } else {
            showIncompatibleDialog();
        }
    }

    private void navigateToAppActivity() {
        startActivity(new Intent(this, AppGalleryActivity.class));
        UserEventManager.sharedInstance().logEvent("OpenAppGallery");
    }

    private void navigateToDeviceActivity() {
        startActivity(new Intent(this, DevicesActivity.class));
        UserEventManager.sharedInstance().logEvent("OpenDevices");
    }

    private void navigateToDeviceSetupActivity() {
        UserEventManager.sharedInstance().logEvent("LinkShine");
        Intent intent = new Intent(this, DeviceSetupActivity.class);
        startActivity(intent);
    }

    /**
     * Consumes directlyNavigateFragment once fragments have resumed. The value goes through
     * selectDrawerMainMenuView, so it must be one of the drawer view ids, and any other id ends on
     * the history index.
     */
    private void navigateToFagment() {
        if (directlyNavigateFragment != -1) {
            navigateToFragment(selectDrawerMainMenuView(directlyNavigateFragment));
            directlyNavigateFragment = -1;
            refreshTestingModel();
        }
    }

    private void navigateToHelpActivity() {
        startActivity(new Intent(this, HelpActivity.class));
        UserEventManager.sharedInstance().logEvent("OpenHelp");
    }

    private void navigateToManualInputActivity() {
        Intent intent = new Intent(this, ManualInputActivity.class);
        startActivityForResult(intent, MANUAL_INPUT);
        UserEventManager.sharedInstance().logEvent("OpenHelp");
    }

    /**
     * When onboarding is not needed the profile screen opens directly. Otherwise the social
     * fragment is chosen, and navigateToFragment turns that into an onboarding fragment when the
     * onboarding config requires it.
     */
    private void navigateToProfileOrLeaderboard() {
        if (SocialProfileService.getDefault().getOnboardingConfig() == OnbroadingStateOptions.DO_NOT_NEED) {
            navigationToProfileActivity();
        } else {
            int index = selectDrawerMainMenuView(R.id.social_drawer_tv);
            navigateToFragment(index);
        }
    }

    private void navigateToSearchFriendActivity() {
        startActivity(new Intent(this, SearchFriendsActivity.class));
    }

    private void navigateToShineSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SHINE_SETTINGS);
        UserEventManager.sharedInstance().logEvent("OpenSettings");
    }

    /**
     * Collects four flags for the left badge: a pending firmware update, no linked device (passed
     * as uncompatibleDevice), low battery, and whether the current pedometer is a Shine device.
     * getCurrentPedometer is dereferenced directly, so it must not return null here.
     */
    private void refreshActionbarBadgeItem() {
        boolean new_firmware = FirmwareDownloadService.shouldOAD(this);
        boolean uncompatibleDevice = !pedometerService.doesUserHaveLinkedDevice();
        boolean lowBattery = pedometerService.isLowBattery();
        boolean shineDevice = pedometerService.getCurrentPedometer().isShineDevice();
        actionBar.refreshLeftViewState(new_firmware, uncompatibleDevice, lowBattery, shineDevice);
    }

    /**
     * Grayed while any devices request or manual sync counted in devicesMenuStatus is still open.
     * For example, at start-up with the devices request pending (1) plus a manual sync (2), the
     * item stays gray until both have finished.
     */
    private void refreshDeviceMeneStauts() {
        if (devicesMenuStatus.get() > 0) {
            deviceTextView.setGrayOut(true);
        } else {
            deviceTextView.setGrayOut(false);
        }
    }

    /**
     * Sync item state 1 means idle and 2 means a session is active. isSyncing and the drawer click
     * handlers read state 2 to refuse work. While a session runs the screen is kept on, and Goals
     * and Settings are grayed as well as Devices.
     */
    private void refreshSyncMenu() {
        if (BTLESessionManager.sharedManager().getActiveSession().isActiveSessionOver()) {
            actionBar.setSyncItemState(1);
            allowAutoLockWhileScreenOn();
            refreshDeviceMeneStauts();
            goalsTextView.setGrayOut(false);
            settingsTextView.setGrayOut(false);
        } else {
            actionBar.setSyncItemState(2);
            keepScreenOn();
            refreshDeviceMeneStauts();
            goalsTextView.setGrayOut(true);
            settingsTextView.setGrayOut(true);
        }
        refreshActionbarBadgeItem();

        refreshTestingModel();
    }

    /**
     * Clears the selection on all three main items, then selects the one for menuId. It returns 0
     * for home, 1 for social and 3 for history, and any other id falls through to history. The
     * result feeds navigateToFragment, which compares it with HomeScreenFragmentOptions values.
     */
    private int selectDrawerMainMenuView(int menuId) {
        homeTextView.setSelected(false);
        socialTextView.setSelected(false);
        historyTextView.setSelected(false);
        switch (menuId) {
            case R.id.home_drawer_tv:
                homeTextView.setSelected(true);
                return 0;
            case R.id.social_drawer_tv:
                socialTextView.setSelected(true);
                return 1;
            case R.id.history_drawer_tv:
                historyTextView.setSelected(true);
                return 3;
        }
        historyTextView.setSelected(true);
        return 3;
    }

    /**
     * The ShineActionBar built in setupView becomes the support action bar's custom view. The
     * delegate handles MANUAL (opens manual input) and DEBUG (toggles the testing view) itself and
     * forwards every other item type to the current fragment, skipping it while no fragment
     * exists.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(this.actionBar);
        this.actionBar.setDelegate(new ShineActionBar.ShineActionBarDelegate() {
            @Override
            public void onClickOnActionBarItem(int type) {
                if (type == ActionBarItemIndexOptions.MANUAL) {
                    navigateToManualInputActivity();
                } else if (type == ActionBarItemIndexOptions.DEBUG) {
                    if (testingView.getVisibility() != View.VISIBLE) {
                        testingView.setVisibility(View.VISIBLE);
                        refreshTestingModel();
                    } else {
                       testingView.setVisibility(View.GONE);
                    }
                } else if (currentFragment != null) {
                    currentFragment.onClickOnActionBarItem(type);
                }
            }

            @Override
            public void onClickOnSyncItem(int state) {
                handleClickOnSyncMenuItem();
            }

            @Override
            public void onClickOnGraphTypeItem(int graphType) {
            }

            @Override
            public void onSelectSpinnerItem(int position, String item, int tag) {
                if (currentFragment != null) {
                    currentFragment.onSelectSpinnerItem(position, item, tag);
                }
            }
        });
    }

    /**
     * Main drawer items switch the hosted fragment through clickOnMainDrawerMenuListener. Sub
     * items open other activities through clickOnSubDrawerMenuListener. The profile chip uses the
     * main listener, which treats it as a special case.
     */
    private void setupEvents() {
        profileChip.setOnClickListener(clickOnMainDrawerMenuListener);

        socialTextView.setOnClickListener(clickOnMainDrawerMenuListener);
        homeTextView.setOnClickListener(clickOnMainDrawerMenuListener);
        historyTextView.setOnClickListener(clickOnMainDrawerMenuListener);

        deviceTextView.setOnClickListener(clickOnSubDrawerMenuListener);
        appTextView.setOnClickListener(clickOnSubDrawerMenuListener);
        goalsTextView.setOnClickListener(clickOnSubDrawerMenuListener);
        settingsTextView.setOnClickListener(clickOnSubDrawerMenuListener);
        helpAndAboutTextView.setOnClickListener(clickOnSubDrawerMenuListener);
    }

    private void setupServices() {
        PrometheusBus.main.register(this);

        searchGoalHelper = SearchGoalHelper.defaultHelper();
        searchGoalHelper.setDelegate(searchGoalDelegate);

        fileLogService = FileLogService.getInstance();
        pedometerService = PedometerService.getInstance();
        fileLogService.openStream();

        VersionCheckService.getInstance().attemptCheckAppVersion();
    }
    
    /**
     * The profile chip is shown only when the onboarding config is not DO_NOT_CONNECTED and the
     * current social profile has a non-blank handle. In every other case the chip is hidden, so
     * the avatar, name and handle are not filled in.
     */
    private void setupSocialViews() {
    	if (SocialProfileService.getDefault().getOnboardingConfig() != OnbroadingStateOptions.DO_NOT_CONNECTED) {
            SocialProfile socialProfile = SocialProfileService.getDefault().currentSocialProfile();
            if (StringUtils.isNotBlank(socialProfile.getHandle())) {
            	avatarView.setImageUrl(socialProfile.getAvatar(), EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader());
            	fullNameView.setText(socialProfile.getName());
            	if (StringUtils.isNotBlank(socialProfile.getHandle())) {
            		handleView.setVisibility(View.VISIBLE);
                	handleView.setText(socialProfile.getHandle());
            	} else {
            		handleView.setVisibility(View.GONE);
            	}
                profileChip.setVisibility(View.VISIBLE);
            } else {
            	profileChip.setVisibility(View.GONE);
            }

            
		} else {
			profileChip.setVisibility(View.GONE);
		}
    }

    private void setupTestingView() {
        testingView = (TextView) findViewById(R.id.testing_tv);
    }

    /**
     * Must run before setupEvents and setupActionBar, since both use the views and the
     * ShineActionBar created here. The drawer toggle calls invalidateOptionsMenu on open and close
     * so the options menu is rebuilt for the new drawer state.
     */
    private void setupView() {
        setContentView(R.layout.activity_home_screen);

        actionBar = new ShineActionBar(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerMenuLayout = (LinearLayout) findViewById(R.id.drawer_menu_layout);

        homeTextView = (MenuMainTextView) findViewById(R.id.home_drawer_tv);
        historyTextView = (MenuMainTextView) findViewById(R.id.history_drawer_tv);

        deviceTextView = (MenuMainTextView) findViewById(R.id.device_drawer_tv);
        appTextView = (MenuMainTextView) findViewById(R.id.app_drawer_tv);

        goalsTextView = (MenuMainTextView) findViewById(R.id.goal_drawer_tv);
        settingsTextView = (MenuMainTextView) findViewById(R.id.settings_drawer_tv);
        helpAndAboutTextView = (MenuMainTextView) findViewById(R.id.help_and_about_drawer_tv);
        socialTextView = (MenuMainTextView) findViewById(R.id.social_drawer_tv);
        profileChip = findViewById(R.id.profile_chip);
        avatarView = (ShineNetworkImageView) findViewById(R.id.profile_chip_avatar_niv);
        avatarView.setDefaultImageResId(R.drawable.ic_avatar_default);
        fullNameView = (TextView) findViewById(R.id.profile_chip_full_name_tv);
        handleView = (TextView) findViewById(R.id.profile_chip_handle_tv);
        
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                R.string.kilomiters, R.string.miles) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                HomeScreenActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                HomeScreenActivity.this.invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Asks the user to confirm a tagging change. Only index 1 (OK) continues: it puts the fragment
     * into LOADING and uploads the changed tagging with its goal. Touches then stay blocked until
     * some handler sets DONE again.
     */
    private void showDecreaseAlertDialog(final ChangedActivityTagged needUpdatItem) {
        DialogUtils.alert(this, getString(R.string.alert_title_warn),
                getString(R.string.alert_change_tag_msg),

                new String[]{getString(R.string.alert_cancel), getString(R.string.alert_ok)},

                new ShineDialogBuilder.OnClickOnShineDialog() {
                    @Override
                    public void onClick(TextView view, int index, int tag) {
                        DialogUtils.dismissAlert();
                        if (index == 1) {
                            currentFragment.setFragmentState(HomeStateOptions.LOADING);

                            TimeLineItemService.getInstance()
                                    .updateToRemote(needUpdatItem.getActivityTagged(), needUpdatItem.getGoal());
                        }
                    }
                });
    }

    /**
     * Only the tag-status config phase asks anything; other phases that reach here do nothing. The
     * activity itself is passed as the click receiver, so the answer arrives in onClick under
     * DIALOG_IGNORE_TAGIN_TAG.
     */
    private void showDialogToGetUserInput() {
        int sessionPhase = currentSessionEvent.getSessionPhase();

        // ask the user whether to ignore the tag-in
        if (sessionPhase == SyncPhaseOptions.GETTING_CONFIG_CHECK_TAG_STATUS) {
            alertDialog = DialogUtils.buildConfirmDialog(this, this, DIALOG_IGNORE_TAGIN_TAG,
                    R.string.ignore_tagin, R.string.alert_ignore_tagin_title);
            alertDialog.show();
        }
    }

    /**
     * The dialog has a single OK button and cannot be cancelled. onClick handles this tag without
     * checking index: it opens the store link and finishes the activity, so the user cannot stay
     * on this screen.
     */
    private void showForceUpdateDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        if (DialogUtils.shouldShowAlert(this)) {
            ShineDialogBuilder builder = new ShineDialogBuilder(this,
                    new String[]{getString(R.string.alert_ok)}).setTitle(R.string.alert_need_update)
                    .setMessage(R.string.alert_have_new_version).setTag(FORCE_UPDATE_DIALOG_TAG);
            alertDialog = builder.createWrapper();
            alertDialog.setCancelable(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * The incompatible-device dialog offers Cancel and Sync anyway. Index 1 stores
     * pref_sync_anyway and syncs at once, and handleClickOnSyncMenuItem then skips this dialog on
     * later clicks because of that preference.
     */
    private void showIncompatibleDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        if (DialogUtils.shouldShowAlert(this)) {
            ShineDialogBuilder builder = new ShineDialogBuilder(this,
                    new String[]{getString(R.string.alert_cancel), getString(R.string.sync_anyway)})
                    .setTitle(R.string.alert_title_device_unspported)
                    .setMessage(
                            DeviceManager
                                    .getDefault()
                                    .getContentAccordingToDevice(
                                            getString(R.string.alert_uncompatible)))
                    .setTag(INCOMPATIBLE_DIALOG);
            alertDialog = builder.createWrapper();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * notification is a string resource id, adapted by getContentAccordingToDevice. Pressing Sync
     * now (index 1) goes back through handleClickOnSyncMenuItem, so the sync-in-progress, link,
     * firmware and compatibility checks all run again.
     */
    private void showNeedSyncRequest(int notification) {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        if (DialogUtils.shouldShowAlert(this)) {
            ShineDialogBuilder builder = new ShineDialogBuilder(this,
                    new String[]{getString(R.string.alert_sync_later), getString(R.string.alert_sync_now)});
            String messange = DeviceManager.getDefault().getContentAccordingToDevice(
                    getString(notification));
            alertDialog = builder.setTitle(R.string.alert_title_need_sync).setMessage(messange)
                    .setTag(SYNC_DIALOG_TAG).createWrapper();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Optional update with No and Yes buttons. Only Yes (index 1) opens the store link and
     * finishes the activity, while No just dismisses the dialog.
     */
    private void showNeedUpdateDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        if (DialogUtils.shouldShowAlert(this)) {
            ShineDialogBuilder builder = new ShineDialogBuilder(this, new String[]{getString(R.string.alert_no),
                    getString(R.string.alert_yes)}).setTitle(R.string.alert_need_update)
                    .setMessage(R.string.alert_have_new_version).setTag(UPDATE_DIALOG_TAG);
            alertDialog = builder.createWrapper();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Nothing is shown for a quiet background sync. For a foreground sync the dialog is still
     * subject to the shared-slot check and to shouldShowAlert.
     */
    private void showSyncFailedDialog(boolean isBackgroundSync) {
        if (isBackgroundSync) {
            return;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        if (DialogUtils.shouldShowAlert(this)) {
            ShineDialogBuilder builder = new ShineDialogBuilder(this, new String[]{getString(R.string.alert_ok)})
                    .setTitle(R.string.alert_oops).setMessage(R.string.sync_try_again)
                    .setTag(SYNC_FAILED_DIALOG);
            alertDialog = builder.createWrapper();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * The session check uses whichever communicator matches the current pedometer. Bluetooth is
     * checked only when no session is running. A missing default adapter also leads to the enable
     * request. With a linked device the matching communicator starts a manual session; without one
     * the user is sent to device setup.
     */
    private void triggerSync() {
        if (!PrometheusUtils.networkCheckForSyncing(this)) {
            return;
        }

        Pedometer pedometer = pedometerService.getCurrentPedometer();
        boolean pebbleDevice = pedometer.isPebbleDevice();
        boolean shouldStartSyncing;
        if (pebbleDevice) {
            shouldStartSyncing = pebbleService.isActiveSessionOver();
        } else {
            shouldStartSyncing = syncService.isActiveSessionOver();
        }

        if (shouldStartSyncing) {
            if (BluetoothAdapter.getDefaultAdapter() == null
                    || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // If the enable-Bluetooth request cannot be started, the exception is caught and
                // replaced with the Bluetooth-problem toast.
                try {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, REQUEST_ENABLE_BT);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.toast_problem_on_bt, Toast.LENGTH_SHORT).show();
                }
            } else {
                boolean hasDevice = pedometerService.doesUserHaveLinkedDevice();
                if (hasDevice) {
                    if (pebbleDevice) {
                        // A Pebble device must be detected before a session starts. If it is not
                        // found, the alert names the device by its alias, or by the generic Pebble
                        // string when the alias is blank, and no session is started or counted.
                        boolean existing = pebbleService.detectPebbleExist();
                        if (!existing) {
                            String deviceName = pedometer.getDeviceAlias();
                            if (StringUtils.isBlank(deviceName)) {
                                deviceName = getString(R.string.pebble);
                            }
                            String message = getString(R.string.alert_connect_pebble_first);
                            Spannable showingMessage = PrometheusUtils.buildTextSpans(message, new String[] {
                                deviceName
                            }, null);
                            
                            DialogUtils.alert(this, getString(R.string.alert_oops),
                                showingMessage.toString(), getString(R.string.alert_ok));
                            return;
                        }
                        pebbleService.startManualSession();
                    } else {
                        syncService.startManualSession();
                    }
                        
                    // This increment is matched by the decrement in updateUI when the session
                    // reaches an idle phase and is not a quiet background sync. The Devices item
                    // therefore stays gray for the whole manual session.
                    devicesMenuStatus.incrementAndGet();
                    refreshSyncMenu();
                } else {
                    navigateToDeviceSetupActivity();
                }
            }
        } else {
            Toast.makeText(this, R.string.toast_sync_in_process, Toast.LENGTH_SHORT).show();
        }
    }

    private void unbindPebbleService() {
        pebbleService.onDestroy();
    }

    private void unbindSyncService() {
        syncService.onDestroy();
    }

    /**
     * Only idle phases are handled here. Each one that is not a quiet background sync closes a
     * session that triggerSync counted, so devicesMenuStatus is decremented once for it. Phase 45 is treated as
     * success and clears the cached day values before refreshing; 46 shows the failure dialog only
     * when needAlert allows it; every other idle phase is reported as a network error.
     */
    private void updateUI() {
        int sessionStage = currentSessionEvent.getSessionPhase();
        if (SyncPhaseOptions.isIdle(sessionStage)) {
        	if (!BTLESessionManager.sharedManager().getActiveSession().isQuietBackgroundSync()) {
        		devicesMenuStatus.decrementAndGet();
        	}
        	refreshSyncMenu();
        	currentFragment.updateLastSyncedTv();
            
            // Don't show sync failed/sync done messages during quiet background sync.
            boolean isBackgroundSync = BTLESessionManager.sharedManager().getActiveSession().isQuietBackgroundSync();
            Log.d("QuietSync", "isBackgroundSync = " + String.valueOf(isBackgroundSync));

        	switch (sessionStage) {
        		case SyncPhaseOptions.ENDED:
            	    if (DialogUtils.shouldShowAlert(this) && !isBackgroundSync) {
            	        Toast.makeText(this, R.string.toast_sync_complete, Toast.LENGTH_SHORT).show();
            	    }
            	    UserEventManager.sharedInstance().logSyncSuccessEvent(9, currentSessionEvent.getDuration());
                    PrometheusUtils.resetTheCurrentDayValues();
                    // The refresh type is set just before refresh is called. goalChangedHandler
                    // uses the same pair of calls with REFRESH_TYPE_REMOTE.
                    RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
                    RefreshManager.refresh(this);
        			break;
        		case SyncPhaseOptions.ENDED_FAILED:
        			if (LinkingSyncingEvent.needAlert(currentSessionEvent)) {
                        showSyncFailedDialog(isBackgroundSync);
                    }
                    UserEventManager.sharedInstance().logSyncFailedEvent(9, currentSessionEvent.getDuration());
        			break;
        		default:
					if (DialogUtils.shouldShowAlert(this) && !isBackgroundSync) {
						DialogUtils.alertNetworkError(this);
					}
					UserEventManager.sharedInstance().logSyncFailedEvent(9, currentSessionEvent.getDuration());
        			break;
        	}
        }
    }

    /**
     * Handles two message kinds from the sync communicators: SESSION_CHANGED leads to updateUI and
     * GET_USER_INPUT leads to showDialogToGetUserInput. In both cases currentSessionEvent is first
     * replaced with an event built from the message's data bundle. Other what values are ignored.
     */
    @SuppressLint("HandlerLeak")
    private final Handler updateUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle reply = msg.getData();

            if (msg.what == SyncEventOptions.SESSION_CHANGED) {
                currentSessionEvent = new LinkingSyncingEvent(reply);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });

            } else if (msg.what == SyncEventOptions.GET_USER_INPUT) {
                currentSessionEvent = new LinkingSyncingEvent(reply);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialogToGetUserInput();
                    }
                });
            }
        }
    };

    /**
     * Does nothing while isUIVisible is false. Otherwise it aims the search at the end of today,
     * starts it, and puts the fragment into LOADING. The results come back through
     * searchGoalDelegate, which sets DONE again.
     */
    public void attempLoadGoals(boolean isRefreshing) {
    	if (!isUIVisible) {
    		return;
    	}
        currentFragment.setLastSearchingTimestamp(PrometheusUtils.TODAY.endTime);
        searchGoalHelper.searchGoalsFromToday(isRefreshing);

        currentFragment.setFragmentState(HomeStateOptions.LOADING);
    }

    /**
     * While the current fragment is in any state other than DONE, every touch is consumed and
     * never reaches the views. An IllegalArgumentException raised during dispatch is also
     * swallowed by reporting the event as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (currentFragment.getHomeState() == HomeStateOptions.DONE) {
                return super.dispatchTouchEvent(event);
            } else {
                return true;
            }
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    /**
     * addFriendMenu stays null until onCreateOptionsMenu has run, so calls before that do nothing.
     * The item shows only on the social position and only when the hosted fragment is not the
     * onboarding fragment.
     */
    public void enabledAddFriendMenu(int position){
    	if (addFriendMenu != null) {
    		if (position == HomeScreenFragmentOptions.SOCIAL && !(currentFragment instanceof OnbroadingFragment)) {
    			addFriendMenu.setVisible(true);
			} else {
				addFriendMenu.setVisible(false);
			}
		}
    }

    /**
     * Needs today's goal to have a server id; otherwise it shows an error and uploads nothing. The
     * upload carries a TripleTapTypeChanges made from the current time in seconds and the goal's
     * event type. The server id and updatedAt are copied onto the original goal before the status
     * is checked. Status 200 syncs from server to local, 210 forces an update, and anything else
     * shows an error.
     */
    public void enabledAutoSleepTracking() {
        Goal todayGoal = GoalCalculationManager.getDefault().getTodayGoal(true);
        if (StringUtils.isBlank(todayGoal.getServerId())) {
            DialogUtils.alertUnexpectedError(this);
            return;
        }
        
        int eventType = GoalCalculationManager.getDefault().getEventType(todayGoal);
        TripleTapTypeChanges ttt = new TripleTapTypeChanges(DateUtil.getCurrentTimeInSeconds(), eventType);
        
        DialogUtils.alertProgress(this, R.string.loading_message);
        APIClient.DataAPI.uploadActivityTagging(todayGoal, new RequestListener<GoalRequest>() {
			@Override
			public void onResponse(GoalRequest request) {
				Goal goal = request.originalGoal;
		        DialogUtils.dismissProgress(HomeScreenActivity.this);
                goal.setServerId(request.goal.getServerId());
                goal.setUpdatedAt(request.goal.getUpdatedAt());
		        
		        
		        if (request.getStatusCode() == 200) {
		        	GoalCalculationManager.getDefault().syncServerToLocal(goal);
				} else if (request.getStatusCode() == 210) {
					GoalCalculationManager.getDefault().forceToUpdate(goal);
				} else {
					DialogUtils.alertUnexpectedError(HomeScreenActivity.this.getContext());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.alertUnexpectedError(HomeScreenActivity.this.getContext());
				DialogUtils.dismissProgress(HomeScreenActivity.this);
			}
		}, 1, ttt);
    }

    /**
     * Uses getActionBar, while setupActionBar configures getSupportActionBar. navigateToFragment
     * calls this to show the custom view for history and dashboard and to hide it for social.
     */
    public void enabledCustomActionBar(boolean enabled) {
        getActionBar().setDisplayShowCustomEnabled(enabled);
    }

    public HomeFragment getCurrentFragment() {
        return currentFragment;
    }

    public ShineActionBar getCustomActionBar() {
        return actionBar;
    }

    /**
     * A new day triggers a remote refresh only while the screen is visible. Events that arrive
     * while it is hidden are dropped, not queued.
     */
    @Subscribe
    public void goalChangedHandler(AddNewDayEvent event) {
        Log.d(TAG, "goalChangedHandler:recieve event");
        if (isUIVisible) {
            RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_REMOTE);
            RefreshManager.refresh(this);
            Log.d(TAG, PrometheusUtils.TODAY.toString());
        }
    }

    protected void handlePullToRefreshSucceeded(List<Goal> goals, Goal returnedGoal) {
        currentFragment.handlePullToRefreshSucceeded(goals, returnedGoal);
    }

    protected void handleSearchDurationGoalsSucceeded(List<Goal> goals) {
        currentFragment.handleSearchDurationGoalsSucceeded(goals);
    }

    protected void handleSearchLeftGoalsSucceeded(List<Goal> goals) {
        currentFragment.handleSearchLeftGoalsSucceeded(goals);
    }

    protected void handleSearchRightGoalsSucceeded(List<Goal> goals) {
        currentFragment.handleSearchRightGoalsSucceeded(goals);
    }

    /**
     * True only while the sync item is in state 2, which refreshSyncMenu sets while a BTLE session
     * is active.
     */
    public boolean isSyncing() {
        if (actionBar.getSyncItemState() == 2) {
            return true;
        }
        return false;
    }

    @Subscribe
    public void loadCacheDataFinishedHandler(DataCacheModel model) {
        currentFragment.refreshFragmentWithDataCache(model);
    }

    /**
     * Unlike attempLoadGoals it ignores visibility, and it first resets the left-search limit to 0
     * before searching from the end of today.
     */
    public void loadFromRemote() {
        currentFragment.setLastTimestampCannotSearchLeftGoals(0L);
        currentFragment.setLastSearchingTimestamp(PrometheusUtils.TODAY.endTime);
        searchGoalHelper.searchGoalsFromToday(true);
        currentFragment.setFragmentState(HomeStateOptions.LOADING);
    }

    /**
     * Nothing happens when index equals currentFragmentIndex and a fragment exists. Social depends
     * on the onboarding config: config 0 gives the social dashboard, DO_NOT_CONNECTED or
     * ALREADY_CONNECTED give onboarding (false or true) with the index reset to DEFAULT, and any
     * other config leaves no new fragment. When the new fragment is missing or has the same class
     * as the current one, the method returns before any transaction, even though the index has
     * already changed.
     */
    protected void navigateToFragment(int index) {
        if (index != currentFragmentIndex || currentFragment == null) {
            currentFragmentIndex = index;
            HomeFragment reloadFragment = null;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (currentFragmentIndex == HomeScreenFragmentOptions.HISTORY) {
                enabledCustomActionBar(true);
                reloadFragment = HomeHistoryFragment.newInstance();
            } else if (currentFragmentIndex == HomeScreenFragmentOptions.DASHBOARD) {
                enabledCustomActionBar(true);
                reloadFragment = HomeDashboardFragment.newInstance();
            } else if (currentFragmentIndex == HomeScreenFragmentOptions.SOCIAL) {
            	enabledCustomActionBar(false);
            	switch (SocialProfileService.getDefault().getOnboardingConfig()) {
            	    case 0:
            	        reloadFragment = SocialDashboardFragment.newInstance();
            	        currentFragmentIndex = HomeScreenFragmentOptions.SOCIAL;
            	        break;
            	    case OnbroadingStateOptions.DO_NOT_CONNECTED:
            	        reloadFragment = OnbroadingFragment.newInstance(false);
            	        currentFragmentIndex = HomeScreenFragmentOptions.DEFAULT;
            	        break;
            	    case OnbroadingStateOptions.ALREADY_CONNECTED:
            	        reloadFragment = OnbroadingFragment.newInstance(true);
            	        currentFragmentIndex = HomeScreenFragmentOptions.DEFAULT;
            	        break;
            	    default:
            	        break;
            	}
			}

            if (currentFragment == null) {
                currentFragment = reloadFragment;
            } else if (reloadFragment == null) {
                return;
            } else if (reloadFragment.getClass().equals(currentFragment.getClass())) {
                return;
            } else {
                currentFragment = reloadFragment;
            }

            // The class name string is used as the fragment tag, so each fragment class has one
            // tag.
            transaction.replace(R.id.home_fragment_content, currentFragment, currentFragment
                    .getClass().toString());
            transaction.commit();
            actionBar.refreshViewForFragment(currentFragmentIndex);
            
            enabledAddFriendMenu(currentFragmentIndex);
        }
    }

    /**
     * Firmware updates are refused while the Shine sync communicator still has an active session.
     * The result comes back under UPDATE_FIRMWARE.
     */
    public void navigateToUpdateFirmwareActivity() {
        if (syncService.isActiveSessionOver()) {
            startActivityForResult(new Intent(this, UpdateFirmwareActivity.class),
                    UPDATE_FIRMWARE);
        } else {
            Toast.makeText(this, R.string.toast_sync_in_process, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The flag is passed under the extra key show_nightly_setting, and the result returns under
     * GOAL_SETTINGS.
     */
    public void navigationToGoalSettingsActivity(boolean isShowNightFlag) {
        Intent intent = new Intent(this, GoalSettingsActivity.class);
        intent.putExtra("show_nightly_setting", isShowNightFlag);
        startActivityForResult(intent, GOAL_SETTINGS);
    }

    public void navigationToProfileActivity() {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // BT, goal-settings and firmware results are checked against RESULT_OK or 0. For
        // GOAL_SETTINGS, 0 is the value of RESULT_CANCELED, and it leads to the network-error
        // alert. An OK firmware result only sets the refresh type and does not call refresh.
        // SHINE_SETTINGS results are ignored.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    ToastUtils.showToast(this,R.string.toast_bluetooth_has_turn_on);
                } else {
                    ToastUtils.showToast(this, R.string.toast_problem_on_bt);
                }
                break;
            case MANUAL_INPUT:
                if (resultCode == RESULT_OK) {
                    ToastUtils.debugShortToast(this, "MANUAL: reloading activity data");
                }
                break;
            case SHINE_SETTINGS:
                break;
            case GOAL_SETTINGS:
                if (resultCode == 0) {
                    DialogUtils.alertNetworkError(this);
                }
                break;
            case UPDATE_FIRMWARE:
                if (resultCode == RESULT_OK) {
                    RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
                }
                break;
            case CHANGE_ACTIVITY_TAGGING:
                if (resultCode==RESULT_OK) {
                    // An OK tagging result must carry the serialized EditActivityTaggingUIData
                    // under this key. Its item, type, start time and duration go straight to
                    // updateActivityTaggingType.
                    Bundle bundle = data.getExtras();
                    EditActivityTaggingUIData editInfo = (EditActivityTaggingUIData) bundle
                            .getSerializable("com.obladex.prometheus.data.timeline");
                    updateActivityTaggingType(editInfo.timeLineItem,editInfo.editedType, editInfo.editedStartTime, editInfo.editedDuration);
                }
                break;
        }
    }

    /**
     * Success needs both the tagging and the goal to be non-null. Then the fragment reloads that
     * goal from the local database, touches are unblocked, and the user is asked to sync so the
     * device receives the change. Otherwise touches are unblocked and an error is shown.
     */
    @Subscribe
    public void onActivityTaggedUpdated(ChangedActivityTagged model) {
        if (model.getActivityTagged() != null && model.getGoal() != null) {
            currentFragment.reloadDataFromLocalDatabase(model.getGoal());
            currentFragment.setFragmentState(HomeStateOptions.DONE);
            showNeedSyncRequest(R.string.alert_need_sync_progress);
        } else {
            currentFragment.setFragmentState(HomeStateOptions.DONE);
            DialogUtils.alertUnexpectedError(this);
        }
    }

    /**
     * From any fragment other than the dashboard, Back returns to the home item. On the dashboard,
     * moveToToday reports whether it moved the pager. Back leaves the activity only when it did
     * not, for example when today is already shown.
     */
    @Override
    public void onBackPressed() {
        if (!(currentFragment instanceof HomeDashboardFragment)) {
            navigateToFragment(selectDrawerMainMenuView(R.id.home_drawer_tv));
            return;
        }

        boolean consumed = false;
        if (currentFragment instanceof HomeDashboardFragment) {
            consumed = ((HomeDashboardFragment) currentFragment).moveToToday();
        }

        if (!consumed) {
            super.onBackPressed();
        }
    }

    /**
     * The shared dialog is dismissed before the tag is dispatched, so each case runs with the
     * dialog already closed. Index 1 is the second button, for example Sync now, Yes or Sync
     * anyway.
     */
    @Override
    public void onClick(TextView view, int index, int theDialogTag) {
        alertDialog.dismiss();
        switch(theDialogTag) {
            case SYNC_DIALOG_TAG:
                if (index == 1) {
                    handleClickOnSyncMenuItem();
                }
                break;
            case UPDATE_DIALOG_TAG:
                if (index == 1) {
                    PrometheusUtils.redirectToLink(this, "http://redirect.vendor.example/store");
                    finish();
                }
                break;
            case FORCE_UPDATE_DIALOG_TAG:
                PrometheusUtils.redirectToLink(this, "http://redirect.vendor.example/store");
                finish();
                break;
            case INCOMPATIBLE_DIALOG:
                if (index == 1) {
                    SharedPreferencesUtils.sharedInstance().saveBoolean(
                            "shared_ref",
                            "pref_sync_anyway", true);
                    triggerSync();
                }
                break;
            case DIALOG_IGNORE_TAGIN_TAG:
                alertDialog.dismiss();
                // Index 1 continues the sync despite the tag-in. Otherwise the session result is
                // recorded as a manual-sync cancel in tag-in, the session is stopped, and any
                // progress dialog is closed.
                if (index == 1) {
                    syncService.startSyncing();
                } else {
                    syncService.setActiveSessionResult(SyncFailureOptions.CANCEL_MANUAL_SYNC_IN_TAGIN);
                    syncService.stopSession(true, false);
                    DialogUtils.dismissProgress(this);
                }
                break;
        }
    }

    /**
     * Order matters: setupServices registers the bus and the search delegate, and setupView must
     * come before setupEvents and setupActionBar. The first fragment is chosen from the launch
     * intent before any network request, so later callbacks already have a currentFragment to use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindSyncService();
        setupServices();
        setupView();
        setupEvents();
        setupActionBar();
        checkForUpdates();
        checkForCrashes();
        Intent newIntent = getIntent();
        if (newIntent != null) {
        	//recived notification will set action
            String action = newIntent.getAction();
            // The intent action is parsed as a notification action. The system notification with
            // its id is cancelled, and its category chooses the profile path, the social fragment,
            // or home for any other category.
            NotificationAction notificationAction = NotificationAction.parseNotificationActionFromJSon(action);
            int cat = notificationAction.getCategory();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationAction.getNotificationId());
            switch (cat) {
            case NotificationCategory.EventCategory.PERSONAL:
                navigateToProfileOrLeaderboard();
                break;
            case NotificationCategory.EventCategory.SOCIAL:
                navigateToFragment(selectDrawerMainMenuView(R.id.social_drawer_tv));
                break;
            default:
                navigateToFragment(selectDrawerMainMenuView(R.id.home_drawer_tv));
                break;
            }
        } else {
            navigateToFragment(selectDrawerMainMenuView(R.id.home_drawer_tv));
        }

        // Everything in this block needs a connection: the user info (with this activity as a
        // one-shot observer), the devices list, the latest firmware check and the server factors.
        // The devicesMenuStatus increment is matched by a decrement in both branches of
        // devicesListener.
        if (PrometheusUtils.isNetworkAvailable()) {
        	GlobalRequestManager.getDefault().addUserInfoRequestObserver(this);
        	GlobalRequestManager.getDefault().loadUserInfo(false, this);

            APIClientX.CommonAPI.listAllDevices(devicesListener);
            devicesMenuStatus.incrementAndGet();

            APIClientX.CommonAPI
                    .downloadLatestFirmwareWithHandler(downloadFirmwareHandler, pedometerService.getModelNumber());
            FactorManager.checkParamsFromServer();
        }

        setupTestingView();
        PushNotificationService.sharedService().regisAndroidDeviceAPI();
        PushNotificationService.sharedService().subscribeNotification(this);

        // Background sync and the boot receiver are set up only with Bluetooth LE and OS support.
        // The midnight alarm is scheduled in every case.
        if (VersionCheckService.hasBTLEAndOSSupport(this)) {
            // we check whether to schedule the background sync task
            BackgroundJobsHelper.startSchedulingBackgroundSyncing(this);
            BackgroundJobsHelper.startReceiveBootEvent(this);
        }

        BackgroundJobsHelper.scheduleMidnightClockAlarm(this);
    }

    /**
     * Keeps the add-friend item so enabledAddFriendMenu can change its visibility later, and
     * applies the visibility for the current index right away, because navigateToFragment may have
     * run before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        addFriendMenu = menu.findItem(R.id.action_add_friend);
        enabledAddFriendMenu(currentFragmentIndex);
        return true;
    }

    /**
     * Undoes the onCreate setup: closes the log stream, releases both communicators, clears
     * factors, leaves the bus, drops the user-info observers and request timing records, and stops
     * the synchronizer's requests.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        fileLogService.closeStram();
        unbindSyncService();
        unbindPebbleService();
        FactorManager.clear();
        
        PrometheusBus.main.unregister(this);
        GlobalRequestManager.getDefault().clearTimesRecord();
        GlobalRequestManager.getDefault().clearUserInfoRequestObserver();

        DataSynchronizer.sharedInstance().stopSendingRequest();
    }
    
    /**
     * Acts as a one-shot observer by removing itself first. The social chip is rebuilt only on a
     * successful load, and the progress dialog closes only when the fragment is not in the middle
     * of loading.
     */
    @Override
	public void onNotify(GlobalRequestManager.UserInfoLoadingEvent event) {
		GlobalRequestManager.getDefault().removeUserInfoRequestObserver(this);
		
		if (event.result) {
			setupSocialViews();
		}
		
		if (currentFragment != null && currentFragment.getHomeState() == HomeStateOptions.DONE) {
			DialogUtils.dismissProgress(this);
		}
	}

    /**
     * The add-friend item is handled first. Then the drawer toggle gets a chance at the home
     * button, and anything else goes to the superclass. Both handled paths return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == addFriendMenu) {
			navigateToSearchFriendActivity();
		} else if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
        
        return true;
    }

    /**
     * The Pebble communicator is released on every pause and bound again in onResume, so it never
     * keeps this screen's handler while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unbindPebbleService();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Called after any saved state is restored, so the drawer indicator matches whether the
        // drawer is open.
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The changed-pedometer flag is checked before the switched flag, and only the first one found
     * is cleared and shown on this resume. The other flag waits for a later resume. Both
     * communicators get updateUIHandler again, and the sync menu and social chip are refreshed
     * from current state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindPebbleService();
        if (pedometerService.isPedometerChanged()) {
            pedometerService.setPedometerChanged(false);
            showNeedSyncRequest(R.string.alert_need_sync);
        } else if (pedometerService.isPedometerSwitched()) {
            pedometerService.setPedometerSwitched(false);
            showNeedSyncRequest(R.string.alert_need_sync_progress);
        }

        if (syncService != null) {
            syncService.setUpdateUIHandler(updateUIHandler);
        }

        if (pebbleService != null) {
            pebbleService.setUpdateUIHandler(updateUIHandler);
        }

        refreshSyncMenu();
        setupSocialViews();
        PrometheusConfig.reloadCurrentLocale();

        // Normally assigned in onCreate. This call covers a resume that reaches here while no
        // fragment has been placed yet.
        if (currentFragment == null) {
            navigateToFragment(selectDrawerMainMenuView(R.id.home_drawer_tv));
        }

        // pull data from the partner services
        if (PrometheusUtils.isNetworkAvailable()) {
            APIClient.SocialAPI.pullRunkeeperData();
            APIClient.SocialAPI.pullMapMyFitnessData();
        }

        // start the long connection
        LongConnectionHelper.getInstance();
        LongConnectionHelper.startLongConnection(this);
    }

    /**
     * Pending navigation runs here rather than in onResume, at the point where the support library
     * has resumed its fragments and replacing the hosted fragment is allowed.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        navigateToFagment();
    }

    /**
     * Only the picker built from the birthday-change layout carries a date. Its value is passed to
     * findAndShowDate, and other pickers are ignored.
     */
    @Override
    public void pickerDidChanged(Bundle args) {
        int layoutId = args.getInt("id_layout");
        if (layoutId == R.layout.dialog_change_birthday) {
            long chosenDate = args.getLong("date");
            findAndShowDate(chosenDate);
        }
    }

    /**
     * searchStartTime and searchEndTime are not read: the refresh always searches from the end of
     * today. Without a network it only shows a toast and stops the fragment's refresh spinner 1000
     * ms later on the main looper. With a network the goal, fragment, synchronized and
     * request-history caches are cleared before the new search starts.
     */
    public void pullToRefresh(long searchStartTime, long searchEndTime) {
        if (!PrometheusUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, R.string.alert_title_network_required);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentFragment.stopRefreshingCurrentFragment();
                }
            }, 1000);
            return;
        }
        currentFragment.setFragmentState(HomeStateOptions.PULL_TO_REFRESHING);
        GoalService.getInstance().clear();
        currentFragment.clearFragmentCache();
        SynchronizedCacheHelper.sharedHelper().clear();
        NetworkRequestHandler.sharedHandler().clearAllHistory();
        currentFragment.setLastSearchingTimestamp(PrometheusUtils.TODAY.endTime);
        searchGoalHelper.searchGoalsFromToday(true);
    }

    public void refreshCurrentFragment() {
        currentFragment.refreshCurrentView();
    }

    public void refreshTestingModel() {
    }

    public void setDisplayedDateOnActionBar(int type, String date) {
        actionBar.setDisplayedDate(type, date);
    }

    public void showChooseDateDialog(long date) {
        DateDialogFragment chooseDateFragment = (DateDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(CHOOSE_DATE_FRAGMENT_KEY);
        if (chooseDateFragment == null) { // Avoid user click too fast ,
                                          // triggered twice
            DateDialogFragment fragment = DateDialogFragment.newChooseDateInstance(this, date);
            fragment.show(getSupportFragmentManager(), CHOOSE_DATE_FRAGMENT_KEY);
        }
    }

    @Subscribe
    public void syncDataFromServerToClientFinishedHandler(SyncDataFromServerToClientFinishedEvent event) {
        // Passes the start time of the synced data to the fragment so it can refresh the goal that
        // starts then.
        currentFragment.refreshFragmentGoalStartTime(event.getStartTime());
    }

    /**
     * Queues a background reload for the goal on the current page, keyed by its start time. When
     * no goal is shown, nothing is queued.
     */
    public void triggerReloadActivityTagged() {
        Goal goal = currentFragment.getGoalAtCurrentPosition();
        if (goal != null) {
            DataRequestHandler.sharedHandler().addNewBackgroundRequest(goal.getStartTime());
        }
    }

    /**
     * The item's timestamp must lie within the current goal, bounds included. For a goal from 1000
     * to 2000, an item at 2000 is accepted and one at 2001 gets the error dialog. A null change
     * result puts the fragment into LOADING. A result with a tagging asks for confirmation. A
     * result without one changes nothing here.
     */
    public void updateActivityTaggingType(TimeLineItem timeLineItem,int newType,long newTimestamp,double newDuration) {
        if (PrometheusUtils.isNetworkAvailable()) {
            Goal currentGoal = currentFragment.getGoalAtCurrentPosition();
            if (currentGoal == null
                    || timeLineItem == null
                    || timeLineItem.getTimestamp() < currentGoal.getStartTime()
                    || timeLineItem.getTimestamp() > currentGoal.getEndTime()) {
                DialogUtils.alertUnexpectedError(this);
                return;
            }

            ChangedActivityTagged changedModel = TimeLineItemService.getInstance()
                    .changeActivityTagged(timeLineItem, newType, newTimestamp, newDuration,currentFragment.getGoalAtCurrentPosition());
            if (changedModel == null) {
                currentFragment.setFragmentState(HomeStateOptions.LOADING);
            } else if (changedModel.getActivityTagged() != null) {
                showDecreaseAlertDialog(changedModel);
            }

        } else {
            DialogUtils.alertNetworkError(this);
        }
    }

    @Subscribe
    public void versionCheckEventHandle(AppVersionCheckEvent event) {
        // Result 0 forces an update, 1 offers an optional one, and any other value shows nothing.
        switch (event.getResult()) {
            case 0:
                showForceUpdateDialog();
                break;
            case 1:
                showNeedUpdateDialog();
                break;
            default:
                break;
        }
    }

    // The callback handler to handle the download latest fw
    @SuppressLint("HandlerLeak")
    private final Handler downloadFirmwareHandler = new Handler() {

        @Override
        public void handleMessage(final Message message) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int what = message.what;
                    // Only message codes 3 and 0 refresh the badge; every other code from the
                    // firmware download is ignored.
                    if (what == 3 || what == 0) {
                        refreshActionbarBadgeItem();
                    }
                }
            });

        }
    };

    /**
     * Both outcomes decrement devicesMenuStatus, closing the count opened in onCreate, so the
     * Devices item is no longer grayed by this request even when it fails. On success the server's
     * devices are saved before the item is refreshed.
     */
    private RequestListener<DevicesRequest> devicesListener = new RequestListener<DevicesRequest>() {
        @Override
        public void onErrorResponse(VolleyError error) {
        	devicesMenuStatus.decrementAndGet();
            refreshDeviceMeneStauts();
        }

        @Override
        public void onResponse(DevicesRequest request) {
            pedometerService.saveDevicesFromServer(request.devices);
            devicesMenuStatus.decrementAndGet();
            refreshDeviceMeneStauts();
        }
    };

    /**
     * The drawer is closed before acting. The profile chip goes to the profile or leaderboard, and
     * the other main items go to the fragment returned by selectDrawerMainMenuView.
     */
    private View.OnClickListener clickOnMainDrawerMenuListener = new View.OnClickListener() {
        public void onClick(View view) {
            int viewId = view.getId();

            drawerLayout.closeDrawer(drawerMenuLayout);

            if (viewId == R.id.profile_chip) {
            	navigateToProfileOrLeaderboard();
            	return;
            }
            navigateToFragment(selectDrawerMainMenuView(viewId));
        }
    };

    /**
     * Devices, Goals and Settings are refused with a device-specific warning while the sync item
     * is in state 2. Help, and any id not listed, opens the help screen.
     */
    private View.OnClickListener clickOnSubDrawerMenuListener = new View.OnClickListener() {
        public void onClick(View view) {
            int viewId = view.getId();
            drawerLayout.closeDrawer(drawerMenuLayout);
            switch (viewId) {
                case R.id.device_drawer_tv:
                    if (actionBar.getSyncItemState() == 2) {
                        ToastUtils.showToast(
                                getContext(),
                                DeviceManager.getDefault().getContentAccordingToDevice(getString(R.string.warning_while_syncing)));
                    } else {
                        navigateToDeviceActivity();
                    }
                    break;

                case R.id.app_drawer_tv:
                    navigateToAppActivity();
                    break;

                case R.id.goal_drawer_tv:
                    if (actionBar.getSyncItemState() == 2) {
                        ToastUtils.showToast(
                                getContext(),
                                DeviceManager.getDefault().getContentAccordingToDevice(getString(R.string.warning_while_syncing)));
                    } else {
                        navigationToGoalSettingsActivity(false);
                    }
                    break;

                case R.id.settings_drawer_tv:
                    if (actionBar.getSyncItemState() == 2) {
                        ToastUtils.showToast(
                                getContext(),
                                DeviceManager.getDefault().getContentAccordingToDevice(getString(R.string.warning_while_syncing)));
                    } else {
                        navigateToShineSettingsActivity();
                    }
                    break;

                case R.id.help_and_about_drawer_tv:
                default:
                    navigateToHelpActivity();
            }
        }
    };
}
