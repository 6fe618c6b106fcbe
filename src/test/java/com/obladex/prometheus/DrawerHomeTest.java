/*
 * Exercises the signed-in home screen reached by tapping a notification. It covers the drawer
 * pages, device management, firmware update, tracker switching, the social tabs, push
 * notifications, offline edits to goals and settings, and the manual input screen. setUp seeds
 * three accounts, one friendship and two days of Ann's data, then turns on Bluetooth LE and
 * installs the TrackerRadio. tearDown waits for the app's background threads before removing them,
 * so one test's uploads cannot land in the next. Each test signs Ann in through
 * openHomeFromNotification, moves on with next, and polls rendered texts with until. It then reads
 * Ann's account JSON from the backend through state and device.
 */
package com.obladex.prometheus;

import static com.obladex.prometheus.Await.until;
import static com.obladex.prometheus.Screens.tapDialogOption;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toolbar;

import backend.Backend;
import backend.YoSpotify;
import tracker.FakeTracker;
import tracker.TrackerRadio;

import com.obladex.prometheus.manual.ManualInputActivity;
import com.obladex.prometheus.pushnotification.PushNotificationService;
import com.obladex.prometheus.registration.RegistrationActivity;
import com.obladex.prometheus.loadingmodules.DataSynchronizer;
import com.obladex.prometheus.services.ActivityService;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.syncing.BTLESessionManager;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.ShineNumberPicker;
import com.parse.PushService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

