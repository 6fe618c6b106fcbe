/*
 * Robolectric tests that drive the home screen's device tab through its views, dialogs and menu,
 * with a test backend, an installed tracker radio with FakeTracker devices and, in the button
 * tests, a Yo and Spotify server behind it. setUp creates one account with a profile and settings
 * and signs it in. Each test links its trackers with link() and makes any backend edits before
 * openDeviceTab(). After each action the test polls with Await.until on tracker fields, view text,
 * backend JSON read back through state() and device(), and settled(), which waits until the app's
 * HTTP queue is empty. tearDown ends any streaming session and stops the servers, because the
 * app's statics outlive each test.
 */
package com.obladex.prometheus.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obladex.prometheus.Await;
import com.obladex.prometheus.ButtonTutorialActivity;
import com.obladex.prometheus.FlashActivityTaggingActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.LinkAppsActivity;
import com.obladex.prometheus.MainActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.Screens;
import com.obladex.prometheus.SpotifyPlayListActivity;
import com.obladex.prometheus.YoContactListActivity;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.StreamingService;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.services.syncing.BTLESessionManager;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.widgets.Snackbar;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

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

import backend.Backend;
import backend.YoSpotify;
import tracker.FakeTracker;
import tracker.TrackerRadio;

/** The device tab of the home for a signed-in user with linked trackers in range. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    private static final String EMAIL = "ann@example.com";

    private Backend backend;
    /**
     * Started only by the button-command tests; it stays null in the others, which tearDown
     * checks.
     */
    private YoSpotify apps;
    /**
     * Kept so buttonCommands can pause and resume the home screen, which brings up the tab's sync
     * prompt.
     */
    private ActivityController<HomeStoryActivity> homeController;
    private HomeStoryActivity home;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend, stopped in tearDown.
        backend = Backend.start();
        backend.addUser(EMAIL, "secret12");
        // The profile starts worn at the wrist, so tests that pick the first wearing position can
        // see it turn into WAIST.
        backend.putProfile(EMAIL, "{\"name\":\"Ann\",\"gender\":1,\"height\":65,\"weight\":130,\"dateOfBirth\":600000000,"
                + "\"wearingPosition\":\"WRIST\"}");
        // The timestamp is in epoch seconds, one minute in the past: a clock at 1,700,000,000,123
        // ms gives 1,700,000,000 - 60 = 1,699,999,940. autosleep starts on, so trackerSettings can
        // see it turned off.
        backend.call(EMAIL, "POST", "setting/set", "{\"activity_goal\":1000,\"sleep_goal\":28800,\"autosleep_state\":true,"
                + "\"timezone_offset\":0,\"timestamp\":" + (System.currentTimeMillis() / 1000 - 60) + "}");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The app's own package info gets one signature, so code that reads its signatures finds a
        // non-empty array.
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo("com.obladex.prometheus");
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        TrackerRadio.install();
        // Signs in with the account created above, so every test starts from a signed-in app.
        Screens.signIn(EMAIL, "secret12");
    }

    @After
    public void tearDown() {
        // The app's statics outlive the test: a streaming session is ended as unlinking ends it.
        if (LongConnectionHelper.isLongConnectionRunning()) {
            // The wait lets the active session report that it is over before the running flag is
            // cleared, and all of this happens while the tracker radio is still installed.
            SyncShineCommunicator.getInstance().stopLongConnection(true);
            Await.until("streaming ended", () -> BTLESessionManager.sharedManager().getActiveSession().isActiveSessionOver());
            LongConnectionHelper.getInstance().setLongConnectionRunningValue(false, false);
        }
        TrackerRadio.uninstall();
        // backend is null only if setUp failed before Backend.start() returned.
        if (backend != null) {
            backend.stop();
        }
        if (apps != null) {
            apps.stop();
        }
    }

    /** A tracker in range, linked to the account as linking leaves it (the app stores it at the start). */
    private FakeTracker link(String serial, String model, boolean current, int bookmarkState) {
        // serial, model, current and bookmarkState go in as given, while firmware 1.2.3, battery
        // 180, clock state 1 and linkedTime are fixed, so tests that change the clock or the
        // firmware start from these values.
        backend.call(EMAIL, "POST", "pedometers/create", "{\"pedometer\":{\"serialNumberString\":\"" + serial
                + "\",\"deviceType\":1,\"deviceModel\":\"" + model + "\",\"firmwareRevisionString\":\"1.2.3\",\"isCurrent\":"
                + current + ",\"batteryLevel\":180,\"bookmarkState\":" + bookmarkState + ",\"clockState\":1,\"linkedTime\":1400000000}}");
        // The tracker reports the same serial, model and firmware as the backend record, so the
        // app and the backend agree on the device.
        return TrackerRadio.add(serial, model, "1.2.3");
    }

    /** Starts the app as the launcher does and goes to the device tab. */
    private void openDeviceTab() {
        // setup() creates, starts and resumes the launcher activity, which then starts the home
        // screen by itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek leaves the intent in place so that the next line can take it.
        Await.until("home opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeStoryActivity.class.getName(), next.getComponent().getClassName());
        // The launcher's own intent is reused, with position 2 added to open the home pager on the
        // device tab; the tests return to the tab later with setCurrentItem(2).
        homeController = Robolectric.buildActivity(HomeStoryActivity.class, next.putExtra("position", 2)).setup().visible();
        home = homeController.get();
        // current_device_ll shows once a current device has loaded; the remove step waits for it
        // to turn GONE.
        Await.until("device tab loaded", () -> home.findViewById(R.id.current_device_ll).getVisibility() == View.VISIBLE);
    }

    /** True once the app's HTTP queue has delivered every reply. */
    private static boolean settled() {
        // The counter sits in an array because a lambda can capture only effectively final locals.
        int[] count = {0};
        // The filter is asked about each queued request, counts it and answers false, since
        // count[0]++ starts at 0 and only grows, so nothing is cancelled; with three pending
        // requests the count ends at 3 and settled() returns false.
        PrometheusApi.getInstance().getRequestQueue().cancelAll(request -> count[0]++ < 0);
        return count[0] == 0;
    }

    /**
     * Advances the main looper's clock by 100 ms and runs what falls due, for steps whose UI
     * effects are posted rather than done at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if root does
     * not contain the id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses a button (by its index) of the app's alert dialog on top. */
    private static void answer(int button) {
        // Every shown dialog is scanned, and the last one that is still showing and has the
        // buttons layout wins, so an older alert left in the list is not picked.
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.dialog_buttons_layout) != null) {
                dialog = d;
            }
        }
        assertNotNull("an alert is showing", dialog);
        ((ViewGroup) dialog.findViewById(R.id.dialog_buttons_layout)).getChildAt(button).performClick();
        // Idles so the click's posted work runs before the test goes on.
        idle();
    }

    private JsonObject state() {
        // Parses a fresh snapshot of the whole user state on each call, so polls inside
        // Await.until see new writes.
        return new JsonParser().parse(backend.userState(EMAIL)).getAsJsonObject();
    }

    /** The backend's copy of a device. */
    private JsonObject device(String serial) {
        // Linear search of the backend's devices array by serial; returns null when no device
        // matches.
        for (JsonElement d : state().getAsJsonArray("devices")) {
            if (serial.equals(d.getAsJsonObject().get("serialNumberString").getAsString())) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Depth-first search, parent before children, returning the first view of the type; root
     * itself counts, and a leaf of another type yields null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Snackbar snackbar() {
        // Only direct children of the content frame are checked; returns null when no snackbar is
        // showing.
        ViewGroup content = home.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Snackbar) {
                return (Snackbar) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * deviceActions runs the card actions in a row: sync, low battery notice, rename, show device,
     * switch, add and remove, each step starting from the state the last one left.
     */
    @Test
    public void deviceActions() {
        // The first tracker is current and the second is linked but inactive, so the inactive
        // container holds one row.
        FakeTracker shine = link("SH0AZ00001", "SH01", true, 1);
        FakeTracker other = link("SH0AZ00002", "SH01", false, 1);
        openDeviceTab();
        View card = home.findViewById(R.id.active_device_card);
        assertEquals("Ann's Shine", text(card, R.id.device_name));
        // The serial line is found from the decor view, not from the card.
        assertEquals("Serial number: SH0AZ00001", text(home.getWindow().getDecorView(), R.id.serial_number_tv));
        ViewGroup inactive = home.findViewById(R.id.inactive_device_container);
        assertEquals(1, inactive.getChildCount());

        // sync now: the tracker's minutes reach the backend, and its low battery is kept
        long start = System.currentTimeMillis() / 60000 * 60 - 3600;
        // start is in epoch seconds on a minute boundary, one hour back: 1,700,000,123,456 ms
        // gives 28,333,335 minutes, so 1,700,000,100 s, minus 3600 is 1,699,996,500.
        shine.addActivity(start, 12, 3, 40, 5);
        // A battery of 5 is below the 10% that the notice names; the sync carries it to the
        // backend.
        shine.battery = 5;
        card.findViewById(R.id.sync_tv).performClick();
        // The label changes as soon as the click is handled, before the sync finishes.
        assertEquals("Syncing…", text(card, R.id.sync_tv));
        // The sync counts as done once the tracker has no files left and the label reads "Sync"
        // again.
        Await.until("synced", () -> shine.fileCount() == 0 && text(card, R.id.sync_tv).equals("Sync"));
        // The label's own text serves as the failure message.
        assertTrue(text(card, R.id.last_sync_time), text(card, R.id.last_sync_time).startsWith("Last sync"));
        // Reads the first entry of the backend's activity days, which the minutes added above
        // bring to 52 steps.
        assertEquals(52, state().getAsJsonObject("activity_days").entrySet().iterator().next().getValue().getAsJsonObject()
                .get("steps").getAsInt());
        assertEquals(5, device("SH0AZ00001").get("batteryLevel").getAsInt());

        // the low battery shows its notice when the tab comes back
        home.getHomeViewPager().setCurrentItem(0);
        // Idling after each page change lets the pager's switch run before the notice is looked
        // for.
        idle();
        home.getHomeViewPager().setCurrentItem(2);
        idle();
        Snackbar notice = snackbar();
        assertNotNull("low battery notice", notice);
        assertEquals("Battery below 10%. Please replace the battery soon.", ((TextView) notice.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.add_device_bt).getVisibility());

        // rename: tap the name, type, save
        card.findViewById(R.id.device_name).performClick();
        ((EditText) card.findViewById(R.id.device_name_et)).setText("Left wrist");
        // Saving goes through the options menu; the wait needs both the backend alias and an empty
        // queue, so no rename request is still in flight when the card is checked.
        shadowOf(home).clickMenuItem(R.id.menu_save);
        Await.until("renamed", () -> "Left wrist".equals(device("SH0AZ00001").get("deviceAlias").getAsString()) && settled());
        assertEquals("Left wrist", text(card, R.id.device_name));

        // show my device: confirm, and the tracker plays its animation
        int played = shine.animations;
        // played holds the count from before the tap, so the wait needs a new animation and not an
        // earlier one.
        home.findViewById(R.id.show_my_device_tv).performClick();
        answer(1);
        Await.until("animation played", () -> shine.animations > played);

        // switch to the other linked tracker: the current one is synced first, then the tab shows the other
        inactive.getChildAt(0).findViewById(R.id.use_this_device_tv).performClick();
        // Confirms the switch alert.
        answer(1);
        // Both the backend flag and the tab's serial line must move to the second tracker.
        Await.until("switched", () -> device("SH0AZ00002").get("isCurrent").getAsBoolean()
                && text(home.getWindow().getDecorView(), R.id.serial_number_tv).endsWith("SH0AZ00002"));
        assertFalse(device("SH0AZ00001").get("isCurrent").getAsBoolean());
        // Row 0 of the inactive container now shows the former current tracker under its new
        // alias.
        assertEquals("Left wrist", text(inactive.getChildAt(0), R.id.device_name));
        // lastSyncedTime shows up on the backend only after the new current tracker has synced.
        Await.until("the new current one synced", () -> device("SH0AZ00002").has("lastSyncedTime") && text(card, R.id.sync_tv).equals("Sync"));

        // add a device: the choice opens its setup; when that ends the tab reloads and syncs
        home.findViewById(R.id.add_device_bt).performClick();
        // The latest dialog is the device choice that the add button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.device_choice_flash).performClick();
        Intent setup = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceSetupActivity.class.getName(), setup.getComponent().getClassName());
        // The setup screen receives device type 3 for this choice.
        assertEquals(3, setup.getIntExtra("DEVICE_TYPE", -1));
        // The second tracker gets new minutes 600 s after start, so the sync after setup has a
        // file to send, which fileCount checks below.
        other.addActivity(start + 600, 30, 4);
        // Robolectric does not run the setup screen, so its RESULT_OK is handed to the home screen
        // directly.
        shadowOf(home).receiveResult(setup, Activity.RESULT_OK, null);
        Await.until("synced after setup", () -> other.fileCount() == 0 && text(card, R.id.sync_tv).equals("Sync"));

        // remove this device: confirm, and it is unlinked from the account
        home.findViewById(R.id.remove_device_ll).performClick();
        answer(1);
        // Once its current tracker is unlinked, the tab hides the current-device section.
        Await.until("unlinked", () -> home.findViewById(R.id.current_device_ll).getVisibility() == View.GONE);
        assertTrue(device("SH0AZ00002").get("unlinkedTime").getAsLong() > 0);
        assertFalse(device("SH0AZ00002").get("isCurrent").getAsBoolean());
    }

    @Test
    public void trackerSettings() {
        // bookmarkState 0 keeps the tagging mask showing until tagging is turned on; clock 1
        // matches the record that link() wrote.
        FakeTracker shine = link("SH0AZ00001", "SH01", true, 0);
        shine.clock = 1;
        openDeviceTab();
        View tab = home.findViewById(R.id.current_device_ll);
        assertEquals(View.VISIBLE, home.findViewById(R.id.disable_activity_tagging_mask).getVisibility());
        // activity tagging on, with cycling as its type; sleep tracking off; the clock first; worn at the waist
        tab.findViewById(R.id.activity_tagging).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.disable_activity_tagging_mask).getVisibility());
        // The pager is found by type inside the tagging container.
        find(home.findViewById(R.id.activity_tagging_pager), ViewPager.class).setCurrentItem(3);
        idle();
        tab.findViewById(R.id.enable_auto_sleep).performClick();
        idle();
        tab.findViewById(R.id.order_clock_first).performClick();
        GridView positions = home.findViewById(R.id.wearing_position_grid_view);
        // Item 0 of the wearing grid is the position the backend reports as WAIST at the end.
        positions.performItemClick(positions.getChildAt(0), 0, 0);

        // leaving the tab saves the changes and asks for a sync, which brings clock and tagging to the tracker
        home.getHomeViewPager().setCurrentItem(0);
        idle();
        // Confirms the sync that the tab asks for when it is left.
        answer(1);
        // clock 2 and tripleTap on the tracker show that the sync wrote both.
        Await.until("tracker set", () -> shine.clock == 2 && shine.tripleTap);
        Await.until("sync ended", () -> text(home.findViewById(R.id.active_device_card), R.id.sync_tv).equals("Sync") && settled());
        JsonObject state = state();
        JsonObject device = device("SH0AZ00001");
        assertEquals(2, device.get("clockState").getAsInt());
        // bookmarkState went from 0 to 1 on the backend.
        assertEquals(1, device.get("bookmarkState").getAsInt());
        JsonArray settings = state.getAsJsonArray("settings");
        // Each save adds to the settings array, so its last element is the newest.
        JsonObject last = settings.get(settings.size() - 1).getAsJsonObject();
        assertEquals(2, last.get("default_triple_tap").getAsInt());
        assertFalse(last.get("autosleep_state").getAsBoolean());
        assertEquals("WAIST", state.getAsJsonObject("profile").get("wearingPosition").getAsString());
    }

    @Test
    public void changingAnotherSettingKeepsTheClockFirst() {
        FakeTracker shine = link("SH0AZ00001", "SH01", true, 1);
        // Both the backend and the tracker start with clock state 2, not the 1 that link() writes.
        backend.call(EMAIL, "POST", "pedometers/update", "{\"pedometer\":{\"serialNumberString\":\"SH0AZ00001\",\"clockState\":2}}");
        shine.clock = 2;
        openDeviceTab();
        // only the wearing position changes; leaving the tab saves it and leaves the clock first as it was
        GridView positions = home.findViewById(R.id.wearing_position_grid_view);
        positions.performItemClick(positions.getChildAt(0), 0, 0);
        // No alert is answered here, unlike in trackerSettings; the wait needs the profile change
        // and an empty queue.
        home.getHomeViewPager().setCurrentItem(0);
        Await.until("position saved", () -> "WAIST".equals(state().getAsJsonObject("profile").get("wearingPosition").getAsString())
                && settled());
        assertEquals(2, device("SH0AZ00001").get("clockState").getAsInt());
        TextView sync = home.findViewById(R.id.active_device_card).findViewById(R.id.sync_tv);
        // A manual sync then checks that the tracker keeps clock state 2.
        sync.performClick();
        Await.until("sync ended", () -> sync.getText().toString().equals("Sync") && settled());
        assertEquals(2, shine.clock);
    }

    @Test
    public void firmwareUpdateFromTheTab() {
        // A Random seeded with 7 fills the 300-byte image with the same bytes on each run.
        byte[] image = new byte[300];
        new Random(7).nextBytes(image);
        // Offered for the SH01 model as 1.2.4, above the 1.2.3 that link() gives the tracker.
        backend.addFirmware("SH01", "1.2.4", image, false);
        FakeTracker shine = link("SH0AZ00001", "SH01", true, 1);
        openDeviceTab();
        TextView sync = home.findViewById(R.id.active_device_card).findViewById(R.id.sync_tv);
        sync.performClick();
        // A one-element array, so the lambda can set it.
        boolean[] updating = {false};
        Await.until("firmware sent", () -> {
            // the tracker restarts after the update, and the app reconnects to it after a pause
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The "Updating firmware…" label is shown only for a while, so each poll ORs it in;
            // checking only at the end would miss it.
            updating[0] |= sync.getText().toString().equals("Updating firmware…");
            // Done when the tracker holds exactly the offered image and the label reads "Sync"
            // again.
            return Arrays.equals(image, shine.otaImage()) && sync.getText().toString().equals("Sync");
        });
        assertTrue("the card showed the update", updating[0]);
    }

    @Test
    public void buttonCommands() throws Exception {
        // Two Yo contacts and two playlists, so index 1 picks CAROL and "Evening walk" below.
        apps = YoSpotify.start();
        apps.addYoAccount("ANN", "yo-secret", "BOB", "CAROL");
        apps.addSpotifyUser("ann.s", "Morning run", "Evening walk");
        FakeTracker flash = link("FL0AZ00001", "FL01", true, 1);
        openDeviceTab();
        View tab = home.findViewById(R.id.current_device_ll);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.button_command_ll).getVisibility());

        // double press: sign in to Yo and pick a contact; the first time its tutorial comes along
        tab.findViewById(R.id.double_command_button).performClick();
        // Robolectric does not start the link screen, so the test builds it from the intent that
        // the tab started.
        ActivityController<LinkAppsActivity> links = Robolectric.buildActivity(LinkAppsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Yo is the first card offered for the double press.
        View yoCard = ((ViewGroup) links.get().findViewById(R.id.button_command_app_container)).getChildAt(0);
        assertEquals("Yo", text(yoCard, R.id.appName));
        yoCard.findViewById(R.id.link_app_bt).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.yo_user_name)).setText("ann");
        ((EditText) login.findViewById(R.id.yo_password)).setText("yo-secret");
        login.findViewById(R.id.yo_login).performClick();
        Await.until("contacts", () -> shadowOf(links.get()).peekNextStartedActivity() != null);
        // The most recent intent comes out first, so the tutorial is taken before the contact
        // list.
        assertTutorial(shadowOf(links.get()).getNextStartedActivity(), "Send a Yo", "Something went wrong");
        Activity contacts = Robolectric.buildActivity(YoContactListActivity.class, shadowOf(links.get()).getNextStartedActivity())
                .setup().get();
        ViewGroup list = contacts.findViewById(R.id.yo_contacts_container);
        // Row 1 is the second contact added.
        assertEquals("CAROL", text(list.getChildAt(1), R.id.contact_name));
        list.getChildAt(1).performClick();
        // Leaving the contact list with back is what stores the choice; the wait polls the backend
        // for it.
        contacts.onBackPressed();
        Await.until("Yo command on the backend", () -> device("FL0AZ00001").has("doublePress") && settled());
        JsonObject yo = device("FL0AZ00001").getAsJsonObject("doublePress");
        // Yo commands are stored with actionType 1, and Spotify ones with 2 below.
        assertEquals(1, yo.get("actionType").getAsInt());
        assertEquals("[\"CAROL\"]", yo.getAsJsonObject("actionSetting").get("selectedFriends").toString());

        // triple press: sign in to Spotify (the test plays the browser) and pick a playlist
        tab.findViewById(R.id.triple_command_button).performClick();
        ActivityController<LinkAppsActivity> spotifyLinks = Robolectric.buildActivity(LinkAppsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        View spotifyCard = ((ViewGroup) spotifyLinks.get().findViewById(R.id.button_command_app_container)).getChildAt(0);
        assertEquals("Spotify", text(spotifyCard, R.id.appName));
        spotifyCard.findViewById(R.id.link_app_bt).performClick();
        // Linking Spotify opens a browser with ACTION_VIEW; no browser runs, so the test fetches
        // the page itself.
        Intent browser = shadowOf(spotifyLinks.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpsURLConnection page = (HttpsURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The Location URL goes back to the link screen as a new intent, as a browser returning to
        // the app would deliver it.
        spotifyLinks.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        Await.until("playlists", () -> shadowOf(spotifyLinks.get()).peekNextStartedActivity() != null);
        assertTutorial(shadowOf(spotifyLinks.get()).getNextStartedActivity(), "Play music", "Pause music", "Something went wrong");
        Activity playlists = Robolectric.buildActivity(SpotifyPlayListActivity.class, shadowOf(spotifyLinks.get())
                .getNextStartedActivity()).setup().visible().get();
        ListView rows = playlists.findViewById(R.id.spotify_playlist);
        // Adapter item 1 is the second playlist.
        assertEquals("Evening walk", rows.getAdapter().getItem(1));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        playlists.onBackPressed();
        Await.until("Spotify command on the backend", () -> device("FL0AZ00001").has("triplePress") && settled());
        JsonObject spotify = device("FL0AZ00001").getAsJsonObject("triplePress");
        assertEquals(2, spotify.get("actionType").getAsInt());
        assertEquals(YoSpotify.playlistUri("ann.s", 1), spotify.getAsJsonObject("actionSetting").get("selectedPlaylistURI").getAsString());
        assertEquals("ann.s", spotify.getAsJsonObject("actionSetting").get("canonicalUsername").getAsString());

        // press and hold: pick swimming as the activity to tag
        tab.findViewById(R.id.press_hold_button).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        Activity tagging = Robolectric.buildActivity(FlashActivityTaggingActivity.class, pick).setup().visible().get();
        GridView grid = tagging.findViewById(R.id.tagging_grid_view);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The tagging screen's result code and intent are passed to the home screen by hand.
        shadowOf(home).receiveResult(pick, shadowOf(tagging).getResultCode(), shadowOf(tagging).getResultIntent());

        // back on the tab: the sync it asks for puts the buttons on the tracker, and then they work
        homeController.pause().resume();
        // Confirms the sync that resuming the home screen asks for.
        answer(1);
        Await.until("sync ended", () -> text(tab, R.id.sync_tv).equals("Sync"));
        // Robolectric records the started service without running it, so the next line builds it
        // and starts it with flags 0 and start id 1.
        Intent streaming = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StreamingService.class.getName(), streaming.getComponent().getClassName());
        Robolectric.buildService(StreamingService.class, streaming).create().startCommand(0, 1);
        // Waits until the tracker streams and holds mappings under keys 20 and 21.
        Await.until("buttons mapped", () -> flash.streaming && flash.mappings.keySet().containsAll(Arrays.asList(20, 21)));
        flash.press(FakeTracker.DOUBLE_PRESS);
        // The Yo is logged as sender>receiver.
        Await.until("yo sent", () -> apps.yos().equals(Arrays.asList("ANN>CAROL")) && flash.buttonAnimation != null);
        flash.press(FakeTracker.TRIPLE_PRESS);
        Await.until("playlist played", () -> apps.player().equals(Arrays.asList("play " + YoSpotify.playlistUri("ann.s", 1))));
        // the next press pauses, the one after resumes
        flash.press(FakeTracker.TRIPLE_PRESS);
        // Only the counts are awaited here; the full order is asserted after the third press.
        Await.until("paused", () -> apps.player().size() == 2);
        flash.press(FakeTracker.TRIPLE_PRESS);
        Await.until("resumed", () -> apps.player().size() == 3);
        assertEquals(Arrays.asList("play " + YoSpotify.playlistUri("ann.s", 1), "pause", "play"), apps.player());

        // leaving the tab stores the tagging type
        home.getHomeViewPager().setCurrentItem(0);
        // Reads the newest settings entry until its triple tap default is 3.
        Await.until("tagging type saved", () -> {
            JsonArray settings = state().getAsJsonArray("settings");
            return settings.get(settings.size() - 1).getAsJsonObject().get("default_triple_tap").getAsInt() == 3;
        });
    }

    @Test
    public void buttonCommandRefusalsAndUnlink() throws Exception {
        apps = YoSpotify.start();
        apps.addYoAccount("ANN", "yo-secret", "BOB");
        // Yo holds the double press before the tab opens, so the triple press screen lists a
        // single card.
        link("FL0AZ00001", "FL01", true, 1);
        backend.call(EMAIL, "POST", "pedometers/update", "{\"pedometer\":{\"serialNumberString\":\"FL0AZ00001\",\"doublePress\":"
                + "{\"enabled\":true,\"actionType\":1,\"actionSetting\":{\"token\":\"t\",\"selectedFriends\":[\"BOB\"]}}}}");
        openDeviceTab();
        View tab = home.findViewById(R.id.current_device_ll);

        // the triple press offers Spotify only, as Yo has the double press; a refused sign-in says so
        tab.findViewById(R.id.triple_command_button).performClick();
        ActivityController<LinkAppsActivity> spotifyLinks = Robolectric.buildActivity(LinkAppsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ViewGroup cards = spotifyLinks.get().findViewById(R.id.button_command_app_container);
        assertEquals(1, cards.getChildCount());
        cards.getChildAt(0).findViewById(R.id.link_app_bt).performClick();
        HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(spotifyLinks.get()).getNextStartedActivity().getDataString())
                .openConnection();
        page.setInstanceFollowRedirects(false);
        // No Spotify user exists on the server in this test, and the returned sign-in ends in the
        // network error toast, with the card still offering Link.
        spotifyLinks.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        idle();
        assertEquals(home.getString(R.string.alert_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Link", text(cards.getChildAt(0), R.id.link_app_bt));

        // a double press meanwhile sends its Yo, which Yo refuses (the token is stale); the screen, with no Yo card, goes on
        LongConnectionHelper.getInstance().handleOnStreamingUserInputEventsReceived(20);
        // Event 20 is fed to the streaming helper directly; the wait lets its request finish.
        Await.until("Yo refused", () -> settled());
        assertTrue(apps.yos().isEmpty());
        assertEquals("Link", text(cards.getChildAt(0), R.id.link_app_bt));

        // the double press: Yo is linked, and unlinking takes it off the device on the backend
        tab.findViewById(R.id.double_command_button).performClick();
        LinkAppsActivity links = Robolectric.buildActivity(LinkAppsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View yoCard = ((ViewGroup) links.findViewById(R.id.button_command_app_container)).getChildAt(0);
        // The preset double press makes Yo show as linked.
        assertEquals("Unlink", text(yoCard, R.id.link_app_bt));
        yoCard.findViewById(R.id.link_app_bt).performClick();
        answer(1);
        Await.until("unlinked", () -> text(yoCard, R.id.link_app_bt).equals("Link"));
        // The doublePress key is gone from the backend device, not just disabled.
        assertFalse(device("FL0AZ00001").has("doublePress"));

        // a wrong Yo password is told, and nothing is linked
        yoCard.findViewById(R.id.link_app_bt).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.yo_user_name)).setText("ann");
        ((EditText) login.findViewById(R.id.yo_password)).setText("wrong");
        login.findViewById(R.id.yo_login).performClick();
        // Polls the latest toast until it shows the invalid login message.
        Await.until("refused", () -> home.getString(R.string.error_invalid_username_passcode).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Link", text(yoCard, R.id.link_app_bt));
    }

    @Test
    public void spotifyAccountWithoutPlaylists() throws Exception {
        apps = YoSpotify.start();
        apps.addSpotifyUser("ann.s");
        link("FL0AZ00001", "FL01", true, 1);
        openDeviceTab();
        // the triple press: sign in to Spotify, whose account has no playlists; the empty list is left with back
        home.findViewById(R.id.triple_command_button).performClick();
        ActivityController<LinkAppsActivity> links = Robolectric.buildActivity(LinkAppsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Without a double press set, both apps are offered, so Spotify is card 1 here but card 0
        // in the refusals test.
        View spotifyCard = ((ViewGroup) links.get().findViewById(R.id.button_command_app_container)).getChildAt(1);
        assertEquals("Spotify", text(spotifyCard, R.id.appName));
        spotifyCard.findViewById(R.id.link_app_bt).performClick();
        HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(links.get()).getNextStartedActivity().getDataString())
                .openConnection();
        page.setInstanceFollowRedirects(false);
        links.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        Await.until("playlists", () -> shadowOf(links.get()).peekNextStartedActivity() != null);
        shadowOf(links.get()).getNextStartedActivity(); // the tutorial, started after the list
        Activity playlists = Robolectric.buildActivity(SpotifyPlayListActivity.class, shadowOf(links.get())
                .getNextStartedActivity()).setup().visible().get();
        // The account has no playlists, so the adapter is empty.
        assertEquals(0, ((ListView) playlists.findViewById(R.id.spotify_playlist)).getAdapter().getCount());
        playlists.onBackPressed();
        // Back still stores a Spotify triple press; the username is checked, and no playlist is
        // asserted.
        Await.until("Spotify command on the backend", () -> device("FL0AZ00001").has("triplePress") && settled());
        JsonObject spotify = device("FL0AZ00001").getAsJsonObject("triplePress");
        assertEquals(2, spotify.get("actionType").getAsInt());
        assertEquals("ann.s", spotify.getAsJsonObject("actionSetting").get("canonicalUsername").getAsString());
    }

    /** A tutorial screen pages through these titles, the last with its start button. */
    private static void assertTutorial(Intent intent, String... titles) {
        // Checks that the intent targets the tutorial, then builds that screen from it.
        assertEquals(ButtonTutorialActivity.class.getName(), intent.getComponent().getClassName());
        Activity tutorial = Robolectric.buildActivity(ButtonTutorialActivity.class, intent).setup().visible().get();
        ViewPager pages = tutorial.findViewById(R.id.base_tutorial_vp);
        // One page per title.
        assertEquals(titles.length, pages.getAdapter().getCount());
        TextSwitcher title = tutorial.findViewById(R.id.tutorial_pane_title);
        for (int i = 0; i < titles.length; i++) {
            // Each page is selected and idled so that the title switch runs before it is read.
            pages.setCurrentItem(i);
            idle();
            // Robolectric's ViewAnimator shadow keeps its own displayed child, so the text set is looked for in both
            assertTrue(titles[i], titles[i].contentEquals(((TextView) title.getChildAt(0)).getText())
                    || titles[i].contentEquals(((TextView) title.getChildAt(1)).getText()));
        }
        View start = tutorial.findViewById(R.id.tutorial_start_button);
        // The start button is visible on the last page; clicking it finishes the tutorial.
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(tutorial.isFinishing());
    }
}
