package com.obladex.prometheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlaria.pebble.ISyncHandler;
import com.evlaria.pebble.PebbleController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.registration.RegistrationActivity;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.syncing.BTLESessionManager;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;
import tracker.FakeWatch;

/** The watch: linked from device setup, synced from the drawer home, today's figures on its face. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private static final String EMAIL = "ann@example.com";
    /** The app the phone talks to on the watch. */
    private static final UUID WATCH_APP = UUID.fromString("0b73b76a-cd65-4dc2-9585-aaa213320858");
    private Backend backend;
    private FakeWatch watch;

    @Before
    public void setUp() throws Exception {
        // A zone where it is now between noon and one, so this morning's walks are in the past.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00",
                12 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY))));
        PrometheusUtils.resetTheCurrentDayValues();
        // The bridge's flags outlive a test (TestPrometheusApplication drops its singletons).
        ReflectionHelpers.setStaticField(PebbleController.class, "registeredConfigCallback", false);
        ReflectionHelpers.setStaticField(PebbleController.class, "registeredSyncingCallback", false);
        ReflectionHelpers.setStaticField(Class.forName("com.evlaria.pebble.PebbleConfig"), "isRegistered", false);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        // A phone with Bluetooth LE, switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        backend = Backend.start();
        backend.addUser(EMAIL, "secret1");
        backend.putProfile(EMAIL, "{\"name\":\"Ann\",\"handle\":\"ann\",\"gender\":1,\"height\":65,\"weight\":1300,\"unit\":0,\"goalLevel\":2}");
        // Sign-up stores the default settings: 8 hours of sleep.
        backend.call(EMAIL, "POST", "setting/set", "{\"activity_goal\":1000,\"sleep_goal\":28800,\"autosleep_state\":true,"
                + "\"timezone_offset\":0,\"timestamp\":" + (System.currentTimeMillis() / 1000 - 86400) + "}");
        watch = FakeWatch.install(WATCH_APP);
        Activity signIn = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_email_edit)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_pwd_edit)).setText("secret1");
        signIn.findViewById(R.id.activity_next_btn).performClick();
        Screens.started(signIn);
        Screens.settle();
    }

    @After
    public void tearDown() {
        Screens.settle();
        FakeWatch.uninstall();
        backend.stop();
    }

    private JsonObject state() {
        return new JsonParser().parse(backend.userState(EMAIL)).getAsJsonObject();
    }

    private static long todayAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** A walk of this many minutes, each with these steps and points. */
    private static int[] walk(int minutes, int steps, int points) {
        int[] pairs = new int[minutes * 2];
        for (int i = 0; i < pairs.length; i += 2) {
            pairs[i] = steps;
            pairs[i + 1] = points;
        }
        return pairs;
    }

    /** Device setup from its device picker, as the app opens it. */
    private ActivityController<DeviceSetupActivity> openDeviceSetup() {
        ActivityController<DeviceSetupActivity> setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    /** Picks the watch on device setup and taps to link it; returns the screen once the session ends. */
    private ActivityController<DeviceSetupActivity> link() {
        ActivityController<DeviceSetupActivity> setup = openDeviceSetup();
        DeviceSetupActivity screen = setup.get();
        View watchOption = screen.findViewById(R.id.device_manage_option_pebble);
        assertEquals(View.VISIBLE, watchOption.getVisibility());
        watchOption.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tap_to_link_tv).performClick();
        Await.until("link ended", () -> screen.isFinishing() || sessionOver());
        Screens.settle();
        return setup;
    }

    private static boolean sessionOver() {
        return BTLESessionManager.sharedManager().getActiveSession().isActiveSessionOver();
    }

    /** The drawer home, its sync button tapped. */
    private ActivityController<HomeScreenActivity> syncFromHome() {
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        home.get().findViewById(R.id.action_three_state_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_tv)).getText().toString();
    }

    @Test
    public void watchIsLinkedSyncedAndShowsToday() {
        ActivityController<DeviceSetupActivity> setup = link();
        assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
        JsonObject device = state().getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals(2, device.get("deviceType").getAsInt());
        assertTrue(PedometerService.getInstance().getCurrentPedometer().isPebbleDevice());
        setup.pause().stop().destroy();

        // This morning on the watch: a walk at 9 and a faster one at 10.
        watch.addActivity(todayAt(9), walk(30, 100, 5));
        watch.addActivity(todayAt(10), walk(20, 131, 9));
        ActivityController<HomeScreenActivity> home = syncFromHome();
        Await.until("synced", () -> watch.acked.size() == 9 && sessionOver());
        Screens.settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_sync_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, watch.pendingLogs());

        String today = PrometheusUtils.TODAY.day;
        ActivityDay day = ActivityDayQueryManager.getInstance().findActivityDayByDay(today);
        assertEquals(5620, day.getSteps());
        JsonObject serverDay = state().getAsJsonObject("activity_days").getAsJsonObject(today);
        assertEquals(day.getPoints(), serverDay.get("points").getAsInt());
        assertTrue(state().getAsJsonObject("graph_days").has(today));
        // The face: version asked at link and sync; the sync command; steps and points read, set, read back.
        assertEquals(Arrays.asList(5, 5, 2, 6, 1, 3, 0, 4, 6), watch.acked);
        assertEquals(5620, watch.steps);
        assertEquals(day.getPoints(), watch.points);
        // Her goal level, pretty active, is 2500 points; 8 hours of sleep.
        assertEquals(2500, watch.pointsGoal);
        assertEquals(8, watch.sleepGoal);
        // Today's 330 points on the drawer home's activity card, which shows them as 132.
        Await.until("today's activity card", () -> home.get().findViewById(R.id.card_activity_current_points_tv) != null
                && "132".equals(((TextView) home.get().findViewById(R.id.card_activity_current_points_tv)).getText().toString()));
        // The backend counts the day's 50 active minutes from the uploaded raw data.
        Await.until("the minutes uploaded", () -> state().getAsJsonArray("goals").get(0).getAsJsonObject()
                .getAsJsonObject("progressData").get("seconds").getAsInt() == 3000);
        home.pause().stop().destroy();
    }

    @Test
    public void oneWatchIsLinkedAndOnlyAConnectedOneSyncs() {
        link().pause().stop().destroy();
        // Linking again, while the watch is linked, ends at once and asks to try again.
        ActivityController<DeviceSetupActivity> again = link();
        assertEquals(again.get().getString(R.string.tap_to_try_again),
                ((TextView) again.get().findViewById(R.id.tap_to_link_tv)).getText().toString());
        assertEquals(1, state().getAsJsonArray("devices").size());
        assertEquals(Arrays.asList(5), watch.acked);
        again.pause().stop().destroy();

        // Out of reach, the watch is not offered, and the home asks to connect it before a sync.
        watch.connected = false;
        ActivityController<DeviceSetupActivity> setup = openDeviceSetup();
        assertEquals(View.GONE, setup.get().findViewById(R.id.device_manage_option_pebble).getVisibility());
        setup.pause().stop().destroy();
        ActivityController<HomeScreenActivity> home = syncFromHome();
        assertTrue(dialogMessage(), dialogMessage().contains(home.get().getString(R.string.pebble)));
        assertTrue(sessionOver());
        assertEquals(Arrays.asList(5), watch.acked);
        home.pause().stop().destroy();
    }

    @Test
    public void syncWithNothingOnTheWatchEnds() {
        link().pause().stop().destroy();
        ActivityController<HomeScreenActivity> home = syncFromHome();
        Await.until("sync ended", WatchTest::sessionOver);
        Screens.settle();
        // The session's log on the server: a failed sync, nothing read (41).
        JsonArray logs = state().getAsJsonArray("sync_logs");
        JsonObject log = logs.get(logs.size() - 1).getAsJsonObject();
        assertEquals(0, log.get("isSuccessful").getAsInt());
        assertEquals(41, log.getAsJsonObject("data").get("failureReason").getAsInt());
        home.pause().stop().destroy();
    }

    @Test
    public void minutesKeepTheirTimeWhereTheZoneOffsetChanged() {
        // Singapore was 7:30 ahead of UTC in 1970 and is 8 hours ahead now.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        long start = todayAt(0) - 3600;
        watch.addActivity(start, walk(3, 100, 5));
        List<com.evlaria.pebble.Activity> minutes = new CopyOnWriteArrayList<>();
        boolean[] done = new boolean[1];
        // As the watch communicator joins the bridge: data logging, then a sync.
        PebbleController bridge = PebbleController.getInstance(RuntimeEnvironment.getApplication(), 1, WATCH_APP);
        bridge.registerSyncingReceiver(new ISyncHandler() {
            @Override
            public void onSyncCompleted(int status, String message) {
                done[0] = true;
            }

            @Override
            public void onDataReceived(ArrayList<com.evlaria.pebble.Activity> activities, String parsedData, String rawHexData) {
                minutes.addAll(activities);
            }
        });
        bridge.startSync(2000);
        Await.until("synced", () -> done[0]);
        assertEquals(3, minutes.size());
        assertEquals(start, minutes.get(0).getStartTimeStamp());
        assertEquals(100, minutes.get(2).getSteps());
    }
}
