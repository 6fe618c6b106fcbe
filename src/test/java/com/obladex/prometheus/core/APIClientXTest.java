/*
 * Makes each backend call through APIClientX, APIClient or the app's services, against a Backend
 * started fresh for each test. Every call goes through send, which hands a Reply listener to the
 * call and blocks in Await until a response or an error has arrived. Tests then assert on the
 * parsed reply or on the ShineRequestError. The auth token lives on the shared PrometheusApi
 * instance: signIn sets it, later calls carry it, and setUp clears it. activityDay and sleepDay
 * build upload bodies in UTC epoch seconds. The last group checks the reply codes the app reacts
 * to: 1001, 1103, 210, 1101 and 1104.
 */
package com.obladex.prometheus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.obladex.prometheus.Await;
import com.obladex.prometheus.Screens;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.LeaderboardItem;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.pushnotification.PushNotificationService;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.registration.SigninSignupActivity;
import com.obladex.prometheus.registration.UserInfoActivity;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.request.LoginRequestX;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.request.SignupRequestX;
import com.obladex.prometheus.request.SocialFriendshipRequest;
import com.obladex.prometheus.request.UserInfoRequestX;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.request.DownloadLeaderboardInfoRequest;
import com.obladex.prometheus.social.request.DownloadWorldFeedRequest;
import com.obladex.prometheus.social.request.SocialFriendFromMeRequest;
import com.obladex.prometheus.social.request.SocialFriendToMeRequest;
import com.obladex.prometheus.social.request.SocialFriendsRequest;
import com.obladex.prometheus.story.model.ActivitySessionRequest;
import com.obladex.prometheus.story.model.FailedPostRequest;
import com.obladex.prometheus.story.model.SleepSessionRequest;
import com.obladex.prometheus.story.request.ActivityDayRequest;
import com.obladex.prometheus.story.request.AllResourcesRequest;
import com.obladex.prometheus.story.request.SleepDayRequest;
import com.obladex.prometheus.story.request.SummaryRequest;
import com.obladex.prometheus.story.service.SettingsService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;

