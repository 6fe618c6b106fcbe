/*
 * Runs the app's services under Robolectric against a fresh in-process backend for each test,
 * checking the server's stored state and the local database side by side. setUp fixes the zone at
 * GMT, resets the app's singletons, seeds one account with a profile and settings, then signs in
 * through the API clients in the same order the sign-in screen uses. Tests feed sync results to
 * the importer through sync and syncYesterday, wait on the backend with serverDay and
 * awaitUploaded, and drive the edit and timezone presenters through small view implementations.
 * tearDown settles in-flight calls before stopping the backend.
 */
package com.obladex.prometheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obladex.algorithm.model.SleepRawData;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.loadingmodules.DataLoader;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.BaseSession;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.presenter.EditActivitySessionPresenter;
import com.obladex.prometheus.presenter.EditSleepSessionPresenter;
import com.obladex.prometheus.presenter.TimezonePresenter;
import com.obladex.prometheus.pushnotification.Installation;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.request.LoginRequestX;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.request.UserInfoRequestX;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.syncing.DailySessionImporter;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.db.SleepDayQueryManager;
import com.obladex.prometheus.story.event.SummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.event.WeeklySummaryDataInitialFinishedEvent;
import com.obladex.prometheus.story.model.ui.ActivityUIData;
import com.obladex.prometheus.story.model.ui.SleepUIData;
import com.obladex.prometheus.story.model.ui.StoryItem;
import com.obladex.prometheus.story.model.ui.TimezoneChangeUIData;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.story.service.SettingsService;
import com.obladex.prometheus.story.service.SummaryDataRequest;
import com.obladex.prometheus.story.service.SummaryService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.view.EditActivitySessionView;
import com.obladex.prometheus.view.TimezoneDetectedView;
import com.parse.PushService;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** The services below the screens: global load, uploads, summaries, session edits, timezones, push and analytics. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final String EMAIL = "ann@example.com";
    /**
     * Started anew and seeded in setUp, and stopped in tearDown only after the app's calls have
     * settled.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The phone's clock is set to GMT, whatever the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        // Each change of the default zone in this class is followed by this call, so the app's
        // current-day values match the zone just set.
        PrometheusUtils.resetTheCurrentDayValues();
        // An installed app is signed; MainActivity logs its signature hashes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        // The singletons outlive a test as they outlive a sign-out: start as a new process would.
        FactorManager.clear();
        DataLoader.sharedInstance().resetLoadingStatus();
        // The backend is seeded before signIn because signIn downloads the user info and profile
        // from it.
        backend = Backend.start();
        backend.addUser(EMAIL, "secret1");
        // The name Ann in this profile is what launchLoadsGlobalDataThenOpensHome expects after
        // the local database has been emptied.
        backend.putProfile(EMAIL, "{\"name\":\"Ann\",\"handle\":\"ann\",\"gender\":1,\"height\":65,\"weight\":1300,\"unit\":0}");
        // Sign-up stores the default settings: goal 1000 points, 8 h sleep.
        backend.call(EMAIL, "POST", "setting/set", "{\"activity_goal\":1000,\"sleep_goal\":28800,\"autosleep_state\":true,"
                + "\"timezone_offset\":0,\"timestamp\":" + (System.currentTimeMillis() / 1000 - 86400) + "}");
        // Each test starts signed in; some tests call signIn again, and that empties the local
        // database.
        signIn();
    }

    @After
    public void tearDown() {
        // A reply left undelivered would hold back every later request to its path.
        Screens.settle();
        // Runs after settle, so calls still pending get their replies from a live server rather
        // than failing.
        backend.stop();
    }

    /** As the sign-in screen does: login into a fresh database, then the user info and the profile. */
    private void signIn() {
        // A one-element array lets the anonymous listener set the flag. It flips only at the end
        // of the chain login → user info → profile.
        final boolean[] done = new boolean[1];
        // The last link: it stores the downloaded profile and ends the wait below.
        final RequestListener<ProfileRequestX> profileListener = new Listener<ProfileRequestX>() {
            @Override
            public void onResponse(ProfileRequestX response) {
                ProfileService.getInstance().saveOrUpdate(response.profile);
                done[0] = true;
            }
        };
        // Stores the user's id and email, then asks for that id's profile, handing off to
        // profileListener.
        final RequestListener<UserInfoRequestX> userInfoListener = new Listener<UserInfoRequestX>() {
            @Override
            public void onResponse(UserInfoRequestX response) {
                UserX.saveUserFromServer(response.userId, response.email);
                APIClientX.CommonAPI.loadProfile(response.userId, profileListener);
            }
        };
        // Starts the chain. The listeners are declared first because each step names the one after
        // it.
        APIClientX.RegistrationAPI.login(EMAIL, "secret1", new Listener<LoginRequestX>() {
            @Override
            public void onResponse(LoginRequestX response) {
                // Resetting here is what lets a second signIn in a test behave like a freshly
                // signed-in phone: local days, settings and sessions are dropped, so later loads
                // can only come from the server.
                DatabaseHelper.getHelper().resetDatabase();
                // Stored on the API singleton before the user-info request is queued, so that
                // request goes out with the new token.
                PrometheusApi.getInstance().setAuthToken(response.authToken);
                UserX.saveEmailAndAuthtoken(EMAIL, response.authToken);
                APIClientX.CommonAPI.downloadUserInfo(userInfoListener);
            }
        });
        // Blocks until the profile is saved; an error reply anywhere in the chain reaches
        // Listener.onErrorResponse instead.
        Await.until("signed in", () -> done[0]);
        // Records step 5, the same value Screens.signIn waits for as the signed-in state.
        ActivityFlowController.sharedController().startedActivity(5);
    }

    /**
     * Base for the sign-in listeners: any error reply fails the test, so subclasses only supply
     * onResponse.
     */
    private abstract static class Listener<T> implements RequestListener<T> {
        @Override
        public void onErrorResponse(VolleyError error) {
            throw new AssertionError(error);
        }
    }

    /** Starts the app as its launcher does and waits until it routes to the home. */
    private void launch() {
        // Only created, never resumed: the routing is checked as the intent MainActivity starts,
        // and the home screen itself is not opened.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(HomeStoryActivity.class.getName(), Screens.started(controller.get()).getComponent().getClassName());
        // Waits for the global loads the launch started, so their results are in the services
        // before the test asserts on them.
        Screens.settle();
        // This controller was built here, not through Screens.open, so settle does not destroy it
        // and it is destroyed explicitly.
        controller.destroy();
    }

    /** Records the events of the main bus that the services post when they finish. */
    public static class Finished {
        /**
         * Incremented by the main bus while this object is registered; tests wait until a counter
         * reaches exactly 1.
         */
        int summaries;
        int weekly;

        /**
         * Otto calls this for each event of this type posted on a bus the object is registered
         * with.
         */
        @Subscribe
        public void on(SummaryDataInitialFinishedEvent e) {
            summaries++;
        }

        @Subscribe
        public void on(WeeklySummaryDataInitialFinishedEvent e) {
            weekly++;
        }
    }

    /** What a sync hands to the importer: one record a minute from start, and the sleeps the SDK found. */
    private static void sync(long start, int minutes, int pointsPerMinute, SleepRawData... sleeps) {
        // Each record covers one minute in epoch seconds, from start+60i to start+60i+59. For
        // example, 30 minutes at 20 points give 600 points for the day.
        ArrayList<Activity> activities = new ArrayList<Activity>();
        for (int i = 0; i < minutes; i++) {
            Activity a = new Activity();
            a.setStartTime(start + 60 * i);
            a.setEndTime(start + 60 * i + 59);
            a.setPoint(pointsPerMinute);
            a.setRawPoint(pointsPerMinute);
            // The step count is twice the points, so every record holds a consistent pair.
            a.setBipedalCount(pointsPerMinute * 2);
            activities.add(a);
        }
        // The empty list and the fixed serial match what a sync passes. The serial is the same
        // string the launch test registers as the account's tracker.
        DailySessionImporter.importShineSessionsFromSyncResult(activities, new ArrayList<Long>(),
                new ArrayList<SleepRawData>(Arrays.asList(sleeps)), start, "SH0AZ00001");
    }

    /** Yesterday: 30 active minutes from 10:00 worth 600 points, and a night from 01:00 to 07:00. */
    private static void syncYesterday() {
        SleepRawData sleep = new SleepRawData();
        sleep.mStartTime = yesterdayAt(1);
        sleep.mEndTime = yesterdayAt(7);
        // With 330 minutes asleep, the server's sleep_duration becomes 330 × 60 = 19800 seconds,
        // as syncedDaysAreUploaded asserts.
        sleep.mSleepDuration = 330;
        sleep.mDeepSleepDuration = 120;
        sleep.mSleepStateChanges = new int[] {0, 1, 60, 2, 180, 1};
        // 30 minutes at 20 points from 10:00 give 600 points, which stays under the 1000-point
        // goal from setUp.
        sync(yesterdayAt(10), 30, 20, sleep);
    }

    /**
     * Uses the default zone, so the hour is local to whatever zone the test has set. The leftover
     * milliseconds of the current time are dropped by the division to seconds.
     */
    private static long yesterdayAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Formats the date as the app keys its days; it is used both for server lookups and for local
     * queries.
     */
    private static String yesterday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        return DateUtil.dateFormat(c);
    }

    /**
     * Parses a fresh snapshot of the account on each call, so repeated calls inside Await.until
     * see new uploads.
     */
    private JsonObject state() {
        return new JsonParser().parse(backend.userState(EMAIL)).getAsJsonObject();
    }

    /**
     * Returns null when the day is absent, because Gson's getAsJsonObject gives null for a missing
     * member. Await conditions rely on that null.
     */
    private JsonObject serverDay(String kind, String date) {
        return state().getAsJsonObject(kind).getAsJsonObject(date);
    }

    /**
     * Done only when the server has yesterday's graph day and both local request queues are empty.
     * Settling afterwards lets trailing calls finish before the test asserts.
     */
    private void awaitUploaded() {
        Await.until("days uploaded", () -> serverDay("graph_days", yesterday()) != null && nothingPending());
        Screens.settle();
    }

    /**
     * These queues keep uploads the server has not accepted; failedUploadIsSentAgainAtNextLaunch
     * shows they stay filled while the backend is down.
     */
    private static boolean nothingPending() {
        return ActivityDayQueryManager.getInstance().findAllActivitySessionRequests().isEmpty()
                && SleepDayQueryManager.getInstance().findAllSleepSessionRequests().isEmpty();
    }

    /** The session of a card on the home, as the card's edit button hands it to the edit screen. */
    @SuppressWarnings("unchecked")
    private static <T extends BaseSession> T homeSession(String date, int itemType) throws Exception {
        // Throws a NullPointerException if the home holds no story items for the date. Type 0
        // reads the activity session and any other type reads the sleep session, matching the
        // casts below.
        for (StoryItem item : HomeDataLoader.getDefault().getStoryDataHashMap().get(date)) {
            if (item.getItemType() == itemType) {
                Object session = itemType == 0 ? ((ActivityUIData) item.getData()).getActivitySession()
                        : ((SleepUIData) item.getData()).getSleepSession();
                // The serialization round trip returns a copy, as an edit screen receives one.
                // Edits to it leave the card's own object untouched.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new ObjectOutputStream(bytes).writeObject(session);
                return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            }
        }
        throw new AssertionError("no card of type " + itemType + " on " + date);
    }

    /** The edit screen as its presenter sees it; the pickers start from the session's type and intensity. */
    private static class EditScreen implements EditActivitySessionView {
        /**
         * picker holds the callback from the latest showTimePicker call, so a test can answer the
         * picker. The two flags record how a save or delete ended.
         */
        TimePickerCallback picker;
        boolean succeeded;
        boolean networkError;
        int activityType;
        int intensity;

        EditScreen(int activityType, int intensity) {
            this.activityType = activityType;
            this.intensity = intensity;
        }

        /**
         * These view calls are accepted and ignored; only the outcome and the picker callback
         * matter to the tests.
         */
        @Override public void displayStartTime(String startTime) { }
        @Override public void displayEndTime(String endTime) { }
        @Override public void alertDurationInvalid() { }
        @Override public void setSaveEnabled(boolean b) { }
        @Override public void alertNothingChanged() { }
        @Override public void alertNetworkError() { networkError = true; }
        @Override public void showProgress(int progressRes) { }
        @Override public void success() { succeeded = true; }
        @Override public void hideProgress() { }
        @Override public void showTimePicker(long initTime, long startTime, long endTime, TimePickerCallback cb) { picker = cb; }
        @Override public void displayIntensity(int intensity) { }
        @Override public void displaySessionTypes(int checkedRadioButtonId) { }
        /**
         * The presenter reads type and intensity from the view, so changing activityType before
         * notifySessionChanged is how a test picks a new type.
         */
        @Override public int getActivityType() { return activityType; }
        @Override public int getIntensity() { return intensity; }
    }

    /** Edits a session on its edit screen: ten minutes shorter, and tagged as cycling. */
    private static EditScreen editActivity(ActivitySession session) {
        EditScreen screen = new EditScreen(session.getActivityType(), session.getIntensityLevel());
        EditActivitySessionPresenter presenter = new EditActivitySessionPresenter(0, 0, session, screen);
        presenter.initialize();
        presenter.start();
        try {
            // The presenter answers by calling showTimePicker; that is what sets screen.picker,
            // which is used on the next line.
            presenter.requestChangeEndTime();
            // Ten minutes earlier: the 1800 s session from 10:00 to 10:30 becomes 1200 s, the
            // duration the server is then expected to store.
            screen.picker.onTimePick(session.getEditingEndTime() - 600);
            screen.activityType = 2;
            presenter.notifySessionChanged();
            presenter.requestSaveSession();
            // Waits for either outcome, so both the offline case and the online case end the wait.
            Await.until("saved", () -> screen.succeeded || screen.networkError);
        } finally {
            // Stopped in finally, so a failed wait still detaches the presenter before the next
            // edit or test.
            presenter.stop();
        }
        return screen;
    }

    private void assertEditedOnServerAndLocally() {
        JsonObject day = serverDay("activity_days", yesterday());
        // Checks only the first session of the day; syncYesterday creates a single active block,
        // so it is the edited one.
        JsonObject saved = day.getAsJsonArray("sessions").get(0).getAsJsonObject();
        assertEquals(2, saved.get("activity_type").getAsInt());
        assertEquals(1200, saved.get("duration").getAsInt());
        ActivityDay local = ActivityDayQueryManager.getInstance().findActivityDayByDay(yesterday());
        // The local day and the local daily summary must both take their points from the server's
        // recomputed day, not from the edit alone.
        assertEquals(day.get("points").getAsInt(), local.getPoints());
        assertEquals(2, local.getSessions().iterator().next().getActivityType());
        assertEquals(day.get("points").getAsInt(), QueryManagerX.getInstance().findDailySummaryByDate(yesterday(), false).getPoints());
    }

    // ---------------------------------------------------------------------------------------

    @Test
    public void launchLoadsGlobalDataThenOpensHome() throws Exception {
        // What the account holds on the server: a day this phone uploaded, a tracker, newer factors.
        syncYesterday();
        // Yesterday is uploaded first, so the server holds a day that this phone's database will
        // later lose.
        awaitUploaded();
        backend.call(EMAIL, "POST", "pedometers/create",
                "{\"pedometer\":{\"serialNumberString\":\"SH0AZ00001\",\"deviceModel\":\"SH0AZ\",\"deviceType\":1,\"isCurrent\":true}}");
        backend.setFactor("calorie", "alpha", 0.2);
        // Signing in again empties the local database. Everything asserted after the launch must
        // therefore have been downloaded by it.
        signIn();

        launch();
        assertEquals("Ann", ProfileService.getInstance().getCurrentProfile().getName());
        assertEquals("SH0AZ00001", PedometerService.getInstance().getCurrentPedometer().getSerialNumberString());
        assertEquals(1000, SettingsService.getInstance().getLastSettings().getActivityGoal());
        assertEquals(0.2f, FactorManager.readCalorieFactorsFromPreferences().getAlpha(), 1e-6);
        // With local days gone, this progress value for yesterday can only have come from the
        // launch's download.
        assertEquals(240, HomeDataLoader.getDefault().getProgressDataHashMap().get(yesterday()).getActivityPoints());
        // Push: the device is registered for the user's channel, and the channel is subscribed.
        StringBuilder md5 = new StringBuilder("M-");
        // The channel is "M-" followed by the lowercase hex MD5 of the user id's UTF-8 bytes.
        // Masking with 0xff keeps each byte unsigned, so %02x writes exactly two digits per byte,
        // 32 in all.
        for (byte b : MessageDigest.getInstance("MD5").digest(backend.userId(EMAIL).getBytes("UTF-8"))) {
            md5.append(String.format("%02x", b & 0xff));
        }
        String channel = md5.toString();
        // The backend maps this installation's id to the channel it was registered with.
        assertEquals(channel, state().getAsJsonObject("push_devices")
                .get(Installation.id(RuntimeEnvironment.getApplication())).getAsString());
        // Read by reflection from PushService's static subscriptions map, which has no public
        // getter in the shown code.
        assertTrue(((Map<?, ?>) ReflectionHelpers.getStaticField(PushService.class, "subscriptions")).containsKey(channel));
    }

    @Test
    public void syncedDaysAreUploaded() {
        // Launching first means the uploads below happen with the global data already loaded, as
        // on a running phone.
        launch();
        syncYesterday();
        awaitUploaded();
        assertEquals(600, serverDay("activity_days", yesterday()).get("points").getAsInt());
        assertEquals(19800, serverDay("sleep_days", yesterday()).get("sleep_duration").getAsInt());
        assertEquals(600, ActivityDayQueryManager.getInstance().findActivityDayByDay(yesterday()).getPoints());

        // A later sync adds to the day; passing the goal of 1000 points puts a card on the home.
        sync(yesterdayAt(15), 30, 20);
        // A second 30 × 20 block at 15:00 adds 600 points, giving 1200 on the server, above the
        // 1000-point goal.
        Await.until("second sync uploaded", () -> serverDay("activity_days", yesterday()).get("points").getAsInt() == 1200
                && nothingPending());
        assertEquals(1200, ActivityDayQueryManager.getInstance().findActivityDayByDay(yesterday()).getPoints());
        // The goal card is built from the local days, so the home is rebuilt from them before it
        // is searched.
        HomeDataLoader.getDefault().refreshFromLocal();
        boolean goalCard = false;
        for (StoryItem item : HomeDataLoader.getDefault().getStoryDataHashMap().get(yesterday())) {
            goalCard |= item.getItemType() == StoryItem.STORY_ITEM_TYPE_NOTABLE_EVENT;
        }
        assertTrue(goalCard);
    }

    @Test
    public void failedUploadIsSentAgainAtNextLaunch() {
        // The server refuses calls from this point, so the sync's uploads fail.
        backend.setAvailable(false);
        syncYesterday();
        // Lets the failed upload attempts finish before the launch, so the pending state is
        // stable.
        Screens.settle();
        // A launch while the server is down still opens the home, and the days stay pending.
        launch();
        backend.setAvailable(true);
        // The failed uploads are still queued locally, and the server never got the day.
        assertFalse(nothingPending());
        assertFalse(state().getAsJsonObject("activity_days").has(yesterday()));

        // The second launch, with the server back, is what resends the queued days.
        launch();
        awaitUploaded();
        assertEquals(600, serverDay("activity_days", yesterday()).get("points").getAsInt());
    }

    @Test
    public void weekAndMonthSummariesAreBuiltFromTheServersDays() {
        // A day four months back, outside the months loaded first, then yesterday.
        long old = yesterdayAt(10) - 120L * 86400;
        // 10 minutes at 30 points give this old day 600 points, the value its week card is
        // expected to show.
        sync(old, 10, 30);
        Screens.settle();
        syncYesterday();
        awaitUploaded();
        // Seen from a phone just signed in, which holds no settings yet.
        signIn();
        Finished finished = new Finished();
        // Registered before loading starts, so the finish events cannot be posted before the
        // counter listens.
        PrometheusBus.main.register(finished);
        try {
            SummaryService summaries = SummaryService.getInstance();
            summaries.loadFromToday();
            Await.until("summaries built", () -> finished.summaries == 1);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -1);
            String week = DateUtil.getSpecificWeekStartAndEndDay(day)[0];
            assertEquals("1200", summaries.getWeeklyNumberCardDataHashMap().get(week)[0][2]);
            assertEquals("1200", summaries.getMonthlyNumberCardDataHashMap().get(DateUtil.getSpecificMonthStartAndEndDay(day)[0])[0][2]);
            // The graph is indexed by days from the week's first day, so the index points at
            // yesterday's value.
            assertEquals(240f, summaries.getWeeklySummaryGraphDatasHashMap().get(week).getGraphValues().get(0)[
                    DateUtil.intervalDays(DateUtil.toDate(week), day.getTime())], 0);

            // The pager asks for the old week when it is scrolled to.
            day.setTimeInMillis(old * 1000);
            String oldWeek = DateUtil.getSpecificWeekStartAndEndDay(day)[0];
            assertFalse(summaries.getWeeklyNumberCardDataHashMap().containsKey(oldWeek));
            // Type 1 asks for a week, as the pager does when scrolled to one.
            summaries.addNewRequest(new SummaryDataRequest(oldWeek, 1));
            // Runs main-looper work scheduled up to 200 ms ahead, which is where the request gets
            // processed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Await.until("old week built", () -> finished.weekly == 1);
            assertEquals("600", summaries.getWeeklyNumberCardDataHashMap().get(oldWeek)[0][2]);
        } finally {
            // Unregistered in finally, so the static bus holds no reference to this test's
            // listener afterwards.
            PrometheusBus.main.unregister(finished);
        }
    }

    @Test
    public void editedActivitySessionIsSavedOnServerAndLocally() throws Exception {
        syncYesterday();
        awaitUploaded();
        // After a sync the home shows the local days, whose sessions have no server id yet.
        HomeDataLoader.getDefault().refreshFromLocal();
        assertTrue(editActivity(homeSession(yesterday(), 0)).succeeded);
        assertEditedOnServerAndLocally();
    }

    @Test
    public void editsOfSessionsNotYetUploadedReachServerOnceOnline() throws Exception {
        // The server is down for the sync and for the first edit attempt.
        backend.setAvailable(false);
        syncYesterday();
        Screens.settle();
        HomeDataLoader.getDefault().refreshFromLocal();
        ActivitySession activity = homeSession(yesterday(), 0);
        // The first save fails with a network error; the same copy is then saved again once the
        // server is back.
        assertTrue(editActivity(activity).networkError);
        backend.setAvailable(true);
        assertTrue(editActivity(activity).succeeded);
        assertEditedOnServerAndLocally();

        // The night, half an hour shorter at its start.
        SleepSession sleep = homeSession(yesterday(), 1);
        EditScreen screen = new EditScreen(0, 0);
        EditSleepSessionPresenter presenter = new EditSleepSessionPresenter(0, 0, sleep, screen);
        presenter.initialize();
        presenter.start();
        try {
            presenter.requestChangeStartTime();
            // The start is moved 1800 s later, to 01:30, which the server must store as
            // edited_start_time.
            screen.picker.onTimePick(sleep.getEditingStartTime() + 1800);
            presenter.requestSaveSession();
            Await.until("saved", () -> screen.succeeded || screen.networkError);
        } finally {
            presenter.stop();
        }
        assertTrue(screen.succeeded);
        JsonObject day = serverDay("sleep_days", yesterday());
        assertEquals(yesterdayAt(1) + 1800, day.getAsJsonArray("sessions").get(0).getAsJsonObject().get("edited_start_time").getAsLong());
        assertEquals(day.get("sleep_duration").getAsInt(), SleepDayQueryManager.getInstance().findSleepDayByDate(yesterday()).getSleepDuration());
        // By now both the edits and the originally failed sync uploads have gone through.
        assertTrue(nothingPending());
    }

    @Test
    public void deletedSleepSessionIsGoneOnServerAndLocally() throws Exception {
        syncYesterday();
        awaitUploaded();
        // Launching after the upload builds the home from loaded data, and the card's sleep
        // session comes from there.
        launch();
        SleepSession session = homeSession(yesterday(), 1);
        EditScreen screen = new EditScreen(0, 0);
        EditSleepSessionPresenter presenter = new EditSleepSessionPresenter(0, 0, session, screen);
        presenter.initialize();
        presenter.start();
        try {
            presenter.requestDeleteSession();
            Await.until("deleted", () -> screen.succeeded || screen.networkError);
        } finally {
            presenter.stop();
        }
        assertTrue(screen.succeeded);
        // The day stays on the server and in the local summaries, but its sleep is zero after the
        // only session is deleted.
        assertEquals(0, serverDay("sleep_days", yesterday()).get("sleep_duration").getAsInt());
        assertEquals(0, SleepDayQueryManager.getInstance().findSleepDayByDate(yesterday()).getSleepDuration());
        assertEquals(0, QueryManagerX.getInstance().findDailySummaryByDate(yesterday(), false).getSleepDuration());
    }

    @Test
    public void timezoneChangeBecomesCardAndGroupsLaterMinutesInTheNewZone() throws Exception {
        launch();
        // The phone is taken to GMT+8; the home comes back to the front.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        PrometheusUtils.resetTheCurrentDayValues();
        final StoryItem[] card = new StoryItem[1];
        TimezonePresenter presenter = new TimezonePresenter(new TimezoneDetectedView() {
            @Override
            public void addTimezoneChangeCard(StoryItem story) {
                card[0] = story;
            }
        });
        // Started before detection and stopped in finally, as with the edit presenters.
        presenter.start();
        try {
            presenter.detectTimezone();
            Await.until("timezone card", () -> card[0] != null);
        } finally {
            presenter.stop();
        }
        assertEquals(StoryItem.STORY_ITEM_TYPE_TIMEZONE, card[0].getItemType());
        assertEquals("GMT+0 --> GMT+8", ((TimezoneChangeUIData) card[0].getData()).getTitle());
        // Lets the timezone-change and settings uploads reach the backend before its state is
        // read.
        Screens.settle();
        JsonObject account = state();
        assertEquals(28800, account.getAsJsonArray("timezone_changes").get(0).getAsJsonObject().get("after_timezone_offset").getAsInt());
        JsonArray settings = account.getAsJsonArray("settings");
        // Only the newest settings entry must carry the new offset; earlier entries keep the old
        // one.
        assertEquals(28800, settings.get(settings.size() - 1).getAsJsonObject().get("timezone_offset").getAsInt());
        assertEquals(28800, SettingsService.getInstance().getLastSettings().getTimezoneOffset());
        boolean shown = false;
        // The card must also be on today's home list, with today's key taken in the new zone.
        for (StoryItem item : HomeDataLoader.getDefault().getStoryDataHashMap().get(DateUtil.getCurrentDayString())) {
            shown |= item.getItemType() == StoryItem.STORY_ITEM_TYPE_TIMEZONE;
        }
        assertTrue(shown);

        // Minutes recorded after the change make days of the new zone.
        long later = System.currentTimeMillis() / 1000 + 120;
        sync(later, 5, 10);
        // The calendar uses the new default zone, so the key is the date in GMT+8, not in GMT.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(later * 1000);
        ActivityDay day = ActivityDayQueryManager.getInstance().findActivityDayByDay(DateUtil.dateFormat(c));
        assertEquals(28800, day.getTimezoneOffset());
        assertEquals(50, day.getPoints());
    }

    @Test
    public void goalOfASummerDayStoresTheSummerOffset() {
        // The phone is in New York, on summer time in July.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        PrometheusUtils.resetTheCurrentDayValues();
        // Noon on 1 July 2015, read in the New York zone, falls in summer time, when New York is
        // four hours behind GMT: −4 × 3600 = −14400.
        Goal goal = QueryManager.getInstance().findOrCreateGoal(new GregorianCalendar(2015, Calendar.JULY, 1, 12, 0).getTime());
        assertEquals(-14400, QueryManager.getInstance().findGoalByTime(goal.getStartTime()).getTimeZoneOffsetInSeconds());
    }

    @Test
    public void analyticsRecordTheUserAndEvents() {
        // The application starts the analytics with the signed-in user.
        UserEventManager.sharedInstance().startUserEventAnalyzing(RuntimeEnvironment.getApplication());
        UserEventManager.sharedInstance().logSyncSuccessEvent(10, 42);
        List<String> recorded = FlurryAgent.getRecorded();
        assertTrue(recorded.contains("init " + PrometheusConfig.flurryKey));
        assertTrue(recorded.contains("event StartApp"));
        assertTrue(recorded.contains("user " + EMAIL));
        // Concatenating a byte writes its number, so the expected entry is "gender 102".
        assertTrue(recorded.contains("gender " + (byte) 'f'));
        String last = recorded.get(recorded.size() - 1);
        // The sync event must be the last one recorded; the entry itself is the failure message,
        // so a mismatch shows what was logged.
        assertTrue(last, last.startsWith("event LinkShine {") && last.contains("duration=42") && last.contains("result="));
    }
}
