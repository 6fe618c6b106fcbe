/*
 * Drives whole tracker sessions (linking, manual, background and firmware syncs, device switching
 * and unlinking) through the app's own communicators against an in-process backend and a simulated
 * Bluetooth radio, then checks the tracker, the local database and the backend state. Each test
 * starts from setUp, which starts the backend with one user and profile, puts one tracker in radio
 * range and signs in the same way the sign-in screen does. Session outcomes reach the test through
 * the shared ui handler, which files end events into ends and prompts into questions. Tests that
 * run more than one session clear ends in between, because awaitEnd always returns the first
 * recorded end. Await.until polls each asynchronous result, and the Robolectric main looper is
 * idled or advanced wherever a step waits on an alarm, a broadcast or a delayed message.
 */
package com.obladex.prometheus.services.syncing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obladex.prometheus.Await;
import com.obladex.prometheus.Screens;
import com.obladex.prometheus.R;
import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.DownloadFirmwareMessageOptions;
import com.obladex.prometheus.event.AddNewDayEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.models.BackgroundSyncHistoryData;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.receivers.AlarmReceiver;
import com.obladex.prometheus.receivers.TaskService;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.LoginRequestX;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.request.UserInfoRequestX;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.syncing.dsn.DSNFixHelper;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.GraphDayQueryManager;
import com.obladex.prometheus.story.model.GraphItem;
import com.obladex.prometheus.story.service.SettingsService;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DeviceUtils;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import backend.Backend;
import tracker.FakeTracker;
import tracker.TrackerRadio;

