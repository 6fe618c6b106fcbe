/*
 * Robolectric tests that drive the profile tab of HomeStoryActivity and the screens its menu
 * opens, checking each step against the user record that a local Backend holds. setUp starts the
 * backend and seeds three users, Ann's profile and goals, two activity days, a friendship and an
 * incoming request, and gives the package a signature before signing Ann in. Each test reaches its
 * screens through intents: launch for the launcher route, follow for the next started activity,
 * and galleryFor for links the manifest routes back. It then reads state() or profile() to see
 * what the app sent. The PostingWebView shadow keeps what the gallery posts, and fetch replays it
 * against the backend so the returned page can be checked. tearDown clears the static Tencent
 * account and stops the backend.
 */
package com.obladex.prometheus.story;

import static com.obladex.prometheus.Screens.tapDialogOption;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obladex.prometheus.Await;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.MainActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.Screens;
import com.obladex.prometheus.SettingsActivity;
import com.obladex.prometheus.SettingsXActivity;
import com.obladex.prometheus.UnitChangeActivity;
import com.obladex.prometheus.appgallery.AppGalleryActivity;
import com.obladex.prometheus.help.FeedbackActivity;
import com.obladex.prometheus.help.HelpActivity;
import com.obladex.prometheus.help.HelpXActivity;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.registration.SigninSignupActivity;
import com.obladex.prometheus.settings.ProfileSettingActvity;
import com.obladex.prometheus.settings.ProfileSettingActvityX;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.widgets.ShineSettingToggleView;
import com.obladex.prometheus.widgets.rangeBars.RangeBar;
import com.soundcloud.android.crop.CropImageActivity;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import backend.Backend;