import backend.Backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backend calls as the app makes them through APIClientX, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class APIClientXTest {

    /**
     * Started before each test and stopped after it, so no accounts or data carry over between
     * tests.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // PrometheusApi is shared across tests. Without this, a token set by an earlier sign-in
        // would go out on this test's first calls.
        PrometheusApi.getInstance().setAuthToken(null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Keeps what reaches the listener. */
    private static final class Reply<T> implements RequestListener<T> {
        /**
         * At most one of response and error is filled. done is set by either callback and is the
         * flag send waits on.
         */
        T response;
        ShineRequestError error;
        boolean done;

        @Override
        public void onResponse(T response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // These calls report failures as ShineRequestError. Any other VolleyError would fail
            // this cast inside the callback.
            this.error = (ShineRequestError) error;
            done = true;
        }
    }

    /**
     * The lambda starts the request with the given listener. Await.until then waits for
     * reply.done, so on return the request has completed one way or the other.
     */
    private static <T> Reply<T> send(Consumer<RequestListener<T>> call) {
        Reply<T> reply = new Reply<T>();
        call.accept(reply);
        Await.until("reply", () -> reply.done);
        return reply;
    }

    /** Signs in as SignInFragment does: the token of the reply goes on every later call. */
    private String signIn(String email, String password) {
        Reply<LoginRequestX> r = send(l -> APIClientX.RegistrationAPI.login(email, password, l));
        // 1000 is the success result; every upload and call below asserts it in the same way.
        assertEquals(1000, r.response.returnRespResult());
        PrometheusApi.getInstance().setAuthToken(r.response.authToken);
        // Returns the backend's id for this account, which tests compare with the ids the server
        // sends back.
        return backend.userId(email);
    }

    /** One activity session of a day, as HomeDataUploader sends it. */
    private static ActivitySessionRequest activityDay(String date, int hour, int points, int steps) {
        ActivitySession session = new ActivitySession();
        // Epoch seconds: the date's day number times 86400 gives midnight UTC. For an hour of 8
        // that adds 28800, so the session starts at 08:00 UTC.
        session.setStartTime(LocalDate.parse(date).toEpochDay() * 86400L + hour * 3600L);
        // Every session lasts 1800 seconds (half an hour).
        session.setDuration(1800);
        session.setPoints(points);
        session.setSteps(steps);
        // 2000 steps count as one distance unit, so 2500 steps give 1.25.
        session.setDistance(steps / 2000.0);
        session.setDeviceSerial("SH0AZ00001");
        ActivitySessionRequest request = new ActivitySessionRequest();
        request.date = date;
        request.deviceSerial = "SH0AZ00001";
        request.sessions = new ArrayList<ActivitySession>(Collections.singletonList(session));
        return request;
    }

    /** One night of a day: asleep from 23:00 the day before for the given seconds, a third deep. */
    private static SleepSessionRequest sleepDay(String date, int seconds) {
        // Midnight UTC of the date minus 3600 is 23:00 the day before. The epoch seconds are cast
        // to fit the int setters.
        int start = (int) (LocalDate.parse(date).toEpochDay() * 86400L - 3600);
        SleepSession session = new SleepSession();
        session.setRealStartTime(start);
        // The end adds the 600 awake seconds to the sleep. For 25200 seconds, the end is 25800
        // seconds after 23:00, which is 06:10.
        session.setRealEndTime(start + seconds + 600);
        session.setTimestamp(start);
        session.setSleepSecs(seconds);
        // Integer division: 25200 gives 8400 deep and 16800 light. Because light is seconds minus
        // deep, the two always add up to seconds, even when seconds is not divisible by 3.
        session.setDeepSleepSecs(seconds / 3);
        session.setSleepDuration(seconds);
        session.setLightSleepDuration(seconds - seconds / 3);
        session.setAwakeDuration(600);
        session.setDeviceSerial("SH0AZ00001");
        SleepSessionRequest request = new SleepSessionRequest();
        request.date = date;
        request.deviceSerial = "SH0AZ00001";
        request.sessions = new ArrayList<SleepSession>(Collections.singletonList(session));
        return request;
    }

    private static void upload(ActivitySessionRequest request) {
        Reply<ActivityDayRequest> r = send(l -> APIClientX.StoryAPI.batchInsertActivityDay(request, l));
        assertEquals(1000, r.response.returnRespResult());
    }

    private static void upload(SleepSessionRequest request) {
        Reply<SleepDayRequest> r = send(l -> APIClientX.StoryAPI.batchInsertSleepDay(request, l));
        assertEquals(1000, r.response.returnRespResult());
    }

    /**
     * Builds "uid:status" pairs joined by spaces, with the trailing space trimmed. An empty list
     * gives an empty string.
     */
    private static String uids(List<Friend> friends) {
        StringBuilder out = new StringBuilder();
        for (Friend f : friends) {
            out.append(f.getUid()).append(':').append(f.getStatus()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void signUpMakesTheAccountAndATakenEmailIsRefused() {
        Reply<SignupRequestX> r = send(l -> APIClientX.RegistrationAPI.signup("ann@example.com", "secret1", l));
        assertEquals(1000, r.response.metaMessage.getCode());
        assertEquals("signup", r.response.userType);
        assertNotNull(r.response.authToken);
        assertNotNull(backend.userId("ann@example.com"));

        Reply<SignupRequestX> again = send(l -> APIClientX.RegistrationAPI.signup("ann@example.com", "other", l));
        // A taken email still arrives through onResponse, not onErrorResponse: the refusal is
        // carried in the meta code and its message.
        assertNotEquals(1000, again.response.metaMessage.getCode());
        assertEquals("Someone else has already used this email address.", again.response.metaMessage.getMessage());
    }

    @Test
    public void signInWithTheRightPasswordOnlyAndABadTokenIsRefused() {
        backend.addUser("bob@example.com", "right");
        Reply<LoginRequestX> wrong = send(l -> APIClientX.RegistrationAPI.login("bob@example.com", "wrong", l));
        // A wrong password is also a normal reply: its result code is not 1000 and it carries no
        // token.
        assertNotEquals(1000, wrong.response.returnRespResult());
        assertNull(wrong.response.authToken);

        String id = signIn("bob@example.com", "right");
        Reply<UserInfoRequestX> info = send(l -> APIClientX.CommonAPI.downloadUserInfo(l));
        assertEquals(id, info.response.userId);
        assertEquals("bob@example.com", info.response.email);

        // An unknown token does come back as an error: HTTP 401 with code 1103 in the body, and
        // response stays null.
        PrometheusApi.getInstance().setAuthToken("not-a-token");
        Reply<UserInfoRequestX> refused = send(l -> APIClientX.CommonAPI.downloadUserInfo(l));
        assertNull(refused.response);
        assertEquals(401, refused.error.customNetworkResponse.statusCode);
        assertEquals(1103, refused.error.errorMessage.getCode());
    }

    @Test
    public void profileIsCreatedThenUpdated() {
        backend.addUser("cleo@example.com", "pw");
        String id = signIn("cleo@example.com", "pw");
        Profile profile = new Profile();
        profile.setDefaultInfo();
        profile.setName("Cleo");
        profile.setGender(1);
        Reply<ProfileRequestX> created = send(l -> ProfileService.getInstance().createProfile(profile, l));
        assertEquals(1000, created.response.returnRespResult());
        // The reply keeps the exact Profile object that was posted, separate from the profile
        // parsed from the server's answer.
        assertSame(profile, created.response.postProfile);
        assertNotNull(created.response.profile.getServerId());

        // The update is sent with the server id and updatedAt that the create returned.
        profile.setServerId(created.response.profile.getServerId());
        profile.setUpdatedAt(created.response.profile.getUpdatedAt());
        profile.setName("Cleo Park");
        profile.setWeight(151);
        Reply<ProfileRequestX> updated = send(l -> ProfileService.getInstance().updateProfile(profile, l));
        assertEquals(1000, updated.response.returnRespResult());

        Reply<ProfileRequestX> shown = send(l -> APIClientX.CommonAPI.loadProfile(id, l));
        assertEquals(created.response.profile.getServerId(), shown.response.profile.getServerId());
        assertEquals("Cleo Park", shown.response.profile.getName());
        // Weight is a floating value, hence the 0.001 tolerance.
        assertEquals(151, shown.response.profile.getWeight(), 0.001);
        assertEquals(1, shown.response.profile.getGender());
    }

    @Test
    public void settingsAreSetThenReadBack() {
        backend.addUser("dan@example.com", "pw");
        signIn("dan@example.com", "pw");
        // The change window starts 60 seconds before now and ends one second after the put. This
        // keeps the change inside the window even if the clock ticks over between calls.
        int since = DateUtil.getCurrentTimeInSeconds() - 60;
        Map<String, Object> values = Settings.defaultSettingsMap();
        values.put("activity_goal", 1200);
        values.put("sleep_goal", 27000);
        Reply<SettingsRequest> set = send(l -> SettingsService.getInstance().putChangedValueToServer(l, values));
        assertEquals(1000, set.response.returnRespResult());
        assertEquals(1200, set.response.settings.getActivityGoal());

        Reply<SettingsRequest> changes = send(l -> APIClientX.CommonAPI.getSettingsChanges(since, DateUtil.getCurrentTimeInSeconds() + 1, l));
        // Both goals were sent in a single put, so the window holds exactly one change record, and
        // it carries both values.
        assertEquals(1, changes.response.settingsChanges.size());
        assertEquals(27000, changes.response.settingsChanges.get(0).getSleepGoal());
        // The reply echoes the start of the window that was queried.
        assertEquals(since, changes.response.startQueryTime);

        Reply<SettingsRequest> now = send(l -> APIClientX.CommonAPI.getSettings(l));
        assertEquals(1200, now.response.settings.getActivityGoal());
        // Only the goals were changed, so auto-sleep keeps its value from defaultSettingsMap.
        assertTrue(now.response.settings.isAutoSleepState());
    }

    @Test
    public void pedometerIsCreatedListedAndUpdated() {
        backend.addUser("eve@example.com", "pw");
        signIn("eve@example.com", "pw");
        Pedometer pedometer = new Pedometer();
        pedometer.setSerialNumberString("SH0AZ00001");
        pedometer.setDeviceModel("SH");
        pedometer.setFirmwareRevisionString("SH0.1.2r");
        pedometer.setCurrent(true);
        Reply<PedometerRequest> created = send(l -> PedometerService.getInstance().createPedometerToServer(pedometer, l));
        assertEquals(1000, created.response.returnRespResult());
        String serverId = created.response.pedometer.getServerId();
        assertNotNull(serverId);

        // serverId picks the pedometer to change, and the other keys are the fields to update.
        // LinkedHashMap keeps the keys in the order they were put.
        Map<String, Object> changed = new LinkedHashMap<String, Object>();
        changed.put("serverId", serverId);
        changed.put("deviceAlias", "Left wrist");
        Reply<PedometerRequest> updated = send(l -> PedometerService.getInstance().putChangedValueToServer(l, changed));
        assertEquals(1000, updated.response.returnRespResult());

        Reply<DevicesRequest> list = send(l -> APIClientX.CommonAPI.listAllDevices(l));
        assertEquals(1, list.response.devices.size());
        Pedometer listed = list.response.devices.get(0);
        assertEquals(serverId, listed.getServerId());
        assertEquals("SH0AZ00001", listed.getSerialNumberString());
        assertEquals("Left wrist", listed.getDeviceAlias());
        // The firmware revision set at creation survives an update that changed only the alias.
        assertEquals("SH0.1.2r", listed.getFirmwareRevisionString());
    }

    @Test
    public void activityAndSleepDaysAreInsertedThenRead() {
        backend.addUser("fay@example.com", "pw");
        signIn("fay@example.com", "pw");
        // Two sessions on the same day add up to 300+200 = 500 points and 2500+1500 = 4000 steps,
        // as asserted below.
        upload(activityDay("2024-03-05", 8, 300, 2500));
        upload(activityDay("2024-03-05", 18, 200, 1500));
        upload(sleepDay("2024-03-05", 25200));

        // The range covers two days, but only the later day holds data. That gives one activity
        // day, and customData echoes the range's end day.
        Reply<AllResourcesRequest> all = send(l -> APIClientX.StoryAPI.batchGetAllResource("2024-03-04", "2024-03-05", l));
        assertEquals("2024-03-05", all.response.customData);
        assertEquals(1, all.response.activityDays.size());
        assertEquals("2024-03-05", all.response.activityDays.get(0).getDate());
        assertEquals(500, all.response.activityDays.get(0).getPoints());
        assertEquals(4000, all.response.activityDays.get(0).getSteps());
        assertEquals(2, all.response.activityDays.get(0).getSessions().size());
        assertNotNull(all.response.activityDays.get(0).getSessions().get(0).getServerId());
        assertEquals(1, all.response.sleepDays.size());
        assertEquals(25200, all.response.sleepDays.get(0).getSleepDuration());
        // 8400 is a third of 25200, the deep share that sleepDay sets.
        assertEquals(8400, all.response.sleepDays.get(0).getDeepSleepDuration());
        assertTrue(all.response.graphDays.isEmpty());
        assertTrue(all.response.foodDays.isEmpty());

        // A range with no uploads returns empty lists, not an error.
        Reply<ActivityDayRequest> activity = send(l -> APIClientX.StoryAPI.batchGetActivityDay("2024-03-06", "2024-03-07", l));
        assertTrue(activity.response.activityDays.isEmpty());
    }

    @Test
    public void summariesComeFromTheUploadedDays() {
        backend.addUser("gus@example.com", "pw");
        signIn("gus@example.com", "pw");
        upload(activityDay("2024-03-04", 9, 400, 3000));
        upload(activityDay("2024-03-05", 9, 700, 6000));
        upload(sleepDay("2024-03-05", 27000));

        Reply<SummaryRequest> daily = send(l -> APIClientX.StoryAPI.batchGetDailySummary("2024-03-04", "2024-03-05", l));
        assertEquals("2024-03-04", daily.response.pStartDay);
        // The summary has one entry per day in the range, in day order.
        assertEquals(2, daily.response.dailySummaryList.size());
        assertEquals(400, daily.response.dailySummaryList.get(0).getPoints());
        assertEquals(6000, daily.response.dailySummaryList.get(1).getSteps());
        assertEquals(27000, daily.response.dailySummaryList.get(1).getSleepDuration());
        // The activity goal of 1000 is reported although this account never put any settings.
        assertEquals(1000, daily.response.dailySummaryList.get(1).getActivityGoal());
    }

    @Test
    public void friendRequestIsSentThenAccepted() {
        String ann = backend.addUser("ann@example.com", "pw");
        String bob = backend.addUser("bob@example.com", "pw");
        backend.putProfile("bob@example.com", "{\"name\":\"Bob\",\"handle\":\"bobby\"}");
        backend.putProfile("ann@example.com", "{\"name\":\"Ann\",\"handle\":\"annie\"}");
        signIn("ann@example.com", "pw");
        Reply<SocialFriendshipRequest> asked = send(l -> APIClientX.SocialAPI.createFriendRequest(bob, l));
        assertEquals(1000, asked.response.returnRespResult());
        // The reply echoes the requested user's id in customData.
        assertEquals(bob, asked.response.customData);
        Reply<SocialFriendFromMeRequest> fromMe = send(l -> APIClientX.SocialAPI.searchFriendFromMe(l));
        // Statuses as asserted here: 1 seen by the sender, 2 seen by the receiver, 3 once
        // accepted.
        assertEquals(bob + ":1", uids(fromMe.response.friends));

        // Signing in again switches the shared token to the second account for every call that
        // follows.
        signIn("bob@example.com", "pw");
        Reply<SocialFriendToMeRequest> toMe = send(l -> APIClientX.SocialAPI.searchFriendToMe(l));
        assertEquals(ann + ":2", uids(toMe.response.friends));
        assertEquals("annie", toMe.response.friends.get(0).getHandle());
        Reply<SocialFriendshipRequest> accepted = send(l -> APIClientX.SocialAPI.acceptFriend(ann, l));
        assertEquals(1000, accepted.response.returnRespResult());

        Reply<SocialFriendsRequest> friends = send(l -> APIClientX.SocialAPI.searchFriends(l));
        assertEquals(2, friends.response.friends.size());
        assertEquals(ann + ":3", uids(friends.response.friends.subList(0, 1)));
        // Accepting a request empties the receiver's list of incoming requests in the server
        // state.
        assertTrue(backend.userState("bob@example.com").contains("\"requests_to_me\":[]"));
    }

    @Test
    public void cancelledFriendRequestIsWithdrawn() {
        backend.addUser("ann@example.com", "pw");
        String cat = backend.addUser("cat@example.com", "pw");
        backend.putProfile("cat@example.com", "{\"name\":\"Cat\"}");
        signIn("ann@example.com", "pw");
        // The reply is unused, so there is no target type to infer T from. The type argument is
        // given explicitly.
        APIClientXTest.<SocialFriendshipRequest>send(l -> APIClientX.SocialAPI.createFriendRequest(cat, l));
        Reply<SocialFriendshipRequest> cancelled = send(l -> APIClientX.SocialAPI.cancleFriendRequest(cat, l));
        assertEquals(1000, cancelled.response.returnRespResult());
        assertTrue(backend.userState("ann@example.com").contains("\"requests_from_me\":[]"));
    }

    @Test
    public void leaderboardAndFeedShowFriendsDays() {
        String ann = backend.addUser("ann@example.com", "pw");
        String bob = backend.addUser("bob@example.com", "pw");
        backend.putProfile("ann@example.com", "{\"name\":\"Ann\",\"handle\":\"annie\"}");
        backend.putProfile("bob@example.com", "{\"name\":\"Bob\",\"handle\":\"bobby\"}");
        backend.addFriendship("ann@example.com", "bob@example.com");
        // Days are taken in UTC, matching the UTC start times that activityDay builds.
        LocalDate today = LocalDate.now(java.time.ZoneOffset.UTC);
        // The friend's uploads go straight to the backend on that account's behalf, with the same
        // JSON the client sends: 1200 points the day before and 300 today.
        backend.call("bob@example.com", "POST", "activity/batch_insert", PrometheusUtils.gson.toJson(activityDay(today.minusDays(1).toString(), 9, 1200, 9000)));
        backend.call("bob@example.com", "POST", "activity/batch_insert", PrometheusUtils.gson.toJson(activityDay(today.toString(), 0, 300, 2000)));
        signIn("ann@example.com", "pw");

        Reply<DownloadLeaderboardInfoRequest> board = send(l -> APIClientX.SocialAPI.downloadLeaderboardInfo(true, l));
        List<LeaderboardItem> todays = board.response.parseInfo.getTodayUsers();
        // Today's board has three rows: the friend with 300 points, a row of average values, then
        // the signed-in user.
        assertEquals(3, todays.size());
        assertEquals(bob, todays.get(0).getUserId());
        assertEquals(300, todays.get(0).getPoints());
        assertEquals("bobby", todays.get(0).getHandle());
        assertTrue(todays.get(1).isAvarageValue());
        assertEquals(ann, todays.get(2).getUserId());
        assertEquals(1200, board.response.parseInfo.getYesterdayUsers().get(0).getPoints());

        // With no timestamp the newest events come back. Passing the last event's timestamp asks
        // for older ones, and there are none.
        Reply<DownloadWorldFeedRequest> feed = send(l -> APIClientX.SocialAPI.downloadWorldFeed(null, l));
        List<WorldFeedItem> events = feed.response.events;
        assertEquals(2, events.size());
        assertEquals(ann, events.get(0).getUserId());
        assertEquals("bobby", events.get(0).getEvent().get("friend"));
        assertEquals(bob, events.get(1).getUserId());
        assertEquals("1200", events.get(1).getEvent().get("points"));
        Reply<DownloadWorldFeedRequest> older = send(l -> APIClientX.SocialAPI.downloadWorldFeed(events.get(1).getTimestamp(), l));
        assertTrue(older.response.events.isEmpty());
    }

    // The rules the client rests on ---------------------------------------------------------

    @Test
    public void profileCreateAnswered1001TakesTheServersCopy() {
        backend.addUser("hal@example.com", "pw");
        backend.putProfile("hal@example.com", "{\"name\":\"Hal\",\"handle\":\"hal9\",\"weight\":180,\"height\":70}");
        signIn("hal@example.com", "pw");
        // The server already holds a profile for this account, so creating one is answered 1001.
        // The screen then takes the server's copy and moves on to device setup.
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        screen.performPressNextBtn();
        // Screens.started returns the intent that the screen started.
        assertEquals(DeviceSetupActivity.class.getName(), Screens.started(screen).getComponent().getClassName());
        Profile local = ProfileService.getInstance().getCurrentProfile();
        assertEquals("Hal", local.getName());
        assertEquals("hal9", local.getHandle());
        assertEquals(180, local.getWeight(), 0.001);
        assertTrue(ProfileService.getInstance().isCreatedProfile());
    }

    @Test
    public void registerDeviceAnswered1103SignsOut() {
        backend.addUser("ida@example.com", "pw");
        String id = signIn("ida@example.com", "pw");
        // Stores a signed-in user and a flow position of 5, so the sign-out has state to clear.
        UserX.saveEmailAndAuthtoken("ida@example.com", PrometheusApi.getInstance().getAuthToken());
        UserX.saveUserFromServer(id, "ida@example.com");
        ActivityFlowController.sharedController().startedActivity(5);
        // The session ends elsewhere: the token the app holds is no longer known.
        backend.call("ida@example.com", "POST", "users/logout", "{}");

        // Registering the push device with the now-unknown token is answered 1103, and that answer
        // signs the app out.
        PushNotificationService.sharedService().regisAndroidDeviceAPI();
        // The sign-out happens in the reply's callback, so the test waits for it.
        Await.until("sign out", () -> UserX.getCurrentUser() == null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SigninSignupActivity.class.getName(), next.getComponent().getClassName());
        // Signing out resets the registration flow position to 0.
        assertEquals(0, ActivityFlowController.sharedController().getLastActivityId());
    }

    @Test
    public void oldApi210HandsOverTheServersGoal() {
        backend.addUser("jon@example.com", "pw");
        signIn("jon@example.com", "pw");
        long start = LocalDate.parse("2024-03-05").toEpochDay() * 86400L;
        // Another phone made the day's goal first.
        backend.call("jon@example.com", "POST", "goals", "{\"goal\":{\"startTime\":" + start
                + ",\"endTime\":" + (start + 86399) + ",\"goalValue\":1500,\"timeZoneOffsetInSeconds\":0}}");
        Goal goal = new Goal();
        goal.setStartTime(start);
        goal.setEndTime(start + 86399);
        goal.setGoalValue(1000);
        // This goes through the older APIClient. Because the day already has a goal, the answer is
        // status 210 with the server's goal; the reply also keeps the original local goal and
        // echoes its start time as customData.
        Reply<GoalRequest> r = send(l -> APIClient.DataAPI.uploadGoal(goal, l));
        assertEquals(210, r.response.getStatusCode());
        assertSame(goal, r.response.originalGoal);
        assertEquals(String.valueOf(start), r.response.customData);
        // As DataSynchronizer and GoalSettingsActivity take it.
        goal.updateGoalValuesFromGoal(r.response.goal);
        // The local goal takes the server's value of 1500 and its server id, and the backend state
        // holds that same id.
        assertEquals(1500, goal.getGoalValue(), 0.001);
        assertNotNull(goal.getServerId());
        assertTrue(backend.userState("jon@example.com").contains("\"serverId\":\"" + goal.getServerId() + "\""));
    }

    @Test
    public void failedBatchInsertKeepsItsRetryRecord() {
        backend.addUser("kim@example.com", "pw");
        signIn("kim@example.com", "pw");
        String token = PrometheusApi.getInstance().getAuthToken();
        ActivitySessionRequest day = activityDay("2024-03-05", 8, 300, 2500);
        // With an expired token the insert fails. The error carries a retry record of type 1
        // holding the exact JSON body and a call id.
        PrometheusApi.getInstance().setAuthToken("expired");
        Reply<ActivityDayRequest> failed = send(l -> APIClientX.StoryAPI.batchInsertActivityDay(day, l));
        FailedPostRequest kept = failed.error.failedPostRequest;
        assertEquals(1, kept.getType());
        assertEquals(PrometheusUtils.gson.toJson(day), kept.getPostContent());
        assertNotNull(kept.getCallId());

        // Resent as EvlariaXDataSynchronizer does: the same body under the same call id.
        PrometheusApi.getInstance().setAuthToken(token);
        Reply<ActivityDayRequest> resent = send(l -> APIClientX.StoryAPI.retryInsertActivityDay(kept.getPostContent(), kept.getCallId(), l));
        // The reply carries the same call id, so the caller can match the retry to its stored
        // record.
        assertEquals(kept.getCallId(), resent.response.failedPostRequest.getCallId());
        assertTrue(backend.userState("kim@example.com").contains("\"points\":300"));

        // One the server will never take is answered 1101/1104 with its call id, to be dropped.
        day.date = "5 March";
        Reply<ActivityDayRequest> refused = send(l -> APIClientX.StoryAPI.retryInsertActivityDay(PrometheusUtils.gson.toJson(day), "call-2", l));
        assertEquals(1104, refused.error.errorMessage.getCode());
        assertEquals("call-2", refused.error.failedPostRequest.getCallId());
    }
}