/** Tracker sessions as the screens start them, against the tracker and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TrackerSessionTest {
    /**
     * The account every test signs in with, and the serial of the tracker that setUp puts in
     * range.
     */
    private static final String EMAIL = "tia@example.com", SERIAL = "SH0AZ00001";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Session end events in arrival order; awaitEnd reads index 0, so a test must clear this list
     * before waiting on a later session.
     */
    private final List<LinkingSyncingEvent> ends = new ArrayList<>();
    /**
     * Extra codes of prompt messages (what == 2), which tests poll to know the session is waiting
     * for a button press.
     */
    private final List<Integer> questions = new ArrayList<>();
    /**
     * Stands in for a screen's update handler on the main looper: messages with what 1 count as
     * session ends only when their phase lies in 45..48, so progress messages of other phases are
     * dropped; every other what is ignored.
     */
    private final Handler ui = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            LinkingSyncingEvent event = new LinkingSyncingEvent(message.getData());
            if (message.what == 1 && event.getSessionPhase() >= 45 && event.getSessionPhase() <= 48) {
                ends.add(event);
            } else if (message.what == 2) {
                questions.add(event.getExtraCode());
            }
        }
    };
    private Backend backend;
    private FakeTracker tracker;

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test, stopped in tearDown, so accounts, devices and logs never carry
        // over between tests.
        backend = Backend.start();
        backend.addUser(EMAIL, "secret1");
        backend.putProfile(EMAIL, "{\"name\":\"Tia\",\"gender\":1,\"height\":66,\"weight\":140}");
        TrackerRadio.install();
        // The tracker the tests own and inspect (files, animations, settings); tests that
        // reinstall the radio reassign it.
        tracker = TrackerRadio.add(SERIAL, "SH01", "1.2.3");
        // Resets the shared session state before any communicator of this test starts a session.
        BTLESessionManager.sharedManager().getActiveSession().initialize();
        signIn();
    }

    @After
    public void tearDown() {
        // Removes the simulated radio so no tracker from this test stays in range for the next.
        TrackerRadio.uninstall();
        backend.stop();
    }

    /** Signs in as SignInFragment does: login, then user info, then the profile. */
    private void signIn() {
        // Signs in in the same order as the sign-in screen: login, then user info, then the
        // profile; each step needs data from the one before.
        PrometheusUtils.resetTheCurrentDayValues();
        LoginRequestX login = send(l -> APIClientX.RegistrationAPI.login(EMAIL, "secret1", l));
        // The database is reset after the login reply, so nothing from a previous account survives
        // into the data stored below.
        DatabaseHelper.getHelper().resetDatabase();
        // The token must be set before the user-info and profile requests that follow, since they
        // are sent with it.
        PrometheusApi.getInstance().setAuthToken(login.authToken);
        UserX.saveEmailAndAuthtoken(EMAIL, login.authToken);
        UserInfoRequestX info = send(l -> APIClientX.CommonAPI.downloadUserInfo(l));
        UserX.saveUserFromServer(info.userId, info.email);
        // The profile is loaded by the user id the user-info reply returned, not by email.
        ProfileRequestX profile = send(l -> APIClientX.CommonAPI.loadProfile(info.userId, l));
        ProfileService.getInstance().saveOrUpdate(profile.profile);
    }

    /**
     * Turns a callback-style API call into a blocking one: the call gets a listener that stores
     * the reply, and the method polls until one arrives and returns the first. An error reply
     * throws AssertionError from inside the listener, on whichever thread delivers it, so a failed
     * request surfaces as that error or as the Await timeout rather than as a null.
     */
    private static <T> T send(Consumer<RequestListener<T>> call) {
        List<T> reply = new ArrayList<>();
        call.accept(new RequestListener<T>() {
            @Override
            public void onResponse(T response) {
                reply.add(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        Await.until("reply", () -> !reply.isEmpty());
        return reply.get(0);
    }

    /**
     * The backend's whole record for the test user, parsed from JSON; tests read its devices,
     * sync_logs and activity_days arrays.
     */
    private JsonObject state() {
        return new JsonParser().parse(backend.userState(EMAIL)).getAsJsonObject();
    }

    /** The tracker is on the account, and the app's start has stored its devices (DataLoader). */
    private void ownTracker() {
        // Registers the tracker on the account as current first, so the device list fetched next
        // already holds it.
        backend.call(EMAIL, "POST", "pedometers/create", "{\"pedometer\":{\"serialNumberString\":\"" + SERIAL
                + "\",\"deviceModel\":\"shine\",\"firmwareRevisionString\":\"1.2.3\",\"deviceType\":1,\"isCurrent\":true}}");
        DevicesRequest devices = send(l -> APIClientX.CommonAPI.listAllDevices(l));
        // Stores the backend's device list locally, giving the app a current pedometer without
        // running a link session.
        PedometerService.getInstance().saveDevicesFromServer(devices.devices);
    }

    /** A few minutes of today on the tracker (steps, points pairs). */
    private void addMinutes(int... minutes) {
        // Adds one file of minutes starting at the current minute (milliseconds / 60000 * 60 gives
        // seconds at the minute's start) less 600 s, clamped to today's start. For example at
        // 12:34:56 the file starts at 12:24:00; just after midnight it starts at midnight, so the
        // minutes always fall in today.
        tracker.addActivity(Math.max(PrometheusUtils.TODAY.startTime, System.currentTimeMillis() / 60000 * 60 - 600), minutes);
    }

    /** Links a Shine. */
    private LinkShineCommunicator link(int inRange) {
        // Model 1 is the one the device setup screen passes for a Shine.
        return link(inRange, 1);
    }

    /**
     * Starts linking as DeviceSetupFragment does for the model picked there (1 a Shine, 3 a Flash),
     * and ends the 20 s scan window once the trackers in range were seen.
     */
    private LinkShineCommunicator link(int inRange, int model) {
        LinkShineCommunicator link = LinkShineCommunicator.sharedCommunicator(context);
        link.setUpdateUIHandler(ui);
        // The required model is set only after startSession returns true, in the same order the
        // setup screen uses.
        assertTrue(link.startSession(true));
        link.getActiveSession().setRequiredModelNumber(model);
        // Waits for exactly inRange scanned devices; with 0 the condition holds at once, so the
        // scan is ended without finding anything.
        Await.until("scan results", () -> link.mapScannedDevices.size() == inRange);
        // Ends the scan window at once instead of waiting out the real timeout, so the session
        // moves on with the devices seen so far.
        Screens.endTimeout(link, AbstractShineCommunicator.SCANNING_TIMEOUT);
        return link;
    }

    /**
     * Returns the shared sync communicator wired to this test's handler, so its ends and prompts
     * land in ends and questions.
     */
    private SyncShineCommunicator sync() {
        SyncShineCommunicator sync = SyncShineCommunicator.sharedCommunicator(context);
        sync.setUpdateUIHandler(ui);
        return sync;
    }

    /** The session's end phase and result as the screen's handler gets them. */
    private LinkingSyncingEvent awaitEnd() {
        Await.until("session end", () -> !ends.isEmpty());
        return ends.get(0);
    }

    /**
     * The sync phase of the shared active session; tests poll it to know when a firmware transfer
     * step has been reached.
     */
    private static int getActivePhase() {
        return BTLESessionManager.sharedManager().getActiveSession().getSyncPhase();
    }

    /** The data of the n-th sync log the backend got, once it came. */
    private JsonObject syncLog(int n) {
        // n is zero-based, so the wait needs more than n logs; only the log's data object is
        // returned.
        Await.until("sync log", () -> state().getAsJsonArray("sync_logs").size() > n);
        return state().getAsJsonArray("sync_logs").get(n).getAsJsonObject().getAsJsonObject("data");
    }

    /**
     * Serial of the first backend device flagged isCurrent, or null when none is.
     */
    private String currentOnBackend() {
        JsonArray devices = state().getAsJsonArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAsJsonObject().get("isCurrent").getAsBoolean()) {
                return devices.get(i).getAsJsonObject().get("serialNumberString").getAsString();
            }
        }
        return null;
    }

    /** The quiet sync factors, as the app's start loads them from the backend. */
    private void quietSync(double notBefore, double notAfter, double minRssi) {
        backend.setFactor("quiet_sync", "backgroundModeDoNotSyncBeforeHour", notBefore);
        backend.setFactor("quiet_sync", "backgroundModeDoNotSyncAfterHour", notAfter);
        backend.setFactor("quiet_sync", "backgroundModeMinRSSI", minRssi);
        FactorManager.clear();
        FactorManager.checkParamsFromServer();
        Await.until("quiet sync factors", () -> FactorManager.readQuietSyncFactorsFromPreferences().getBackgroundModeMinRSSI() == minRssi
                && FactorManager.readQuietSyncFactorsFromPreferences().getBackgroundModeDoNotSyncBeforeHour() == notBefore);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** The device page's host, on a phone with Bluetooth LE; DeviceUtils runs its dialogs there. */
    private DeviceUtils devicePage(List<Integer> changes) {
        // Declares Bluetooth LE on the shadowed package manager; the device page needs it before
        // it runs its tracker actions.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A real, set-up activity hosts DeviceUtils, since its dialogs need an activity.
        DeviceUtils devices = DeviceUtils.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        devices.setCurrentPedometer(PedometerService.getInstance().getCurrentPedometer());
        // Each device-change code the page reports is appended to the caller's list.
        devices.setOnDeviceChangeListener(changes::add);
        return devices;
    }

    @Test
    public void linkRegistersTheFreeTrackerWithTheBackendAndStoresIt() {
        // One tracker is in range and the account owns none, so linking is expected to claim it.
        link(1);
        LinkingSyncingEvent end = awaitEnd();
        assertEquals(45, end.getSessionPhase());
        Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
        assertEquals(SERIAL, pedometer.getSerialNumberString());
        // Linking must have played the tracker's animation at least once.
        assertTrue(tracker.animations > 0);
        JsonArray devices = state().getAsJsonArray("devices");
        assertEquals(1, devices.size());
        assertEquals(SERIAL, devices.get(0).getAsJsonObject().get("serialNumberString").getAsString());
        // The local pedometer must carry the server id the backend assigned, not just the same
        // serial.
        assertEquals(pedometer.getServerId(), devices.get(0).getAsJsonObject().get("serverId").getAsString());
    }

    @Test
    public void linkEndsFailedWhenAnotherAccountOwnsTheTracker() {
        backend.addUser("ned@example.com", "pw");
        // Another account owns the same serial before this user links it.
        backend.call("ned@example.com", "POST", "pedometers/create", "{\"pedometer\":{\"serialNumberString\":\"" + SERIAL + "\"}}");
        link(1);
        LinkingSyncingEvent end = awaitEnd();
        assertEquals(46, end.getSessionPhase());
        // With an end phase of 46, the tracker must be neither stored locally nor added to this
        // user's backend devices.
        assertEquals(26, end.getResultCode());
        assertFalse(PedometerService.getInstance().doesUserHaveLinkedDevice());
        assertEquals(0, state().getAsJsonArray("devices").size());
    }

    @Test
    public void manualSyncImportsStoresAndUploadsTheTrackersMinutes() {
        ownTracker();
        // Pairs of steps and points: steps 40 + 60 + 0 + 30 = 130 is the day's total asserted
        // below.
        addMinutes(40, 5, 60, 8, 0, 0, 30, 4);
        assertTrue(sync().startManualSession());
        assertEquals(45, awaitEnd().getSessionPhase());
        // A file count of 0 means the session read the file off the tracker.
        assertEquals(0, tracker.fileCount());
        ActivityDay day = ActivityDayQueryManager.getInstance().findActivityDayByDay(PrometheusUtils.TODAY.day);
        assertEquals(130, day.getSteps());
        // The upload is asynchronous, so the test waits for the backend to list the day's date
        // before checking its steps.
        Await.until("upload", () -> state().getAsJsonObject("activity_days").has(day.getDate()));
        assertEquals(130, state().getAsJsonObject("activity_days").getAsJsonObject(day.getDate()).get("steps").getAsInt());
        assertEquals(1, syncLog(0).get("syncMode").getAsInt());
    }

    @Test
    public void theAlarmRunsAQuietSyncOutsideTheQuietHoursUnlessTheLastMinutesHaveSteps() throws Exception {
        ownTracker();
        // Hours -1 and 25 lie outside 0..23, so no hour of the day is excluded; -85 is the minimum
        // signal strength.
        quietSync(-1, 25, -85);
        // A walk in the file's first minutes, then still: the quiet sync goes on.
        addMinutes(60, 3, 60, 3, 60, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        BackgroundJobsHelper.startSchedulingBackgroundSyncing(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The background-sync alarm repeats every two hours: 7200 s, times 1000 for milliseconds.
        assertEquals(7200 * 1000L, alarm.getIntervalMs());
        quietSyncAlarm(alarm, 1);
        assertEquals(1, BackgroundSyncHistoryData.getNumberOfTodayQuietSyncSuccess());
        assertEquals(0, tracker.fileCount());
        assertEquals(180, ActivityDayQueryManager.getInstance().findActivityDayByDay(PrometheusUtils.TODAY.day).getSteps());
        // The first sync log the backend got must carry sync mode 3 for this alarm-driven sync.
        assertEquals(3, syncLog(0).get("syncMode").getAsInt());

        // Walking in the last five minutes: it stops and leaves the file on the tracker.
        addMinutes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 3, 60, 3, 60, 3);
        quietSyncAlarm(alarm, 2);
        // The second quiet sync ran (quietSyncAlarm waited for count 2) but the success count
        // stayed 1 and the file stayed on the tracker.
        assertEquals(1, BackgroundSyncHistoryData.getNumberOfTodayQuietSyncSuccess());
        assertEquals(1, tracker.fileCount());
    }

    /** Fires the background-sync alarm and runs the service it starts until the n-th quiet sync ended. */
    private void quietSyncAlarm(ShadowAlarmManager.ScheduledAlarm alarm, int n) throws Exception {
        // Sending the alarm's pending intent and idling the main looper runs the receiver, which
        // must ask for TaskService.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TaskService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the service start without running it, so the test builds the service
        // from the recorded intent and runs one start command.
        Robolectric.buildService(TaskService.class, started).create().startCommand(0, 1);
        // Done only when today's quiet-sync count reaches n and no background sync is still
        // running, so the counters read after it are final.
        Await.until("quiet sync", () -> BackgroundSyncHistoryData.getNumberOfTodayQuietSync() == n
                && !BackgroundSyncHistoryData.isBackgroundSyncRunning());
    }

    @Test
    public void theMidnightAlarmPostsTheNewDayAndArmsTheNextOne() throws Exception {
        List<AddNewDayEvent> days = new ArrayList<>();
        // A bus subscriber standing in for the home screen, recording each new-day event.
        Object home = new Object() {
            @Subscribe
            public void dayChanged(AddNewDayEvent event) {
                days.add(event);
            }
        };
        PrometheusBus.main.register(home);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DayRange today = PrometheusUtils.TODAY;
        BackgroundJobsHelper.scheduleMidnightClockAlarm(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The midnight alarm fires one second after today's end: endTime in seconds times 1000,
        // plus 1000 ms.
        assertEquals(today.endTime * 1000 + 1000, alarm.getTriggerAtMs());
        // Pretends the app still holds yesterday, so firing the alarm must move TODAY back to the
        // real day.
        PrometheusUtils.TODAY = DateUtil.getTimeIntervalSince1970(yesterday);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        PrometheusBus.main.unregister(home);
        assertEquals(1, days.size());
        assertEquals(today.day, PrometheusUtils.TODAY.day);
        // After firing, exactly one alarm is scheduled: the next midnight alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void bootRearmsTheBackgroundSyncAlarm() {
        BackgroundJobsHelper.startReceiveBootEvent(context);
        // Registering for boot alone must schedule nothing; the alarm only comes with the boot
        // broadcast.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent fires = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // The pending intent of the rearmed alarm must carry an extra whose key and value are both
        // ACTION_BACKGROUND_SYNC.
        assertEquals(AlarmReceiver.ACTION_BACKGROUND_SYNC, fires.getStringExtra(AlarmReceiver.ACTION_BACKGROUND_SYNC));
    }

    @Test
    public void firmwareUpdateDownloadsTheNewImageAndTransfersItToTheTracker() {
        ownTracker();
        // A 300-byte image from a fixed seed, so the bytes on the tracker can be compared exactly.
        byte[] image = new byte[300];
        new Random(7).nextBytes(image);
        backend.addFirmware("shine", "1.3.0", image, false);
        // Makes the tracker report the new version once flashed, so the version read back after
        // the transfer is 1.3.0.
        tracker.imageFirmware = "1.3.0";
        List<Integer> downloads = new ArrayList<>();
        Handler downloaded = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                downloads.add(message.what);
            }
        };
        APIClientX.CommonAPI.downloadLatestFirmwareWithHandler(downloaded, PedometerService.getInstance().getModelNumber());
        Await.until("firmware download", () -> !downloads.isEmpty());
        // Exactly one message is expected from the download handler, and it must be
        // DOWNLOAD_SUCCESS.
        assertEquals(Arrays.asList(DownloadFirmwareMessageOptions.DOWNLOAD_SUCCESS), downloads);
        assertTrue(FirmwareDownloadService.shouldOAD(context));
        assertTrue(sync().startUpdateFirmwareSession());
        Await.until("transfer", () -> getActivePhase() == 43);
        // Advances the main looper three seconds so the delayed steps after the transfer phase
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(45, awaitEnd().getSessionPhase());
        assertArrayEquals(image, tracker.otaImage());
        assertEquals("1.3.0", PedometerService.getInstance().getCurrentPedometer().getFirmwareRevisionString());
        // The backend update happens after the session ends, so the test polls the backend until
        // its first device shows 1.3.0.
        Await.until("pedometer update", () -> "1.3.0".equals(state().getAsJsonArray("devices").get(0).getAsJsonObject()
                .get("firmwareRevisionString").getAsString()));
    }

    @Test
    public void showMyDevicePlaysTheAnimationOnly() {
        ownTracker();
        addMinutes(20, 3);
        devicePage(new ArrayList<>()).showMyDevice();
        Screens.tapDialogOption(context.getString(R.string.alert_ok));
        // The device page sends its own sync log, with sync mode 4.
        assertEquals(4, syncLog(0).get("syncMode").getAsInt());
        assertEquals(1, tracker.animations);
        // The file must stay on the tracker: only the animation is played, no minutes are read.
        assertEquals(1, tracker.fileCount());
    }

    @Test
    public void switchSyncsTheCurrentTrackerThenMakesTheOtherCurrent() {
        ownTracker();
        backend.call(EMAIL, "POST", "pedometers/create", "{\"pedometer\":{\"serialNumberString\":\"SH0AZ00002\",\"deviceModel\":\"shine\",\"isCurrent\":false}}");
        // The explicit type witness is needed because .devices is read straight off the call,
        // where T has no target type to infer from.
        List<Pedometer> all = TrackerSessionTest.<DevicesRequest>send(l -> APIClientX.CommonAPI.listAllDevices(l)).devices;
        // With two devices, picks whichever is not SERIAL: index 1 if SERIAL is first, otherwise
        // 0.
        Pedometer other = all.get(all.get(0).getSerialNumberString().equals(SERIAL) ? 1 : 0);
        List<Integer> changes = new ArrayList<>();
        addMinutes(20, 3);
        devicePage(changes).startSwitchDevice(other);
        Screens.tapDialogOption(context.getString(R.string.alert_confirm));
        Await.until("switched", () -> changes.contains(DeviceUtils.DEVICE_CHANGE_SWITCHED_DEVICE));
        // Switching syncs the current tracker first, which empties it of its file.
        assertEquals(0, tracker.fileCount());
        assertEquals("SH0AZ00002", PedometerService.getInstance().getCurrentPedometer().getSerialNumberString());
        assertEquals("SH0AZ00002", currentOnBackend());
    }

    @Test
    public void unlinkRemovesTheTrackerHereAndOnTheBackend() {
        ownTracker();
        List<Integer> changes = new ArrayList<>();
        devicePage(changes).attamptUnlinkDevice();
        Screens.tapDialogOption(context.getString(R.string.alert_yes));
        Await.until("unlinked", () -> changes.contains(DeviceUtils.DEVICE_CHANGE_UNLINK_CURRENT_DEVICE));
        assertFalse(PedometerService.getInstance().doesUserHaveLinkedDevice());
        // The first 13 characters of the raw reply are compared to an empty devices array opening,
        // checking the list is empty without parsing it.
        assertEquals("{\"devices\":[]", backend.call(EMAIL, "GET", "pedometers/list_all", null).substring(0, 13));
    }

    @Test
    public void unlinkingATrackerThatIsNotCurrentLeavesTheCurrentOneInUse() {
        // The second device is created before ownTracker, so the list stored locally holds both
        // trackers.
        backend.call(EMAIL, "POST", "pedometers/create", "{\"pedometer\":{\"serialNumberString\":\"SH0AZ00002\",\"deviceModel\":\"shine\",\"deviceType\":1,\"isCurrent\":false}}");
        ownTracker();
        DeviceManager.getDefault().initialDeviceType();
        // The communicator is captured before the unlink so the end of the test can check the same
        // instance is still the shared one.
        SyncShineCommunicator sync = sync();
        List<Integer> changes = new ArrayList<>();
        DeviceUtils devices = devicePage(changes);
        // Points the page at the first device in the display list instead of the current pedometer
        // it was set up with.
        devices.setCurrentPedometer(PedometerService.getInstance().getDisplayDevices(false).get(0));
        devices.attamptUnlinkDevice();
        Screens.tapDialogOption(context.getString(R.string.alert_yes));
        Await.until("unlinked", () -> changes.contains(DeviceUtils.DEVICE_CHANGE_UNLINK_CURRENT_DEVICE));
        assertEquals(SERIAL, PedometerService.getInstance().getCurrentPedometer().getSerialNumberString());
        assertTrue(PedometerService.getInstance().getDisplayDevices(false).isEmpty());
        assertEquals(1, DeviceManager.getDefault().getCurrentDevice());
        // The shared sync communicator must be the same object after the unlink.
        assertSame(sync, SyncShineCommunicator.getInstance());
    }

    @Test
    public void syncWritesTheDevicePagesSettingsToTheTracker() {
        ownTracker();
        DeviceUtils devices = devicePage(new ArrayList<>());
        Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
        // Clock state, triple-tap bookmark and goal are stored locally; the sync must write all
        // three to the tracker.
        pedometer.setClockState(2);
        pedometer.setBookmarkState(devices.turnOnBookmark(true));
        PedometerService.getInstance().saveOrUpdate(pedometer);
        Settings settings = new Settings(Settings.currentSettings());
        settings.setActivityGoal(1600);
        // The settings copy is stamped with the current time in seconds before it is saved.
        settings.setTimestamp(DateUtil.getCurrentTimeInSeconds());
        SettingsService.getInstance().saveOrUpdate(settings);
        addMinutes(20, 3);
        assertTrue(sync().startManualSession());
        assertEquals(45, awaitEnd().getSessionPhase());
        assertEquals(Arrays.asList(1600L, 2, true), Arrays.asList(tracker.goal, tracker.clock, tracker.tripleTap));
    }

    @Test
    public void linkingASecondTrackerRegistersItAndTheSwitchThatFollowsMakesItCurrent() {
        ownTracker();
        // A second tracker comes into range, so the scan waits for two devices.
        TrackerRadio.add("SH0AZ00002", "SH01", "1.2.3");
        LinkShineCommunicator link = link(2);
        // Prompt code 3 is the question the test answers with the switch button.
        Await.until("use as current question", () -> questions.contains(3));
        link.onSwitchDeviceButtonPressed();
        LinkingSyncingEvent end = awaitEnd();
        // Answering with switch ends the link session with phase 46 and result 90, carrying the
        // new tracker as the switch target.
        assertEquals(Arrays.asList(46, 90), Arrays.asList(end.getSessionPhase(), end.getResultCode()));
        assertEquals("SH0AZ00002", end.getPedometerSwitch().getSerialNumberString());
        // Cleared so the next awaitEnd sees the switch session's end, not the link's.
        ends.clear();
        assertTrue(sync().startSwitchDeviceSession(end.getPedometerSwitch()));
        assertEquals(45, awaitEnd().getSessionPhase());
        assertEquals("SH0AZ00002", PedometerService.getInstance().getCurrentPedometer().getSerialNumberString());
        assertEquals("SH0AZ00002", currentOnBackend());
    }

    @Test
    public void linkingASecondHandTrackerKeepsTheLastOwnersMinutesOut() {
        backend.addUser("ned@example.com", "pw");
        backend.call("ned@example.com", "POST", "pedometers/create", "{\"pedometer\":{\"serialNumberString\":\"" + SERIAL + "\"}}");
        String serverId = new JsonParser().parse(backend.call("ned@example.com", "GET", "pedometers/list_all", null))
                .getAsJsonObject().getAsJsonArray("devices").get(0).getAsJsonObject().get("serverId").getAsString();
        // Another account owns the tracker and then unlinks it, leaving it free but with minutes
        // already on it.
        backend.call("ned@example.com", "POST", "pedometers/unlink_device", "{\"serverId\":\"" + serverId + "\"}");
        addMinutes(20, 3);
        link(1);
        assertEquals(45, awaitEnd().getSessionPhase());
        assertEquals(SERIAL, PedometerService.getInstance().getCurrentPedometer().getSerialNumberString());
        // The file is taken off the tracker, yet no activity day is stored for today, so the
        // earlier minutes are not kept.
        assertEquals(0, tracker.fileCount());
        assertEquals(null, ActivityDayQueryManager.getInstance().findActivityDayByDay(PrometheusUtils.TODAY.day));
    }

    @Test
    public void aFlashIsActivatedWhenLinkedAndATaggedInOneIsLeftToTheUser() {
        // Reinstalling the radio leaves the new Flash-model tracker as the only one link(1, 3)
        // finds.
        TrackerRadio.install();
        tracker = TrackerRadio.add("FL0AZ00003", "FL01", "2.0.1");
        link(1, 3);
        assertEquals(45, awaitEnd().getSessionPhase());
        assertTrue(tracker.activated);
        // The linked pedometer must report device type 3.
        assertEquals(3, DeviceManager.getCurrentDeviceType(PedometerService.getInstance().getCurrentPedometer()));
        ends.clear();
        // With tagging on, a background session must stop (46, result 80) and leave the file on
        // the tracker.
        tracker.tagging = true;
        addMinutes(20, 3);
        quietSync(-1, 25, -85);
        assertTrue(sync().startBackgroundSession());
        assertEquals(Arrays.asList(46, 80), Arrays.asList(awaitEnd().getSessionPhase(), ends.get(0).getResultCode()));
        assertEquals(1, tracker.fileCount());
        ends.clear();
        SyncShineCommunicator sync = sync();
        assertTrue(sync.startManualSession());
        // A manual session instead asks the user (prompt code 2); startSyncing answers it and the
        // file is then read.
        Await.until("tagged in question", () -> questions.contains(2));
        sync.startSyncing();
        assertEquals(45, awaitEnd().getSessionPhase());
        assertEquals(0, tracker.fileCount());
    }

    @Test
    public void linkingATrackerWithADuplicatedSerialGivesItANewOne() {
        // Two images from fixed seeds: one for the version the serial-reset feature names and one
        // for the latest version.
        byte[] special = new byte[120], latest = new byte[150];
        new Random(3).nextBytes(special);
        new Random(4).nextBytes(latest);
        backend.addFirmware("shine", "0.0.9s", special, true);
        backend.addFirmware("shine", "1.3.0", latest, false);
        // The feature names the version flashed to reset a serial; the duplicated serial makes the
        // link offer that reset.
        backend.addFeature("resetSerialNumber", Collections.singletonMap("firmwareVersion", "0.0.9s"));
        backend.markSerialDuplicated(SERIAL);
        // Features are fetched asynchronously, so the test waits until the helper reports the
        // version before linking.
        APIClientX.CommonAPI.updateFeature();
        Await.until("features", () -> "0.0.9s".equals(DSNFixHelper.getSpecialFirmwareVersion()));
        LinkShineCommunicator link = link(1);
        Await.until("serial fix offer", () -> questions.contains(1));
        Await.until("special firmware download", () -> FirmwareDownloadService.isFirmwareReady("0.0.9s"));
        // Accepting the offer (prompt code 1) starts the flash of the first image; phase 39 is
        // awaited next.
        link.onPositiveButtonPressed();
        Await.until("special firmware", () -> getActivePhase() == 39);
        Await.until("latest firmware download", () -> FirmwareDownloadService.isFirmwareReady("1.3.0"));
        // Each three-second advance lets the delayed step after a firmware phase run; the latest
        // image is flashed after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Await.until("latest firmware", () -> getActivePhase() == 43);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(45, awaitEnd().getSessionPhase());
        // The new serial must match on the tracker, locally and on the backend, and the tracker
        // must end with the latest image.
        assertEquals("SH0A000001", tracker.serial);
        assertArrayEquals(latest, tracker.otaImage());
        assertEquals("SH0A000001", PedometerService.getInstance().getCurrentPedometer().getSerialNumberString());
        assertEquals("SH0A000001", currentOnBackend());
    }

    @Test
    public void aSessionThatFindsNoTrackerEndsFailedWithNothingFound() {
        ownTracker();
        // Reinstalling the radio with no tracker added leaves nothing in range, so link(0) ends
        // the scan at once.
        TrackerRadio.install();
        link(0);
        assertEquals(Arrays.asList(46, 1), Arrays.asList(awaitEnd().getSessionPhase(), ends.get(0).getResultCode()));
        ends.clear();
        SyncShineCommunicator sync = sync();
        assertTrue(sync.startManualSession());
        // The manual sync scan window is ended immediately too, giving the same end phase and
        // result as the link.
        Screens.endTimeout(sync, AbstractShineCommunicator.SCANNING_TIMEOUT);
        assertEquals(Arrays.asList(46, 1), Arrays.asList(awaitEnd().getSessionPhase(), ends.get(0).getResultCode()));
        // Index 1: the failure reason is checked on the second sync log the backend got.
        assertEquals(1, syncLog(1).get("failureReason").getAsInt());
    }

    @Test
    public void aFailedReadIsRetriedTwiceThenTheSyncEndsFailedKeepingTheFile() {
        ownTracker();
        byte[] file = FakeTracker.activityFile(17, PrometheusUtils.TODAY.startTime, 5, 1, 300, 4);
        // The file loses its last two bytes, so reading it must fail each time.
        tracker.addFile(Arrays.copyOf(file, file.length - 2));
        assertTrue(sync().startManualSession());
        for (int retry = 1; retry <= 2; retry++) {
            // A copy the lambda can capture, since the loop variable is not effectively final.
            int retries = retry;
            Await.until("retry " + retries, () -> BTLESessionManager.sharedManager().getActiveSession().getNumberOfAttemptedRetries() == retries);
            // Five seconds of looper time let the delayed retry run before the next count is
            // awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(Arrays.asList(46, 41), Arrays.asList(awaitEnd().getSessionPhase(), ends.get(0).getResultCode()));
        // After two retries the session ends with phase 46 and result 41, and the file stays on
        // the tracker.
        assertEquals(1, tracker.fileCount());
        assertEquals(41, syncLog(0).get("failureReason").getAsInt());
    }

    @Test
    public void aSyncOfSeveralFilesPutsEveryMinuteInTheDaysGraph() {
        ownTracker();
        // An hour before the current minute, clamped to today's start, so both files land in
        // today.
        long start = Math.max(PrometheusUtils.TODAY.startTime, System.currentTimeMillis() / 60000 * 60 - 3600);
        tracker.addActivity(start, 20, 3, 25, 4);
        // A second file 1800 s (30 minutes) after the first, so minutes from more than one file
        // are merged.
        tracker.addActivity(start + 1800, 30, 5);
        assertTrue(sync().startManualSession());
        assertEquals(45, awaitEnd().getSessionPhase());
        // Steps from both files: 20 + 25 + 30 = 75.
        assertEquals(75, ActivityDayQueryManager.getInstance().findActivityDayByDay(PrometheusUtils.TODAY.day).getSteps());
        double points = 0;
        for (GraphItem item : GraphDayQueryManager.getInstance().findGraphDayByDate(PrometheusUtils.TODAY.day).getItems()) {
            // Each graph item's value times 900 is summed; the total must equal the points 3 + 4 +
            // 5 = 12.
            points += item.getValue() * 900;
        }
        assertEquals(12, points, 0.01);
    }

    @Test
    public void quietSyncKeepsOutOfTheQuietHoursAndBacksOffAfterAWeakSignal() {
        ownTracker();
        addMinutes(20, 3);
        // Hours 25 and 26 leave no hour of the day allowed, so the background sync is refused.
        quietSync(25, 26, -85);
        assertFalse(BackgroundJobsHelper.shouldDoBackgroundSync());
        // With every hour allowed and a minimum signal strength of -50, the sync is allowed but
        // its run is expected to log failure reason 70.
        quietSync(-1, 25, -50);
        assertTrue(BackgroundJobsHelper.shouldDoBackgroundSync());
        // The service is started directly, without an alarm, to run one quiet sync.
        Robolectric.buildService(TaskService.class, new Intent(context, TaskService.class)).create().startCommand(0, 1);
        assertEquals(70, syncLog(0).get("failureReason").getAsInt());
        Await.until("quiet sync over", () -> !BackgroundSyncHistoryData.isBackgroundSyncRunning());
        // One quiet sync counted, none successful, and the file kept on the tracker.
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(BackgroundSyncHistoryData.getNumberOfTodayQuietSync(),
                BackgroundSyncHistoryData.getNumberOfTodayQuietSyncSuccess(), tracker.fileCount()));
        // The lower threshold of -85 alone does not permit a sync again right after the failed
        // one.
        quietSync(-1, 25, -85);
        assertFalse(BackgroundJobsHelper.shouldDoBackgroundSync());
    }
}