/** The profile tab of the story home and the screens its menu opens, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileTabTest.PostingWebView.class)
public class ProfileTabTest {

    /**
     * The signed-in account; state() and profile() always read this user's record, never Bob's or
     * Cat's.
     */
    private static final String EMAIL = "ann@example.com";

    /**
     * Started fresh in each setUp and stopped in tearDown, so no test sees another's data.
     */
    private Backend backend;
    /**
     * Set only by openProfileTab; tests that need pause, resume or destroy of the home go through
     * it.
     */
    private ActivityController<HomeStoryActivity> homeController;
    private HomeStoryActivity home;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        backend.addUser(EMAIL, "secret12");
        // Height and weight are in the units the later assertions read back, inches and pounds,
        // and no handle is set, so the tab opens on the setup fragment.
        backend.putProfile(EMAIL, "{\"name\":\"Ann\",\"gender\":1,\"height\":65,\"weight\":130,\"dateOfBirth\":600000000}");
        // Sleep goal 28800 s is 8 h, which is tick 32 at 900 s per tick in
        // goalsReachBackendAndHome.
        backend.call(EMAIL, "POST", "setting/set", "{\"activity_goal\":1000,\"sleep_goal\":28800}");
        backend.addUser("bob@example.com", "secret12");
        backend.putProfile("bob@example.com", "{\"name\":\"Bob\",\"handle\":\"bobby1\"}");
        backend.addUser("cat@example.com", "secret12");
        backend.putProfile("cat@example.com", "{\"name\":\"Cat\",\"handle\":\"catty1\"}");
        for (String day : new String[] {"2024-05-01", "2024-05-02"}) {
            // The start is 10:00 UTC on the given day; for 2024-05-01 that is 19844 × 86400 +
            // 36000 = 1714557600. At 1200 points each, both days pass the 1000-point goal, which
            // is what the highlights count.
            backend.call(EMAIL, "POST", "activity/batch_insert", "{\"date\":\"" + day + "\",\"activity_sessions\":"
                    + "[{\"start_time\":" + (LocalDate.parse(day).toEpochDay() * 86400 + 36000)
                    + ",\"points\":1200,\"steps\":3000,\"duration\":1800}]}");
        }
        // Bob appears in Ann's friend list and Cat's request in her incoming list, which
        // profileSetupHighlightsFriendsAndAvatar waits for.
        backend.addFriendship(EMAIL, "bob@example.com");
        backend.addFriendRequest("cat@example.com", EMAIL);
        // A signed build carries a certificate; MainActivity logs its hash.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.obladex.prometheus");
        // The byte content only needs to exist as a certificate; nothing reads these particular
        // values.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // Runs last, after every user and record it needs has been seeded.
        signIn();
    }

    @After
    public void tearDown() {
        // The account is static on Tencent, so one test setting it would otherwise carry into
        // later tests.
        Tencent.setPageAccount(null);
        backend.stop();
    }

    private void signIn() {
        // Signing in must route to MainActivity; anything else fails the setup before any test
        // runs.
        assertEquals(MainActivity.class.getName(), Screens.signIn(EMAIL, "secret12").getComponent().getClassName());
        // The first launch after signing in may build its summaries before the account's settings
        // arrive, and SummaryService reads none then; the app's default settings (timestamp 0)
        // stand in until the account's newer ones are stored.
        Settings.currentSettings();
    }

    /** Opens the app as the launcher does and taps the profile tab of the home it routes to. */
    private void openProfileTab() {
        // An ACTION_MAIN intent with no extras is how the launcher starts the app; for a signed-in
        // user it must route to the story home.
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(HomeStoryActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the home's views exist for the click below.
        homeController = Robolectric.buildActivity(HomeStoryActivity.class, next).setup();
        home = homeController.get();
        home.findViewById(R.id.misfitx_nav_profile).performClick();
        // Lets the fragment change posted by the tab click run before tests look up
        // profileFragment().
        idle();
    }

    /** Starts the launcher activity with this intent and returns the intent it routes to. */
    private static Intent launch(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The intent MainActivity started is taken before destroy, since MainActivity only routes
        // and is not kept.
        Intent next = Screens.started(main.get());
        main.destroy();
        return next;
    }

    private static void idle() {
        // Runs every task queued on the main looper; tests call it after clicks whose dialogs or
        // fragment changes are posted instead of shown at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject state() {
        // Parsed anew on each call, so every assertion sees the backend's current record and not
        // an earlier copy.
        return new JsonParser().parse(backend.userState(EMAIL)).getAsJsonObject();
    }

    private JsonObject profile() {
        return state().getAsJsonObject("profile");
    }

    private Fragment profileFragment() {
        // Tests tell which stage of the profile is showing by this fragment's class: setup, first
        // detail, or the detail with an avatar.
        return home.getSupportFragmentManager().findFragmentById(R.id.profile_fragment_content);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        // A null adapter gives an empty list instead of failing, so Await.until can poll until the
        // friends load.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((FriendWrapper) list.getAdapter().getItem(i)).getFriend().getName());
        }
        return names;
    }

    private static <T extends Activity> T follow(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the test if a different screen was started; otherwise the screen is built with
        // that exact intent so it gets its extras.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Drags a goal bar's thumb from one tick to another, as a finger does. */
    private static void drag(RangeBar bar, int fromTick, int toTick) {
        // Bars seem inset by 20 dp on each side, cut to whole pixels; tick 0 sits at left and tick
        // 99 at the right inset, giving 100 ticks. With density 1, width 1000 and no padding, tick
        // width is (1000 − 20 − 20) / 99 ≈ 9.7, so tick 8 is at x ≈ 97.6.
        float side = (int) (20 * bar.getResources().getDisplayMetrics().density);
        float left = bar.getPaddingLeft() + side;
        float tick = (bar.getWidth() - bar.getPaddingRight() - side - left) / 99;
        float y = bar.getHeight() / 2f;
        // Down, move and up at the bar's vertical middle, 10 ms apart, form a full drag; without
        // the up the bar may not report a final value.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + fromTick * tick, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, left + toTick * tick, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, left + toTick * tick, y, 0));
    }

    /** WebView with its posts kept: the gallery posts its form rather than loading a URL. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Set by postUrl instead of loading; galleryLinksOpenOutside nulls it to notice a later
         * post.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    /** Sends what the app's WebView sent, to the backend stand-in, and returns the page. */
    private static String fetch(String url, Map<String, String> headers, byte[] form) throws Exception {
        // Replays a request the WebView would have made: the same headers, and the form as body
        // when there is one.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        if (form != null) {
            // With output enabled and the body written, HttpURLConnection sends a POST; a null
            // form leaves it a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form);
        }
        // Codes from 400 up are read from the error stream, so a failing page still comes back as
        // text for the assertion message instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void profileSetupHighlightsFriendsAndAvatar() throws Exception {
        openProfileTab();
        // Ann's seeded profile has no handle, so the tab starts on the setup form.
        assertTrue(profileFragment() instanceof ProfileSetupFragment);

        ((EditText) home.findViewById(R.id.edit_profile_username_et)).setText("AnnLee");
        ((EditText) home.findViewById(R.id.edit_profile_name_et)).setText("Ann Lee");
        // Create is enabled only once both the handle and name fields are filled.
        assertTrue(home.findViewById(R.id.profile_create_bt).isEnabled());
        // Turns privacy sharing on; the stored privacy value of 1 below comes from this tap.
        home.findViewById(R.id.enable_privacy_sharing).performClick();
        home.findViewById(R.id.profile_create_bt).performClick();
        // Creating the profile is asynchronous; the screen moves to the first detail fragment only
        // after the backend answers.
        Await.until("first setup detail", () -> profileFragment() instanceof FirstSetupProfileDetailFragment);
        JsonObject p = profile();
        assertEquals("Ann Lee", p.get("name").getAsString());
        // The handle typed as "AnnLee" is stored lower-cased.
        assertEquals("annlee", p.get("handle").getAsString());
        assertEquals(1, p.get("privacy").getAsInt());

        View detail = profileFragment().getView();
        ListView friends = detail.findViewById(R.id.friend_list_lv);
        ListView toMe = detail.findViewById(R.id.friend_tome_list_lv);
        Await.until("friend lists", () -> names(friends).contains("Bob") && names(toMe).contains("Cat"));
        // Highlights: two goals hit, on two days in a row.
        Await.until("highlights", () -> "2".contentEquals(((TextView) detail.findViewById(R.id.today_goal_times)).getText()));
        // Both seeded days in a row hit the goal, so the best streak is also 2.
        assertEquals("2", ((TextView) detail.findViewById(R.id.best_strike_goal_times)).getText().toString());

        // Pick a picture from the library, crop it and upload it.
        home.findViewById(R.id.profile_floating_button).performClick();
        // The library option asks for content by result; the intent is read back to answer it
        // below.
        tapDialogOption(home.getString(R.string.choose_from_library));
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(home.getCacheDir(), "picked.png");
        // A real 300 × 200 PNG on disk lets the crop screen decode an actual picture from the
        // returned URI.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the pick with the file's URI makes the home start the crop screen for its
        // result.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // Done is taken once the picture has loaded.
        Await.until("crop saved", () -> {
            crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            return crop.isFinishing();
        });
        // Results reach an activity while it is paused, just before it resumes; pausing and
        // resuming around receiveResult keeps that order.
        homeController.pause();
        shadowOf(home).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        homeController.resume();
        // The upload runs in the background; polling waits until the backend's profile has an
        // avatar URL.
        Await.until("avatar uploaded", () -> profile().has("avatar"));
        // With a handle and an avatar, the tab moves to the full detail fragment.
        assertTrue(profileFragment() instanceof ProfileDetailFragmentX);
        // The stored avatar is the cropped picture, scaled to a square of the app's avatar size.
        try (InputStream in = new URL(profile().get("avatar").getAsString()).openStream()) {
            Bitmap avatar = BitmapFactory.decodeStream(in);
            // The stored image must be social_avatar_width on both sides, so the 300 × 200 crop
            // was made square and scaled.
            int side = home.getResources().getInteger(R.integer.social_avatar_width);
            assertEquals(side, avatar.getWidth());
            assertEquals(side, avatar.getHeight());
        }
        View header = profileFragment().getView();
        assertEquals("annlee", ((TextView) header.findViewById(R.id.profile_handle_textview)).getText().toString());
    }

    @Test
    public void goalsReachBackendAndHome() throws Exception {
        String date = LocalDate.now().toString();
        backend.call(EMAIL, "POST", "activity/batch_insert", "{\"date\":\"" + date + "\",\"activity_sessions\":[]}");
        backend.call(EMAIL, "POST", "sleep/batch_insert", "{\"date\":\"" + date + "\",\"sleep_sessions\":[]}");
        openProfileTab();
        // The goal item opens SettingGoalActivity, which follow checks and builds.
        shadowOf(home).clickMenuItem(R.id.action_setting_goal_item);
        SettingGoalActivity goals = follow(SettingGoalActivity.class);
        idle();
        // 1000 real points show as 400; the thumb moves from tick 4 to tick 8 (800 points shown).
        drag((RangeBar) goals.findViewById(R.id.goalSettingCard_activity).findViewById(R.id.rangeSeekbar), 4, 8);
        // Sleep goes from 8 h (tick 32 of 15 minutes) to 9 h 30 (tick 38).
        drag((RangeBar) goals.findViewById(R.id.goalSettingCard_sleep).findViewById(R.id.rangeSeekbar), 32, 38);
        // Goals are sent when leaving the screen, so the backend is read only after it is
        // finishing.
        goals.onBackPressed();
        Await.until("goal screen closed", goals::isFinishing);
        JsonArray settings = state().getAsJsonArray("settings");
        // Each save adds a settings entry; the newest is last.
        JsonObject last = settings.get(settings.size() - 1).getAsJsonObject();
        // Tick 8 shows 800, and at 400 shown per 1000 stored that is 2000 on the backend.
        assertEquals(2000, last.get("activity_goal").getAsInt());
        // 38 × 900 = 34200 s, or 9 h 30.
        assertEquals(38 * 900, last.get("sleep_goal").getAsInt());
        HomeDataLoader loader = HomeDataLoader.getDefault();
        String today = loader.getProgessDates().get(loader.getProgessDates().size() - 1);
        // The home keeps the shown scale, 800, not the stored 2000.
        assertEquals(800, loader.getProgressDataHashMap().get(today).getActivityGoal());
        // Read from the loader instead of a fixed number, then compared after the relaunch.
        int sleepGoal = loader.getProgressDataHashMap().get(today).getSleepGoal();

        // The next launch reloads today's days from the backend: they keep the new goals.
        homeController.pause().stop().destroy();
        openProfileTab();
        loader = HomeDataLoader.getDefault();
        assertEquals(800, loader.getProgressDataHashMap().get(today).getActivityGoal());
        assertEquals(sleepGoal, loader.getProgressDataHashMap().get(today).getSleepGoal());
    }

    @Test
    public void settingsUnitsPersonalInfoAndSignOut() throws Exception {
        openProfileTab();
        shadowOf(home).clickMenuItem(R.id.action_setting_item);
        SettingsXActivity settings = follow(SettingsXActivity.class);

        settings.findViewById(R.id.shine_setting_units).performClick();
        UnitChangeActivity units = follow(UnitChangeActivity.class);
        // The second option in each group picks the other unit; both are then stored as 1.
        units.findViewById(R.id.profile_distancechange_rg).findViewById(R.id.radio_vertical_relative_layout_2).performClick();
        units.findViewById(R.id.profile_weightchange_rg).findViewById(R.id.radio_vertical_relative_layout_2).performClick();
        // Units are sent on leaving the screen.
        units.onBackPressed();
        Await.until("units saved", units::isFinishing);
        JsonObject displayed = profile().getAsJsonObject("displayedUnits");
        assertEquals(1, displayed.get("distanceUnit").getAsInt());
        assertEquals(1, displayed.get("weightUnit").getAsInt());

        settings.findViewById(R.id.shine_setting_my_info).performClick();
        ProfileSettingActvityX info = follow(ProfileSettingActvityX.class);
        info.findViewById(R.id.pickup_height_contanier).performClick();
        idle();
        // Metric now: 1 m and 80 cm.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.integral_height_picker)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.fractional_height_picker)).setValue(80);
        // The picker values count only once Set is tapped in the dialog.
        tapDialogOption(info.getString(R.string.alert_set));
        info.findViewById(R.id.pickup_weidget_contanier).performClick();
        idle();
        // The integral weight picker's values start 10 below the kilograms, so 50 picks 60 kg, the
        // weight checked below.
        dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.integral_weight_picker)).setValue(60 - 10);
        ((NumberPicker) dialog.findViewById(R.id.fractional_weight_picker)).setValue(0);
        tapDialogOption(info.getString(R.string.alert_set));
        info.findViewById(R.id.pickup_birthday_contanier).performClick();
        idle();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.birthday_picker)).updateDate(1990, 4, 15);
        // DatePicker months count from zero, so the 4 above is May.
        tapDialogOption(info.getString(R.string.alert_set));
        info.findViewById(R.id.pickup_gender_contanier).performClick();
        idle();
        // Male is stored as gender 0.
        tapDialogOption(info.getString(R.string.male_btn_title));
        info.onBackPressed();
        Await.until("personal info saved", info::isFinishing);
        JsonObject p = profile();
        assertEquals(0, p.get("gender").getAsInt());
        // 180 cm / 2.54 ≈ 70.87 in and 60 kg / 0.45359237 ≈ 132.28 lb; the tolerances allow for
        // the pickers' rounding.
        assertEquals(180 / 2.54, p.get("height").getAsDouble(), 0.1);
        assertEquals(60 / 0.45359237, p.get("weight").getAsDouble(), 0.2);
        // 642729600 = 7439 days × 86400, which is 1990-05-15 at 00:00 UTC.
        assertEquals(642729600L, p.get("dateOfBirth").getAsLong());

        settings.findViewById(R.id.setting_shine_out_btn).performClick();
        idle();
        // Sign-out happens only after the confirming dialog option.
        tapDialogOption(settings.getString(R.string.alert_sign_out));
        // A last activity id of 0 marks that the sign-out flow has finished.
        Await.until("signed out", () -> ActivityFlowController.sharedController().getLastActivityId() == 0);
        // Signing out must remove every push device registered for Ann.
        assertTrue(state().getAsJsonObject("push_devices").entrySet().isEmpty());
        assertEquals(SigninSignupActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpFeedbackLegalLinksAndAppGallery() throws Exception {
        openProfileTab();
        shadowOf(home).clickMenuItem(R.id.action_setting_item);
        SettingsXActivity settings = follow(SettingsXActivity.class);
        settings.findViewById(R.id.shine_setting_help).performClick();
        HelpXActivity help = follow(HelpXActivity.class);
        // Clearing the log first means only the two taps below add Helpshift entries.
        ShadowLog.clear();
        help.findViewById(R.id.shine_setting_my_support).performClick();
        help.findViewById(R.id.shine_setting_contact_us).performClick();
        idle();
        // Contact us first asks for a ticket tag; the first tag is taken.
        tapDialogOption(help.getResources().getStringArray(R.array.help_ticket_tags)[0]);
        List<String> helpdesk = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Helpshift")) {
            helpdesk.add(item.msg);
        }
        // One entry per tap, in tap order: the FAQ list, then the conversation.
        assertEquals(2, helpdesk.size());
        assertTrue(helpdesk.get(0).startsWith("FAQs"));
        assertTrue(helpdesk.get(1).startsWith("conversation"));

        help.findViewById(R.id.shine_setting_my_feedback).performClick();
        // Feedback opens a mail intent that carries a non-empty body.
        Intent mail = Screens.started(help);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        help.findViewById(R.id.shine_setting_terms).performClick();
        // Each started intent is read right after its tap so terms and privacy cannot be swapped.
        Intent terms = shadowOf(help).getNextStartedActivity();
        help.findViewById(R.id.shine_setting_privacy).performClick();
        Intent privacy = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(terms.getDataString(), terms.getDataString().endsWith("terms_of_use"));
        assertTrue(privacy.getDataString().endsWith("privacy_policy"));
        // The privacy switch is sent when leaving.
        help.findViewById(R.id.enable_privacy_sharing).performClick();
        // Leaving Help sends the privacy switch; the backend is polled until it stores 1.
        help.onBackPressed();
        Await.until("privacy saved", () -> profile().get("privacy").getAsInt() == 1);

        // The home is still alive, so its menu opens the gallery after the settings screens.
        shadowOf(home).clickMenuItem(R.id.action_app_galary);
        AppGalleryActivity gallery = follow(AppGalleryActivity.class);
        // Extraction gives the PostingWebView shadow because the class's @Config installs it for
        // every WebView.
        PostingWebView web = Shadow.extract(gallery.findViewById(R.id.feedback_webview));
        assertEquals(PrometheusConfig.appGalleryUrl, web.postedUrl);
        // The posted form is replayed with no headers; the page must name Ann's email and offer
        // QQ.
        String page = fetch(web.postedUrl, new HashMap<String, String>(), web.postedData);
        assertTrue(page, page.contains(EMAIL) && page.contains("QQ"));

        // The page's QQ link: the manifest hands it back to the gallery, which signs in to QQ and links it.
        Matcher link = Pattern.compile("href=\"([^\"]+)\">Link").matcher(page);
        assertTrue(page, link.find());
        WebView view = gallery.findViewById(R.id.feedback_webview);
        // The gallery intercepts the QQ link and starts an intent instead of loading it in the
        // view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
        // The account is set before galleryFor builds the screen that signs in to QQ.
        Tencent.setPageAccount("qq-open-2");
        AppGalleryActivity linking = galleryFor(shadowOf(gallery).getNextStartedActivity());
        PostingWebView linkingWeb = Shadow.extract(linking.findViewById(R.id.feedback_webview));
        // The load happens after the QQ sign-in, so the URL is polled for.
        Await.until("QQ signed in", () -> linkingWeb.getLastLoadedUrl() != null);
        assertTrue(linkingWeb.getLastLoadedUrl().contains("prompt=false"));
        // The headers the app gave the WebView are sent too, so the backend treats the request as
        // Ann's.
        page = fetch(linkingWeb.getLastLoadedUrl(), linkingWeb.getLastAdditionalHttpHeaders(), null);
        assertTrue(page, page.contains("QQ is linked"));
        // After the link the backend lists QQ among Ann's third parties.
        assertTrue(state().getAsJsonArray("third_parties").toString().contains("qq"));

        // Launched by QQ with its account: the gallery links QQ to the signed-in user.
        Intent qq = new Intent(Intent.ACTION_MAIN).putExtra("openid", "qq-open-1")
                .putExtra("accesstoken", "qq-token-1").putExtra("accesstokenexpiretime", "7776000");
        // With QQ's extras on ACTION_MAIN, MainActivity routes to the gallery instead of the home.
        Intent routed = launch(qq);
        assertEquals(AppGalleryActivity.class.getName(), routed.getComponent().getClassName());
        gallery = Robolectric.buildActivity(AppGalleryActivity.class, routed).setup().get();
        web = Shadow.extract(gallery.findViewById(R.id.feedback_webview));
        // The gallery loads the QQ integration address with a query string built from the extras.
        assertTrue(web.getLastLoadedUrl().startsWith(PrometheusConfig.appGalleryQQIntegration + "?"));
        page = fetch(web.getLastLoadedUrl(), web.getLastAdditionalHttpHeaders(), null);
        assertTrue(page, page.contains("QQ is linked"));
        assertTrue(state().getAsJsonArray("third_parties").toString().contains("qq"));
    }

    @Test
    public void oldSettingsSendPersonalInfoAndUnitChanges() throws Exception {
        // The older settings screen is built directly, without the story home.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Toggle rows react to taps on their inner layout, not on the row itself.
        settings.findViewById(R.id.shine_setting_my_info).findViewById(R.id.compound_relative_layout).performClick();
        ProfileSettingActvity info = follow(ProfileSettingActvity.class);
        info.findViewById(R.id.male_radio_btn).performClick();
        info.findViewById(R.id.edit_height_tv).performClick();
        idle();
        // Inches here: 6 ft 0 in.
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.integral_height_picker)).setValue(6 - 1);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.fractional_height_picker)).setValue(0);
        // The feet picker's values start 1 below the feet, so 5 picks 6 ft; 6 × 12 = 72 in is
        // stored.
        tapDialogOption(info.getString(R.string.alert_set));
        info.onBackPressed();
        Await.until("personal info saved", info::isFinishing);
        assertEquals(0, profile().get("gender").getAsInt());
        assertEquals(72, profile().get("height").getAsDouble(), 0.01);
        settings.onBackPressed();
        // Leaving this screen has nothing to save, so it is finishing at once.
        assertTrue(settings.isFinishing());

        // The screen keeps the profile it opened with, so units are changed on a fresh one.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ShineSettingToggleView unlink = settings.findViewById(R.id.shine_setting_unlink_shine);
        // With no device linked, the row offers to link, and tapping it starts device setup.
        assertEquals(settings.getString(R.string.link), ((TextView) unlink.findViewById(R.id.setting_toggle_title_tv)).getText().toString());
        unlink.findViewById(R.id.compound_relative_layout).performClick();
        assertEquals(DeviceSetupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.shine_setting_distance_unit_selector).findViewById(R.id.compound_relative_layout).performClick();
        idle();
        // Each unit choice is made through its own dialog, opened by the row tap and posted, hence
        // the idle.
        tapDialogOption(settings.getString(R.string.kilomiters));
        settings.findViewById(R.id.shine_setting_weight_unit_selector).findViewById(R.id.compound_relative_layout).performClick();
        idle();
        tapDialogOption(settings.getString(R.string.kg));
        settings.onBackPressed();
        Await.until("settings closed", settings::isFinishing);
        // The screen reports RESULT_OK when it closes after the unit changes.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        JsonObject displayed = profile().getAsJsonObject("displayedUnits");
        assertEquals(1, displayed.get("distanceUnit").getAsInt());
        assertEquals(1, displayed.get("weightUnit").getAsInt());
    }

    @Test
    public void profileSetupRefusesInvalidAndTakenHandles() throws Exception {
        openProfileTab();
        ((EditText) home.findViewById(R.id.edit_profile_name_et)).setText("Ann");
        EditText handle = home.findViewById(R.id.edit_profile_username_et);
        // "ann" is refused with a dialog, which OK dismisses before the next try.
        handle.setText("ann");
        home.findViewById(R.id.profile_create_bt).performClick();
        idle();
        tapDialogOption("OK");
        // Bob's handle is "bobby1"; "Bobby1" differs only in case and must still be refused as
        // taken.
        handle.setText("Bobby1");
        home.findViewById(R.id.profile_create_bt).performClick();
        Await.until("refusal shown", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ArrayList<View> found = new ArrayList<View>();
            // The dialog counts only if some view in its window shows the taken-handle message.
            d.getWindow().getDecorView().findViewsWithText(found, home.getString(R.string.alert_social_username_exist), View.FIND_VIEWS_WITH_TEXT);
            return d.isShowing() && !found.isEmpty();
        });
        assertTrue(profileFragment() instanceof ProfileSetupFragment);
        // A refused handle is never stored, and the setup form stays.
        assertFalse(profile().has("handle"));
    }

    @Test
    public void cameraPictureWithCancelledCropUploadsNothing() throws Exception {
        // With a handle already set, the tab opens on the first detail fragment instead of setup.
        backend.putProfile(EMAIL, "{\"handle\":\"annlee\"}");
        openProfileTab();
        assertTrue(profileFragment() instanceof FirstSetupProfileDetailFragment);
        home.findViewById(R.id.profile_floating_button).performClick();
        tapDialogOption(home.getString(R.string.take_photo));
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the EXTRA_OUTPUT file, so a null result intent is enough.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        // The crop works on the camera's output file.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropIntent.getData());
        homeController.pause();
        // A cancelled crop must leave the profile and the fragment unchanged.
        shadowOf(home).receiveResult(cropIntent, Activity.RESULT_CANCELED, null);
        homeController.resume();
        idle();
        assertTrue(profileFragment() instanceof FirstSetupProfileDetailFragment);
        assertFalse(profile().has("avatar"));
    }

    @Test
    public void galleryLinksOpenOutside() throws Exception {
        // The gallery is built directly, without the home, to test its link handling alone.
        AppGalleryActivity gallery = Robolectric.buildActivity(AppGalleryActivity.class).setup().get();
        WebView view = gallery.findViewById(R.id.feedback_webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Store links are handed to another activity with the same address.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=partner"));
        assertEquals("market://details?id=partner", shadowOf(gallery).getNextStartedActivity().getDataString());
        // Plain http pages under the backend's address load inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/appgallery/page2"));
        // A page's openInSafari link opens its address outside; coming back without an answer reloads the gallery.
        assertTrue(client.shouldOverrideUrlLoading(view, "prometheus-appgallery://openInSafari::>http://partner.example/a"));
        Intent outside = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The manifest routes the outside link back to a gallery, which finishes at once after
        // starting the address it carries.
        AppGalleryActivity redirect = galleryFor(outside);
        assertTrue(redirect.isFinishing());
        assertEquals("http://partner.example/a", shadowOf(redirect).getNextStartedActivity().getDataString());
        ((PostingWebView) Shadow.extract(view)).postedUrl = null;
        // A cancelled return makes the gallery post its form again, which the freshly nulled field
        // shows.
        shadowOf(gallery).receiveResult(outside, Activity.RESULT_CANCELED, null);
        assertEquals(PrometheusConfig.appGalleryUrl, ((PostingWebView) Shadow.extract(view)).postedUrl);
    }

    /** The screen the manifest gives a link the gallery sends out, started with it. */
    private static AppGalleryActivity galleryFor(Intent link) {
        // Resolving with flags 0 reads the manifest's filters; the assertion fails if the link
        // would go to another screen.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(AppGalleryActivity.class.getName(), target.activityInfo.name);
        // A copy of the intent is used so the built screen does not share the caller's intent
        // object.
        return Robolectric.buildActivity(AppGalleryActivity.class, new Intent(link)).setup().get();
    }

    @Test
    public void oldHelpFeedbackPageClosesWhenItsFirstRedirectComesBack() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The older help screen's feedback link opens FeedbackActivity.
        help.findViewById(R.id.help_send_feedback_tv).performClick();
        FeedbackActivity feedback = follow(FeedbackActivity.class);
        WebView view = feedback.findViewById(R.id.feedback_webview);
        // The screen first loads the android_feedback page.
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("android_feedback"));
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, "http://forms.example/feedback");
        // Any other address, here the thanks page, is loaded in the view.
        client.shouldOverrideUrlLoading(view, "http://forms.example/thanks");
        assertEquals("http://forms.example/thanks", shadowOf(view).getLastLoadedUrl());
        assertFalse(feedback.isFinishing());
        // The first overridden address coming back is what closes the screen.
        client.shouldOverrideUrlLoading(view, "http://forms.example/feedback");
        assertTrue(feedback.isFinishing());
    }
}