/** The drawer home and its screens, notifications and the manual input screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerHomeTest {
    /**
     * Ann is the signed-in user in every test here. Bob is her friend.
     */
    private static final String ANN = "ann@example.com";
    private static final String BOB = "bob@example.com";
    /**
     * Cy is not Ann's friend. The friend-request tests send requests from Cy to Ann.
     */
    private static final String CY = "cy@example.com";

    /**
     * Application context, used for system services and for the intents the app starts outside any
     * activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * The local midnight of the test run, in epoch seconds. Seeded days and sync times are offsets
     * from it.
     */
    private long today;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        backend.addUser(ANN, "secret123");
        backend.putProfile(ANN, "{\"name\":\"Ann\",\"handle\":\"ann\",\"gender\":1,\"height\":170,\"weight\":60,\"dateOfBirth\":600000000}");
        backend.addUser(BOB, "secret123");
        backend.putProfile(BOB, "{\"name\":\"Bob\",\"handle\":\"bob\"}");
        backend.addFriendship(ANN, BOB);
        backend.addUser(CY, "secret123");
        backend.putProfile(CY, "{\"name\":\"Cy\",\"handle\":\"cy\"}");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // With the time fields zeroed, the calendar is at today's local midnight. Dividing by 1000
        // gives seconds, the unit the backend's goal times use.
        today = day.getTimeInMillis() / 1000;
        // Uploaded days of the old data API: 600 points today and 500 yesterday, shown as 240 and 200.
        seedDay(today, "[100,200,300]", "[1000,2000,3000]");
        // 86400 seconds earlier than today's start seeds the day before.
        seedDay(today - 86400, "[500]", "[700]");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Trackers are added to the radio only by the tests that need them in reach.
        TrackerRadio.install();
    }

    @After
    public void tearDown() throws Exception {
        // The uploads and local saves the screens started on other threads end before the next
        // test starts the app again.
        backgroundWorkDone();
        TrackerRadio.uninstall();
        backend.stop();
    }

    /** Waits for the uploads and local saves that the app runs on other threads. */
    private static void backgroundWorkDone() throws Exception {
        // AsyncTask's shared pool runs the app's uploads and local saves. Its active count and
        // queue show whether any are left.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // DataSynchronizer's isRunning field is private, so it is read by reflection. The cast
        // below matches its runtime type, an AtomicBoolean.
        Field syncing = DataSynchronizer.class.getDeclaredField("isRunning");
        syncing.setAccessible(true);
        // Work counts as done only when no task is running or queued and no sync is in progress.
        // Await keeps idling the looper meanwhile, so tasks that post back to it can finish.
        Await.until("the app's background work done", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && !((AtomicBoolean) syncing.get(DataSynchronizer.sharedInstance())).get());
    }

    @Test
    public void drawerHomeOpensFromANotificationAndReachesEveryScreen() throws Exception {
        // Two trackers for Ann: the Shine, in use and named, and a Flash that is not in use and
        // has no alias.
        addPedometer("{\"serialNumberString\":\"SH0AZ00001\",\"deviceModel\":\"SH0\",\"isCurrent\":true,\"deviceAlias\":\"Ann's Shine\"}");
        addPedometer("{\"serialNumberString\":\"FL0BZ00002\",\"deviceModel\":\"FL0\",\"isCurrent\":false}");
        HomeScreenActivity home = openHomeFromNotification(3).get();
        // The seeded goalValue of 1000 shows as 400, on the same scale that turns 600 points into
        // 240.
        until("today on the dashboard", () -> texts(home, R.id.home_pager).containsAll(list("240", "of 400 points")));

        home.findViewById(R.id.history_drawer_tv).performClick();
        until("past days in the history", () -> texts(home, R.id.home_history_listview).containsAll(list("240", "200")));
        ListView history = (ListView) home.findViewById(R.id.home_history_listview);
        // Row 1, after today's row, is yesterday, so its graph dialog shows 200.
        history.performItemClick(history.getChildAt(1), 1, 1);
        until("the day's graph dialog", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("200"));
        ShadowDialog.getLatestDialog().dismiss();

        home.findViewById(R.id.social_drawer_tv).performClick();
        until("the leaderboard", () -> texts(home, R.id.social_leaderboard_listview).containsAll(list("ann", "bob")));

        home.findViewById(R.id.settings_drawer_tv).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        // Unticking the clock box turns the Shine's clockState from the 1 that addPedometer seeded
        // to 0.
        tap(settings, R.id.shine_setting_display_clock_checkbox);
        tap(settings, R.id.shine_setting_distance_unit_selector);
        // Choosing km stores distanceUnit 1 in the profile's displayedUnits once the screen saves
        // on back.
        tapDialogOption("km");
        settings.onBackPressed();
        until("settings saved", () -> settings.isFinishing());
        assertEquals(0, device("SH0AZ00001").getInt("clockState"));
        assertEquals(1, state().getJSONObject("profile").getJSONObject("displayedUnits").getInt("distanceUnit"));

        home.findViewById(R.id.device_drawer_tv).performClick();
        DevicesActivity devices = next(home, DevicesActivity.class);
        assertTrue(texts(content(devices)).containsAll(list("Ann's Shine", "SH0AZ00001", "Ann's Flash", "FL0BZ00002")));
        // The Flash had no alias. The devices screen fills in "Ann's Flash" and uploads it.
        until("the blank alias filled on the backend", () -> device("FL0BZ00002").optString("deviceAlias").equals("Ann's Flash"));
        ListView active = (ListView) devices.findViewById(R.id.active_devices_list_lv);
        active.performItemClick(active.getChildAt(0), 0, 0);
        // Peeking leaves the intent in place for next to consume. It is kept so that receiveResult
        // can later hand the devices screen the profile's result.
        Intent toProfile = shadowOf(devices).peekNextStartedActivity();
        DeviceProfileActivity shine = next(devices, DeviceProfileActivity.class);
        menu(shine, "Edit");
        ((EditText) shine.findViewById(R.id.edit_device_alias_et)).setText("Ann's tracker");
        menu(shine, "Save");
        assertEquals("Ann's tracker", ((TextView) shine.findViewById(R.id.device_name)).getText().toString());
        until("renamed on the backend", () -> device("SH0AZ00001").optString("deviceAlias").equals("Ann's tracker"));
        // The home's account load, saved on another thread, ends before the user unlinks.
        backgroundWorkDone();
        menu(shine, "Unlink device");
        tapDialogOption("Yes");
        // Unlinking finishes the profile screen and gives the Shine's backend entry an
        // unlinkedTime, so device no longer finds it.
        until("unlinked", () -> shine.isFinishing() && device("SH0AZ00001") == null);
        // The devices screen never receives the profile's result by itself, so it is delivered by
        // hand. The list then refreshes.
        shadowOf(devices).receiveResult(toProfile, Activity.RESULT_OK, null);
        until("no active device", () -> texts(content(devices)).contains("NO CONNECTED DEVICES"));
        ((ViewGroup) devices.findViewById(R.id.inactive_devices_list_ll)).getChildAt(0).performClick();
        DeviceProfileActivity flash = next(devices, DeviceProfileActivity.class);
        flash.findViewById(R.id.use_inactive_device).performClick();
        // Choosing to use the Flash makes it current on the backend and finishes its profile
        // screen.
        until("switched to the other device", () -> flash.isFinishing() && device("FL0BZ00002").optBoolean("isCurrent"));
        shadowOf(devices).receiveResult(toProfile, Activity.RESULT_OK, null);
        until("the other device active", () -> texts(content(devices)).containsAll(list("ACTIVE DEVICE", "Ann's Flash")));

        home.findViewById(R.id.goal_drawer_tv).performClick();
        GoalSettingsActivity goals = next(home, GoalSettingsActivity.class);
        tap(goals, R.id.daily_goal_setting_view);
        ((ShineNumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.adjust_goal_picker)).setValue(6);
        tapDialogOption("Set");
        tap(goals, R.id.nightly_goal_setting_view);
        ((ShineNumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.integral_sleep_goal_picker)).setValue(9);
        tapDialogOption("Set");
        assertTrue(texts(content(goals)).containsAll(list("600 points", "9 hours")));
        goals.onBackPressed();
        until("goals saved", () -> goals.isFinishing());
        // The 600 shown points are 1500 on the backend, the same 0.4 scale as 1000 shown as 400.
        assertEquals(1500, state().getJSONArray("goals").getJSONObject(0).getInt("goalValue"));
        // The nightly goal is stored under key 2 of goal_settings.
        assertEquals(540, state().getJSONObject("goal_settings").getJSONObject("2").getInt("goalValue"));

        // The profile chip shows only once the home has loaded the profile, so it is awaited
        // before the click.
        until("the profile chip", () -> home.findViewById(R.id.profile_chip).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.profile_chip).performClick();
        ProfileActivity profile = next(home, ProfileActivity.class);
        until("the profile and friends", () -> texts(content(profile)).containsAll(list("Ann", "ann", "Bob")));
        menu(profile, "Edit");
        ((EditText) profile.findViewById(R.id.edit_profile_name_et)).setText("Ann Lee");
        menu(profile, "Save");
        // Saving uploads the new name. The profile screen then shows it as well.
        until("renamed on the backend", () -> state().getJSONObject("profile").getString("name").equals("Ann Lee"));
        assertTrue(texts(content(profile)).contains("Ann Lee"));
        // Renamed on another phone: a pull to refresh stores the server's copy of the profile.
        backend.putProfile(ANN, "{\"name\":\"Ann Li\"}");
        profile.onRefreshStarted(null);
        // The refresh stores the server's copy of the profile, so QueryManager's profile holds the
        // name set on the backend, not the name typed on this screen.
        until("the profile refreshed", () -> QueryManager.getInstance().currentSocialProfile() != null
                && "Ann Li".equals(QueryManager.getInstance().currentSocialProfile().getName()));
    }

    @Test
    public void drawerHomeScreensUpdateFindAndSwitchTheTracker() throws Exception {
        // Random with a fixed seed gives the same 300 bytes on every run.
        byte[] image = new byte[300];
        new Random(7).nextBytes(image);
        // The backend offers this image as firmware 1.2.4 for model SH01, one step above the 1.2.3
        // the tracker reports.
        backend.addFirmware("SH01", "1.2.4", image, false);
        addPedometer("{\"serialNumberString\":\"SH0AZ00001\",\"deviceModel\":\"SH01\",\"firmwareRevisionString\":\"1.2.3\",\"isCurrent\":true}");
        addPedometer("{\"serialNumberString\":\"FL0BZ00002\",\"deviceModel\":\"FL01\",\"firmwareRevisionString\":\"1.2.3\",\"isCurrent\":false}");
        // The Shine's FakeTracker is kept so the test can read what it received.
        FakeTracker shine = TrackerRadio.add("SH0AZ00001", "SH01", "1.2.3");
        TrackerRadio.add("FL0BZ00002", "FL01", "1.2.3");
        // The home asks for the tracker's latest firmware as it opens: the next start knows the linked tracker.
        Intent first = openHomeFromNotification(3).get().getIntent();
        until("the linked trackers stored", () -> PedometerService.getInstance().getCurrentPedometer().getSerialNumberString() != null);
        // A second home, built from the first home's intent after the trackers are stored, is the
        // one whose action bar is checked for the badge.
        ActivityController<HomeScreenActivity> shown = Robolectric.buildActivity(HomeScreenActivity.class, first).setup();
        HomeScreenActivity home = shown.get();
        until("the firmware badge", () -> home.getCustomActionBar().getBadgeItemState() == 3);
        home.getCustomActionBar().findViewById(R.id.action_three_state_imageview).performClick();
        UpdateFirmwareActivity update = next(home, UpdateFirmwareActivity.class);
        update.findViewById(R.id.tap_to_update_tv).performClick();
        // The image the tracker received must match the backend's, byte for byte.
        until("firmware sent", () -> update.isFinishing() && Arrays.equals(image, shine.otaImage()));
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());

        DeviceProfileActivity profile = currentTrackersProfile(home);
        menu(profile, "Show my device");
        tapDialogOption("OK");
        // The tracker counted an animation, and the BLE session that played it has ended.
        until("the animation played", () -> shine.animations > 0 && BTLESessionManager.sharedManager().getActiveSession().isActiveSessionOver());

        // The Flash is the only tracker not in use, so the switch picks it.
        ChooseDevicesActivity choose = switchOutToTheOtherTracker(profile);
        until("switched to the Flash", () -> choose.isFinishing() && device("FL0BZ00002").optBoolean("isCurrent"));
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        // Back on the home, the switched tracker is to be synced to show the latest progress.
        shown.pause().resume();
        // Joins the texts of every dialog still showing into one string. The check then does not
        // depend on which dialog is on top.
        String dialogs = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing())
                .map(d -> texts(d.getWindow().getDecorView()).toString()).reduce("", String::concat);
        assertTrue(dialogs, dialogs.contains("Please sync your Shine to see your latest progress."));
    }

    @Test
    public void switchingFromATrackerOutOfReachGivesTheNewOneItsLastSuccessfulSync() throws Exception {
        // The Shine last synced 600 s, ten minutes, after today's midnight, but its last
        // successful sync was a day earlier. After the switch the Flash must carry both values.
        addPedometer("{\"serialNumberString\":\"SH0AZ00001\",\"deviceModel\":\"SH01\",\"isCurrent\":true,\"lastSyncedTime\":"
                + (today + 600) + ",\"lastSuccessfulSyncedTime\":" + (today - 86400) + "}");
        // Named, so the devices screen does not fill its alias and make the app's copy of it older than the backend's.
        addPedometer("{\"serialNumberString\":\"FL0BZ00002\",\"deviceModel\":\"FL01\",\"deviceAlias\":\"Ann's Flash\",\"isCurrent\":false}");
        HomeScreenActivity home = openHomeFromNotification(3).get();
        DeviceProfileActivity profile = currentTrackersProfile(home);
        ChooseDevicesActivity choose = switchOutToTheOtherTracker(profile);
        // No tracker is in reach: the scan for the Shine ends, and the user drops its unsynced data.
        Screens.endTimeout(SyncShineCommunicator.getInstance(), 20000);
        until("the Shine not found", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("We can't find"));
        tapDialogOption("OK");
        until("switched to the Flash", () -> choose.isFinishing() && device("FL0BZ00002").optLong("lastSyncedTime") == today + 600);
        // The Flash also takes the Shine's last successful sync, today - 86400.
        assertEquals(today - 86400, device("FL0BZ00002").getLong("lastSuccessfulSyncedTime"));
    }

    @Test
    public void aFlashsPageSignsInToYoAndListsTheContacts() throws Exception {
        // Started here and stopped in finally, so a failing step still stops it.
        YoSpotify apps = YoSpotify.start();
        try {
            // A Yo account ANN with password yo-secret and two contacts, BOB and CAROL.
            apps.addYoAccount("ANN", "yo-secret", "BOB", "CAROL");
            addPedometer("{\"serialNumberString\":\"FL0BZ00002\",\"deviceModel\":\"FL01\",\"isCurrent\":true}");
            DeviceProfileActivity profile = currentTrackersProfile(openHomeFromNotification(3).get());
            profile.findViewById(R.id.press_hold_button).performClick();
            profile.findViewById(R.id.connect_button).performClick();
            // The Yo sign-in dialog is the latest one shown after connect.
            Dialog login = ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.yo_user_name)).setText("ANN");
            ((EditText) login.findViewById(R.id.yo_password)).setText("yo-secret");
            tapDialogOption("Confirm");
            until("the contacts to pick", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .containsAll(list("BOB", "CAROL")));
        } finally {
            apps.stop();
        }
    }

    @Test
    public void socialTabsSwitchBetweenYesterdayTodayAndTheFeed() throws Exception {
        // Opened with category 2, the home shows the leaderboard, which starts on yesterday, Ann's
        // 200 points.
        HomeScreenActivity home = openHomeFromNotification(2).get();
        until("yesterday's leaderboard", () -> texts(home, R.id.social_leaderboard_listview).containsAll(list("ann", "200 PTS")));
        home.findViewById(R.id.shine_tab_view_today).performClick();
        until("today's leaderboard", () -> texts(home, R.id.social_leaderboard_listview).containsAll(list("ann", "240 PTS")));
        home.findViewById(R.id.shine_tab_view_feed).performClick();
        // Ann and Bob's friendship, seeded in setUp, appears in the world feed.
        until("the world feed", () -> texts(home, R.id.social_feed_listview).toString().contains("ann and bob are now friends"));
    }

    @Test
    public void pushBecomesANotificationThatOpensItsScreenAndAnswersFriendRequests() throws Exception {
        // Cy's request to Ann is already pending on the backend when the push arrives.
        backend.addFriendRequest(CY, ANN);
        openHomeFromNotification(3);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push of type 1-4 with Cy's friend_id becomes a notification whose first action is
        // Accept.
        push("cy wants to be your friend", "1-4", ",\"handle\":\"cy\",\"friend_id\":\"" + backend.userId(CY) + "\"");
        Notification request = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("cy wants to be your friend", request.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Accept", request.actions[0].title.toString());
        // Sending the action records a start of SpecificNotificationActivity. Building that
        // activity lets it carry out the accept.
        request.actions[0].actionIntent.send();
        Robolectric.buildActivity(SpecificNotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        until("accepted on the backend", () -> friends().contains(backend.userId(CY)));
        // Accepting also cleared the notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // An empty `more` sends only the message and the type.
        push("bob hit his goal", "2-1", "");
        Notification social = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("bob hit his goal", social.extras.getString(Notification.EXTRA_TEXT));
        social.contentIntent.send();
        // startedActivity skips past anything else the app started, down to the tapped
        // notification's activity.
        Intent tap = startedActivity(SpecificNotificationActivity.class);
        Activity tapped = Robolectric.buildActivity(SpecificNotificationActivity.class, tap).setup().get();
        // The tapped notification's activity starts the home, which opens on the social page with
        // Bob on the leaderboard.
        HomeScreenActivity socialPage = next(tapped, HomeScreenActivity.class);
        until("the social page", () -> texts(socialPage, R.id.social_leaderboard_listview).contains("bob"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        push("You hit your goal", "1-2", "");
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Activity tappedPersonal = Robolectric.buildActivity(SpecificNotificationActivity.class, startedActivity(SpecificNotificationActivity.class)).setup().get();
        // A 1-2 notification leads through the home on to Ann's profile.
        ProfileActivity profile = next(next(tappedPersonal, HomeScreenActivity.class), ProfileActivity.class);
        until("the profile", () -> texts(content(profile)).containsAll(list("Ann", "Bob")));
    }

    @Test
    public void goalAndSettingChangesMadeOfflineAreUndoneAndNotSent() throws Exception {
        HomeScreenActivity home = openHomeFromNotification(3).get();
        until("today on the dashboard", () -> texts(home, R.id.home_pager).contains("240"));
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no Wi-Fi, no mobile network and no active network, the app sees no connection.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setActiveNetworkInfo(null);

        home.findViewById(R.id.goal_drawer_tv).performClick();
        GoalSettingsActivity goals = next(home, GoalSettingsActivity.class);
        tap(goals, R.id.daily_goal_setting_view);
        ((ShineNumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.adjust_goal_picker)).setValue(6);
        tapDialogOption("Set");
        goals.onBackPressed();
        // The first back fails to save, shows a network error and puts the goal back to the 400
        // points it had.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Network error"));
        assertTrue(texts(content(goals)).contains("400 points"));
        assertFalse(goals.isFinishing());
        // Only the second back leaves the screen.
        goals.onBackPressed();
        assertTrue(goals.isFinishing());

        home.findViewById(R.id.settings_drawer_tv).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        tap(settings, R.id.shine_setting_distance_unit_selector);
        tapDialogOption("km");
        settings.onBackPressed();
        // OK on the settings screen's warning finishes it with RESULT_CANCELED.
        tapDialogOption("OK");
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Neither change reached the app's profile or the backend: the distance unit stays 0, the
        // goal stays the seeded 1000, and the profile never got displayedUnits.
        assertEquals(0, ProfileService.getInstance().getCurrentProfile().getDisplayedDistanceUnit());
        assertEquals(1000, state().getJSONArray("goals").getJSONObject(0).getInt("goalValue"));
        assertFalse(state().getJSONObject("profile").has("displayedUnits"));
    }

    @Test
    public void ignoringAFriendRequestFromItsNotificationDropsIt() throws Exception {
        backend.addFriendRequest(CY, ANN);
        openHomeFromNotification(3);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("cy wants to be your friend", "1-4", ",\"friend_id\":\"" + backend.userId(CY) + "\"");
        // The second action, actions[1], is the one that ignores the request.
        shadowOf(manager).getAllNotifications().get(0).actions[1].actionIntent.send();
        Robolectric.buildActivity(SpecificNotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Ignoring empties Ann's incoming requests without making Cy a friend.
        until("ignored on the backend", () -> state().getJSONArray("requests_to_me").length() == 0);
        assertFalse(friends().contains(backend.userId(CY)));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void manualInputActivitySleepAndRawSessionsShowOnTheHomeDay() throws Exception {
        ActivityController<HomeScreenActivity> controller = openHomeFromNotification(3);
        HomeScreenActivity home = controller.get();
        until("today on the dashboard", () -> texts(home, R.id.home_pager).contains("240"));

        // An activity at 0:10 lasting 20 minutes, with 2000 steps and tag 3, appears on the day as
        // Swimming, 12:10am-12:30am.
        ManualInputActivity manual = openManualInput(controller);
        ((TimePicker) manual.findViewById(R.id.manual_time_picker)).setCurrentHour(0);
        ((TimePicker) manual.findViewById(R.id.manual_time_picker)).setCurrentMinute(10);
        ((EditText) manual.findViewById(R.id.manual_duration_edit_text)).setText("20");
        ((EditText) manual.findViewById(R.id.manual_steps_edit_text)).setText("2000");
        ((EditText) manual.findViewById(R.id.manual_activity_tagging_edit_text)).setText("3");
        closeManualInput(controller, manual, R.id.manual_save_btn);
        until("the manual activity on today", () -> texts(home, R.id.home_pager).containsAll(list("Swimming", "12:10am-12:30am", "1040")));
        // The session's start minute, 10, appears as a key in the backend's raw data.
        until("its minutes on the backend", () -> state().getJSONObject("raw_data").toString().contains("\"10\""));

        closeManualInput(controller, openManualInput(controller), R.id.manual_sleep_btn);
        until("the mock sleep on today", () -> texts(home, R.id.home_pager).containsAll(list("SLEEP", "7h:40m")));
        // The mock sleep is the first timeline item uploaded.
        assertEquals(5, state().getJSONArray("timeline_items").getJSONObject(0).getInt("itemType"));

        closeManualInput(controller, openManualInput(controller), R.id.manual_session_1);
        until("raw session 1 on today", () -> texts(home, R.id.home_pager).containsAll(list("2344", "Moderate activity", "08:00am-08:20am")));

        // Raw session 5 lies in May 2014: the home would first rebuild every day since then, so
        // its days are checked in the store rather than on the home.
        ManualInputActivity last = openManualInput(controller);
        last.findViewById(R.id.manual_session_5).performClick();
        assertTrue(last.isFinishing());
        // 1399075199 - 1398988800 = 86399, one day of seconds. Its 1440 entries are one for each
        // minute of that day.
        assertEquals(1440, ActivityService.getInstance().findActivities(1398988800L, 1399075199L).size());
    }

    // -------------------------------------------------------------------------------------------

    /** Seeds one day of the old data API with the given minute points and steps. */
    private void seedDay(long start, String points, String steps) throws Exception {
        // The goal spans start to start + 86399, the day's last second. Its time-zone offset is
        // the local offset at that instant, in seconds.
        String goal = backend.call(ANN, "POST", "goals", "{\"goal\":{\"startTime\":" + start + ",\"endTime\":" + (start + 86399)
                + ",\"goalValue\":1000,\"timeZoneOffsetInSeconds\":" + TimeZone.getDefault().getOffset(start * 1000) / 1000 + "}}");
        String id = new JSONObject(goal).getJSONObject("goal").getString("serverId");
        // The backend's serverId for the new goal addresses its raw data. minute_offset 0 puts the
        // first value at the day's first minute.
        backend.call(ANN, "POST", "goals/" + id + "/raw_data", "{\"minute_offset\":0,\"data\":{\"points\":" + points + ",\"steps\":" + steps + "}}");
    }

    private void addPedometer(String fields) {
        // Inserts defaults after every "{", and callers pass flat objects with a single one. For
        // example, {"isCurrent":true} becomes
        // {"deviceType":1,"batteryLevel":80,"clockState":1,"isCurrent":true}.
        backend.call(ANN, "POST", "pedometers/create", "{\"pedometer\":" + fields.replace("{", "{\"deviceType\":1,\"batteryLevel\":80,\"clockState\":1,") + "}");
    }

    private JSONObject state() throws Exception {
        // Parsed afresh on each call, so polling sees the backend's latest state.
        return new JSONObject(backend.userState(ANN));
    }

    /** The linked device with this serial as the backend keeps it, or null. */
    private JSONObject device(String serial) throws Exception {
        JSONArray devices = state().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            // Entries with an unlinkedTime count as gone. The first other entry with the serial is
            // returned.
            if (serial.equals(d.optString("serialNumberString")) && !d.has("unlinkedTime")) {
                return d;
            }
        }
        return null;
    }

    private String friends() throws Exception {
        return state().getJSONArray("friends").toString();
    }

    /** Signs Ann in on the sign-in screen, then taps a notification of this category. */
    private ActivityController<HomeScreenActivity> openHomeFromNotification(int category) throws Exception {
        // Signs in through the real sign-in screen. Screens.started then checks that it moved on.
        Activity signIn = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_email_edit)).setText(ANN);
        ((EditText) signIn.findViewById(R.id.sign_in_pwd_edit)).setText("secret123");
        signIn.findViewById(R.id.activity_next_btn).performClick();
        Screens.started(signIn);
        // The account's days and goals, saved on other threads, are in before the notification comes.
        backgroundWorkDone();
        // The tapped intent carries the NotificationAction's toString as its action, with 9 and
        // the given category.
        NotificationAction action = new NotificationAction(9);
        action.setCategory(category);
        Activity tapped = Robolectric.buildActivity(SpecificNotificationActivity.class,
                new Intent(app, SpecificNotificationActivity.class).setAction(action.toString())).setup().get();
        // For every category used here, the notification's activity starts the home. The home is
        // then built from that same intent.
        Intent home = shadowOf(tapped).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(HomeScreenActivity.class, home).setup();
    }

    /** Sends a push to Ann's channel as the push service does. */
    private void push(String message, String type, String more) throws Exception {
        // `more` is spliced in after the type field, so it must be empty or begin with a comma.
        PushService.deliver(app, PushNotificationService.sharedService().getParseChannel(), "{\"action\":\""
                + "com.obladex.prometheus.UPDATE_STATUS\",\"message\":\"" + message + "\",\"type\":\"" + type + "\"" + more + "}");
        // Idling the main looper posts the notification before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ManualInputActivity openManualInput(ActivityController<HomeScreenActivity> home) {
        // The home is paused while the manual screen is open. closeManualInput resumes it.
        home.pause();
        // The action bar's developer item, which the bar keeps hidden.
        home.get().getCustomActionBar().onClick(home.get().getCustomActionBar().findViewById(R.id.action_manual_input_view));
        return next(home.get(), ManualInputActivity.class);
    }

    private void closeManualInput(ActivityController<HomeScreenActivity> home, ManualInputActivity manual, int button) {
        manual.findViewById(button).performClick();
        until("manual input closed", () -> manual.isFinishing());
        // Hands the home the manual screen's result code as its activity result, then resumes it.
        // After that, the tests poll the day for the new entry.
        shadowOf(home.get()).receiveResult(new Intent(app, ManualInputActivity.class), shadowOf(manual).getResultCode(), null);
        home.resume();
    }

    private Intent startedActivity(Class<?> type) {
        // Drains the app's started intents in order and returns the first one of this class.
        // Intents before it are dropped for good. If none matches, the test fails.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError(type.getName() + " not started");
    }

    /** From the home's drawer, opens the current tracker's page. */
    private static DeviceProfileActivity currentTrackersProfile(HomeScreenActivity home) {
        home.findViewById(R.id.device_drawer_tv).performClick();
        DevicesActivity devices = next(home, DevicesActivity.class);
        ListView active = (ListView) devices.findViewById(R.id.active_devices_list_lv);
        // Row 0 of the active list is the current tracker.
        active.performItemClick(active.getChildAt(0), 0, 0);
        return next(devices, DeviceProfileActivity.class);
    }

    /** From a tracker's page, switches to the first tracker not in use and confirms. */
    private static ChooseDevicesActivity switchOutToTheOtherTracker(DeviceProfileActivity profile) {
        menu(profile, "Switch out device");
        ChooseDevicesActivity choose = next(profile, ChooseDevicesActivity.class);
        ListView inactive = (ListView) choose.findViewById(R.id.inactive_devices_list_lv);
        // Row 0 of the inactive list is the first tracker not in use. Confirm accepts the switch.
        inactive.performItemClick(inactive.getChildAt(0), 0, 0);
        tapDialogOption("Confirm");
        return choose;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the next intent `from` started and checks its target. The activity it names is
        // then built and run through setup to resumed.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Texts under the view with this id, none while it is not there. */
    private static List<String> texts(Activity activity, int id) {
        View view = activity.findViewById(id);
        // An empty list while the view is missing keeps until polling instead of failing.
        return view == null ? new ArrayList<String>() : texts(view);
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static List<String> list(String... items) {
        return java.util.Arrays.asList(items);
    }

    /** Taps a setting row. */
    private static void tap(Activity activity, int id) {
        // Setting rows are tapped on their inner compound layout. Idling the looper then runs what
        // the tap posted, such as opening a dialog.
        activity.findViewById(id).findViewById(R.id.compound_relative_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an action bar or overflow item by its title. */
    private static void menu(Activity activity, String title) {
        // The menu is read from the first Toolbar found in the window, including items inside
        // submenus.
        MenuItem item = find(toolbar(activity.getWindow().getDecorView()).getMenu(), title);
        assertTrue(title, item != null);
        // Calls the selection handler directly instead of opening the overflow, then idles so its
        // posted work runs.
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        // Depth-first over the children, returning the first Toolbar found. The loop stops at once
        // for a view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared as strings. A non-matching item with a submenu is searched
            // depth-first before the next item.
            MenuItem found = title.equals(String.valueOf(item.getTitle())) ? item
                    : item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Texts of the visible text views under a view, in layout order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        // A view that is not VISIBLE, whether INVISIBLE or GONE, drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews too, so their labels and contents count.
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
