/*
 * Drives the app's social screens under Robolectric against a Backend started for each test. Each
 * test seeds accounts, friendships and activity uploads through backend calls, signs in through
 * the real start screens, then clicks views and polls with Await until a screen or the backend's
 * stored state matches. Every activity opened through open is recorded in opened, so tearDown can
 * destroy them newest first before stopping the backend. Static state that outlives a test,
 * HomeScreenActivity.directlyNavigateFragment and LoginManager's page account, is reset in setUp
 * and tearDown.
 */
package com.obladex.prometheus.social;

import static com.obladex.prometheus.Screens.dialog;
import static com.obladex.prometheus.Screens.pressDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obladex.prometheus.Await;
import com.obladex.prometheus.HomeScreenActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.NotificationAction;
import com.obladex.prometheus.OnboardingActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.Screens;
import com.obladex.prometheus.SearchFriendsActivity;
import com.obladex.prometheus.SpecificNotificationActivity;
import com.obladex.prometheus.fragment.social.SocialDashboardFragment;
import com.obladex.prometheus.fragment.social.SocialFeedFragmentX;
import com.obladex.prometheus.fragment.social.SocialLeaderBoardFragmentX;
import com.obladex.prometheus.registration.SigninSignupActivity;
import com.obladex.prometheus.story.SocialDashboardFragmentX;
import com.obladex.prometheus.story.UserProfileActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import backend.Backend;

/**
 * The social tab of the home screen (leaderboards, feed), friend search, other users' profiles
 * and friend requests, and the social onboarding, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Avatar image data that drawerSocial puts into the drawer-home user's profile.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private Backend backend;
    /**
     * Controllers in the order their activities were opened; closeAll and the onboarding test
     * depend on this order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // Installed packages are signed; the launch screen reads the signatures.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Gives the app's own package one signature so the launch screen has something to read.
        info.signatures = new Signature[] {new Signature("3082010a0282010100")};
        // The field is static and the onboarding test changes it, so each test starts from -1, the
        // value that test expects once the flag has been used.
        HomeScreenActivity.directlyNavigateFragment = -1;
        // All three users get handles, which the leaderboard rows show; only the users added later
        // in the onboarding tests lack one.
        user("me@example.com", "{\"name\":\"Mia\",\"handle\":\"mia\",\"gender\":1}");
        user("ann@example.com", "{\"name\":\"Ann\",\"handle\":\"annie\",\"gender\":1}");
        user("bob@example.com", "{\"name\":\"Bob\",\"handle\":\"bobby\",\"gender\":1}");
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
        backend.stop();
        // Clears the static page account that the Facebook test sets, so the next test starts with
        // no account.
        LoginManager.setPageAccount(null, null, null);
    }

    private void closeAll() {
        // Walks backwards so each screen is destroyed before the screen it was started from.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
    }

    /** An account with a profile and the settings the app stores at sign-up. */
    private void user(String email, String profile) {
        // The password must match the one signIn types.
        backend.addUser(email, "secret123");
        backend.putProfile(email, profile);
        // The timestamp is the current epoch second minus 7 × 86400, so the settings count as
        // stored a week before the test runs.
        backend.call(email, "POST", "setting/set", "{\"activity_goal\":1000,\"sleep_goal\":28800,\"timestamp\":"
                + (System.currentTimeMillis() / 1000 - 7 * 86400) + "}");
    }

    /** Uploads one activity session of that many points on the user's day, as the app does after a sync. */
    private void upload(String email, int daysAgo, int points) {
        LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo);
        // Sessions start one hour after midnight UTC on the chosen day and last 1800 seconds;
        // steps are four times the points, so 300 points gives 1200 steps.
        long start = day.atStartOfDay().toEpochSecond(ZoneOffset.UTC) + 3600;
        backend.call(email, "POST", "activity/batch_insert", "{\"date\":\"" + day + "\",\"device_serial\":\"SN1\","
                + "\"activity_sessions\":[{\"start_time\":" + start + ",\"duration\":1800,\"points\":" + points
                + ",\"steps\":" + points * 4 + "}]}");
    }

    /** The user ids the backend holds for the user under friends, requests_to_me or requests_from_me. */
    private List<String> stored(String email, String key) {
        List<String> out = new ArrayList<String>();
        // Throws if the key is absent from the user's state, so callers must pass one of the three
        // keys named above.
        for (JsonElement e : new JsonParser().parse(backend.userState(email)).getAsJsonObject().getAsJsonArray(key)) {
            out.add(e.getAsString());
        }
        return out;
    }

    private JsonObject profile(String email) {
        return new JsonParser().parse(backend.userState(email)).getAsJsonObject().getAsJsonObject("profile");
    }

    /**
     * Turns emails into backend user ids in the given order, for comparison with stored().
     */
    private List<String> ids(String... emails) {
        List<String> out = new ArrayList<String>();
        for (String email : emails) {
            out.add(backend.userId(email));
        }
        return out;
    }

    /** From the signed-out choice screen, signs in and follows the app's start to the home screen. */
    private Activity signIn(String email) throws Exception {
        // Starts from the choice screen and uses the already-have-an-account link rather than
        // sign-up.
        Activity choice = open(new Intent(RuntimeEnvironment.getApplication(), SigninSignupActivity.class));
        choice.findViewById(R.id.i_alrealdy_have_an_account_tv).performClick();
        Activity signIn = follow(choice);
        ((EditText) signIn.findViewById(R.id.sign_in_email_edit)).setText(email);
        ((EditText) signIn.findViewById(R.id.sign_in_pwd_edit)).setText("secret123");
        signIn.findViewById(R.id.activity_next_btn).performClick();
        // Sign-in leads through one intermediate screen, so two started screens are followed
        // before the home screen is reached.
        Activity home = follow(follow(signIn));
        assertTrue(home instanceof HomeStoryActivity);
        return home;
    }

    private Activity open(Intent intent) throws Exception {
        // Loads the activity class named by the intent's component; setup() takes it through
        // create, start and resume before it is returned.
        ActivityController<?> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(c);
        return c.get();
    }

    private Activity follow(Activity from) throws Exception {
        // Opens whichever intent Screens.started reports for the given screen, which also puts it
        // into opened.
        return open(Screens.started(from));
    }

    private static SocialDashboardFragmentX socialTab(Activity home) {
        // Clicking the nav item attaches the tab, and the fragment is then found by type among the
        // support fragments.
        home.findViewById(R.id.misfitx_nav_social).performClick();
        for (Fragment f : ((HomeStoryActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof SocialDashboardFragmentX) {
                return (SocialDashboardFragmentX) f;
            }
        }
        throw new AssertionError("no social tab");
    }

    /**
     * The rows of the list on the social tab's current page when it is of this type, else none.
     * A finished data load replaces the page, so the list is looked up each time.
     */
    private static List<String> page(SocialDashboardFragmentX social, Class<?> type, int listId, int... ids) {
        Fragment page = social.getCurrentFragment();
        // Returns an empty list while another page is current or the page has no view yet, so
        // Await callers simply poll again.
        if (!type.isInstance(page) || page.getView() == null) {
            return Collections.emptyList();
        }
        return rows((ListView) page.getView().findViewById(listId), ids);
    }

    private static List<String> board(SocialDashboardFragmentX social, int... ids) {
        return page(social, SocialLeaderBoardFragmentX.class, R.id.social_leaderboard_listview, ids);
    }

    private static ListView boardList(SocialDashboardFragmentX social) {
        // Assumes the current page is the leaderboard; callers first wait until board() returns
        // rows.
        return (ListView) social.getCurrentFragment().getView().findViewById(R.id.social_leaderboard_listview);
    }

    private static ListView list(Activity screen, int listId) {
        // Waits until the list exists and has an adapter, because the adapter is set only after
        // data arrives.
        Await.until("list " + listId, () -> screen.findViewById(listId) != null
                && ((ListView) screen.findViewById(listId)).getAdapter() != null);
        return (ListView) screen.findViewById(listId);
    }

    /** The row the list's adapter draws at this position (headers and footers not counted). */
    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        int headers = list.getHeaderViewsCount();
        // Adapter positions count header views, so the header count is added; a null convertView
        // makes the adapter inflate a fresh row each call.
        return adapter.getView(headers + position, null, list);
    }

    /** The texts of the given views in each row of the list. */
    private static List<String> rows(ListView list, int... ids) {
        List<String> out = new ArrayList<String>();
        // Only data rows are read: an adapter with one header, three rows and no footer gives a
        // count of 3.
        int count = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        for (int i = 0; i < count; i++) {
            View row = row(list, i);
            StringBuilder s = new StringBuilder();
            for (int id : ids) {
                // Joins the texts with single spaces in the order of ids, e.g. position, handle
                // and points give "1 annie 200".
                s.append(s.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            }
            out.add(s.toString());
        }
        return out;
    }

    /**
     * The columns compared in the leaderboard tests: position, handle and points.
     */
    private static final int[] BOARD = {R.id.leaderboard_item_position_tv, R.id.leaderboard_item_handle_tv, R.id.leaderboard_item_point_tv};

    private static boolean shown(View row, int id) {
        // Checks only the view's own visibility, not its parents', unlike the Activity overload
        // below.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String message(Dialog alert) {
        // Returns null when there is no dialog or the dialog has no message view, so Await
        // conditions compare without throwing.
        TextView text = alert == null ? null : (TextView) alert.findViewById(R.id.dialog_message_tv);
        return text == null ? null : text.getText().toString();
    }

    /** From the social tab's add-friend bar, searches users by the text. */
    private SearchFriendsActivity search(Activity home, String text) throws Exception {
        SocialDashboardFragmentX social = socialTab(home);
        // Waits until the tab has loaded leaderboard rows before using the add-friend bar.
        Await.until("the leaderboard", () -> !board(social, R.id.leaderboard_item_handle_tv).isEmpty());
        home.findViewById(R.id.addfriend_layout).performClick();
        SearchFriendsActivity search = (SearchFriendsActivity) follow(home);
        // The title is clicked before the query is set on the search view.
        search.findViewById(R.id.toolbar_title).performClick();
        ((SearchView) search.findViewById(R.id.searchView1)).setQuery(text, true);
        return search;
    }

    @Test
    public void leaderboardsRankTheUserAndFriendsByTheirPointsAndTheFeedListsFriendsEvents() throws Exception {
        // Friendships are stored directly on the backend, so no request flow is needed here.
        backend.addFriendship("me@example.com", "ann@example.com");
        backend.addFriendship("me@example.com", "bob@example.com");
        upload("me@example.com", 0, 300);
        upload("ann@example.com", 0, 500);
        upload("bob@example.com", 0, 200);
        upload("me@example.com", 1, 100);
        upload("ann@example.com", 1, 1100);
        upload("bob@example.com", 1, 700);

        // Each user's daily goal is 1000 (set in user), so of the six uploads only the 1100-point
        // one reaches it, which gives the single goal event in the feed.
        SocialDashboardFragmentX social = socialTab(signIn("me@example.com"));
        Await.until("today's leaderboard", () -> board(social, BOARD).size() == 4);
        // Shown points are the stored ones divided by 2.5; the average user has the mean of the three days.
        List<String> today = Arrays.asList("1 annie 200", "2 missfit 133", "3 mia 120", "4 bobby 80");
        // Each row is upload ÷ 2.5, e.g. 500/2.5 = 200; the missfit rows equal the mean of that
        // day's three uploads ÷ 2.5: (300+500+200)/3/2.5 ≈ 133 and (100+1100+700)/3/2.5 ≈ 253.
        assertEquals(today, board(social, BOARD));

        Spinner spinner = (Spinner) social.getActivity().findViewById(R.id.action_choose_today_yesterday_spinner);
        // Spinner index 0 is today, 1 is yesterday and 2 is the feed.
        spinner.setSelection(1);
        // Size alone is not enough, because today's four rows stay visible until yesterday's load
        // replaces the page.
        Await.until("yesterday's leaderboard", () -> board(social, BOARD).size() == 4 && !board(social, BOARD).equals(today));
        assertEquals(Arrays.asList("1 annie 440", "2 bobby 280", "3 missfit 253", "4 mia 40"), board(social, BOARD));

        spinner.setSelection(2);
        Await.until("the feed", () -> !page(social, SocialFeedFragmentX.class, R.id.social_feed_listview).isEmpty());
        assertEquals(Arrays.asList("mia and annie are now friends", "mia and bobby are now friends",
                "annie reached the daily goal with 1100 points"),
                page(social, SocialFeedFragmentX.class, R.id.social_feed_listview, R.id.feed_item_message_tv));
        // A tap on the feed's header row opens nobody's profile.
        ListView feed = (ListView) social.getCurrentFragment().getView().findViewById(R.id.social_feed_listview);
        // Position 0 is the header row, since the list's first child is what is clicked.
        feed.performItemClick(feed.getChildAt(0), 0, 0);
        assertNull(shadowOf(social.getActivity()).getNextStartedActivity());
        assertTrue(social.getCurrentFragment() instanceof SocialFeedFragmentX);
    }

    @Test
    public void aUserFoundByNameIsAskedFromTheirProfileAndAcceptsOnTheirPhone() throws Exception {
        SearchFriendsActivity search = search(signIn("me@example.com"), "an");
        // A two-letter query is refused with a toast and sends no search, so the result list never
        // gets an adapter.
        assertEquals(search.getString(R.string.at_least_three_words), ShadowToast.getTextOfLatestToast());
        assertNull(search.getSearchFriendsList().getAdapter());

        ((SearchView) search.findViewById(R.id.searchView1)).setQuery("ann", true);
        ListView results = list(search, R.id.search_friends_lv);
        // Each row shows the full name and the handle.
        assertEquals(Collections.singletonList("Ann annie"), rows(results, R.id.friends_list_item_fullname_tv, R.id.friends_list_item_handle_tv));
        assertTrue(shown(row(results, 0), R.id.friend_list_item_add_btn));

        shadowOf(results).performItemClick(0);
        Activity profile = follow(search);
        assertTrue(profile instanceof UserProfileActivity);
        // On a profile that is neither a friend nor asked, the floating button sends a friend
        // request.
        profile.findViewById(R.id.user_profile_floating_button).performClick();
        Await.until("the request on the backend", () -> stored("me@example.com", "requests_from_me").equals(ids("ann@example.com")));
        Await.until("the cancel bar", () -> profile.findViewById(R.id.cancle_add_friend_layout).getVisibility() == View.VISIBLE);
        // The profile's refresh event repeats the search, whose row now shows the request pending.
        Await.until("pending in the results", () -> results.getAdapter().getCount() == 1 && shown(row(results, 0), R.id.friend_list_item_pending_btn));

        // Destroys the first user's screens so that only the second user's session runs from here
        // on.
        closeAll();
        // Ann's phone: the app starts as a new process.
        RuntimeEnvironment.getApplication().onCreate();
        Activity annHome = signIn("ann@example.com");
        annHome.findViewById(R.id.misfitx_nav_profile).performClick();
        ListView toMe = list(annHome, R.id.friend_tome_list_lv);
        assertEquals(Collections.singletonList("mia"), rows(toMe, R.id.friends_list_item_fullname_tv));
        // Accepting removes the request from both sides and adds the friendship, which the next
        // two checks confirm.
        row(toMe, 0).findViewById(R.id.friend_list_item_accept_btn).performClick();
        Await.until("friends on the backend", () -> stored("ann@example.com", "friends").equals(ids("me@example.com")));
        assertTrue(stored("me@example.com", "requests_from_me").isEmpty());

        SocialDashboardFragmentX social = socialTab(annHome);
        // The new friend appears on the accepter's leaderboard without any upload.
        Await.until("mia on ann's leaderboard", () -> board(social, R.id.leaderboard_item_handle_tv).contains("mia"));
    }

    @Test
    public void theSearchLeavesOutPeopleWhoAreFriendsAlready() throws Exception {
        backend.addFriendship("me@example.com", "ann@example.com");
        SearchFriendsActivity search = search(signIn("me@example.com"), "ann");
        ListView results = list(search, R.id.search_friends_lv);
        // The only match is already a friend and is filtered out, so the adapter is set but has no
        // rows and the empty text shows instead.
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_friend_tv).getVisibility());
    }

    @Test
    public void anIgnoredRequestLeavesTheListAndTheBackend() throws Exception {
        // Creates the request through the API as the requester, so the receiver sees it at
        // sign-in.
        backend.call("me@example.com", "POST", "friendships/create_request", "{\"friend_id\":\"" + backend.userId("ann@example.com") + "\"}");
        Activity annHome = signIn("ann@example.com");
        annHome.findViewById(R.id.misfitx_nav_profile).performClick();
        ListView toMe = list(annHome, R.id.friend_tome_list_lv);
        assertEquals(Collections.singletonList("mia"), rows(toMe, R.id.friends_list_item_fullname_tv));

        row(toMe, 0).findViewById(R.id.friend_list_item_ignore_btn).performClick();
        // The row goes at once, before the backend call completes, so this check needs no wait.
        assertEquals(0, toMe.getAdapter().getCount());
        Await.until("no request on the backend", () -> stored("ann@example.com", "requests_to_me").isEmpty());
        // Ignoring drops the request without making the two users friends.
        assertTrue(stored("ann@example.com", "friends").isEmpty());
    }

    @Test
    public void aSentRequestIsCancelledFromTheResultRowAndFromTheProfile() throws Exception {
        SearchFriendsActivity search = search(signIn("me@example.com"), "bob");
        ListView results = list(search, R.id.search_friends_lv);
        // Sends the request straight from the result row, without opening the profile.
        row(results, 0).findViewById(R.id.friend_list_item_add_btn).performClick();
        Await.until("the request on the backend", () -> stored("me@example.com", "requests_from_me").equals(ids("bob@example.com")));
        assertTrue(shown(row(results, 0), R.id.friend_list_item_pending_btn));

        // The pending button cancels the request, after which the row shows the add button again.
        row(results, 0).findViewById(R.id.friend_list_item_pending_btn).performClick();
        Await.until("no request on the backend", () -> stored("me@example.com", "requests_from_me").isEmpty());
        Await.until("the add button again", () -> shown(row(results, 0), R.id.friend_list_item_add_btn));

        row(results, 0).findViewById(R.id.friend_list_item_add_btn).performClick();
        Await.until("the request again", () -> stored("me@example.com", "requests_from_me").equals(ids("bob@example.com")));
        // Sends the request again so the profile opens in the pending state with its cancel bar
        // visible.
        shadowOf(results).performItemClick(0);
        Activity profile = follow(search);
        View cancel = profile.findViewById(R.id.cancle_add_friend_layout);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        Await.until("no request on the backend", () -> stored("me@example.com", "requests_from_me").isEmpty());
        Await.until("the cancel bar hidden", () -> cancel.getVisibility() != View.VISIBLE);
        // Cancelling clears the request on the receiver's side as well as the sender's.
        assertTrue(stored("bob@example.com", "requests_to_me").isEmpty());
    }

    @Test
    public void aFriendOpenedFromTheLeaderboardIsRemovedAndLeavesIt() throws Exception {
        backend.addFriendship("me@example.com", "ann@example.com");
        upload("ann@example.com", 0, 500);
        SocialDashboardFragmentX social = socialTab(signIn("me@example.com"));
        Await.until("ann on the leaderboard", () -> board(social, R.id.leaderboard_item_handle_tv).contains("annie"));

        // Clicks the row by its index in the handle column, since the order depends on points.
        shadowOf(boardList(social)).performItemClick(board(social, R.id.leaderboard_item_handle_tv).indexOf("annie"));
        Activity profile = follow(social.getActivity());
        assertTrue(profile instanceof UserProfileActivity);
        // For a friend the floating button asks for confirmation, and dialog button 1 confirms the
        // removal.
        profile.findViewById(R.id.user_profile_floating_button).performClick();
        pressDialogButton(dialog(), 1);
        Await.until("no friendship on the backend", () -> stored("me@example.com", "friends").isEmpty());

        // The board must still list the user's own row, so the check cannot pass on an empty or
        // unloaded board.
        Await.until("ann off the leaderboard", () -> !board(social, R.id.leaderboard_item_handle_tv).contains("annie")
                && board(social, R.id.leaderboard_item_handle_tv).contains("mia"));
    }

    @Test
    public void removingSomeoneWhoIsNoLongerAFriendSaysSo() throws Exception {
        backend.addFriendship("me@example.com", "ann@example.com");
        SocialDashboardFragmentX social = socialTab(signIn("me@example.com"));
        Await.until("ann on the leaderboard", () -> board(social, R.id.leaderboard_item_handle_tv).contains("annie"));
        // The friendship is deleted by the other side after the app has loaded it, so the app
        // still shows that user as a friend.
        backend.call("ann@example.com", "POST", "friendships/delete_friend", "{\"friend_id\":\"" + backend.userId("me@example.com") + "\"}");

        shadowOf(boardList(social)).performItemClick(board(social, R.id.leaderboard_item_handle_tv).indexOf("annie"));
        Activity profile = follow(social.getActivity());
        profile.findViewById(R.id.user_profile_floating_button).performClick();
        pressDialogButton(dialog(), 1);
        // The backend refuses the removal, and the profile shows the not-your-friend message in
        // place of removing the user.
        Await.until("the refusal", () -> profile.getString(R.string.alert_social_not_your_friend).equals(message(dialog())));
    }

    @Test
    public void theAppHomesSocialOnboardingOffersOnlyLetsGoWhichOpensTheProfileTab() throws Exception {
        // A user without a handle gets the social onboarding in place of the leaderboard.
        user("tom@example.com", "{\"name\":\"Tom\",\"gender\":0}");
        HomeStoryActivity home = (HomeStoryActivity) signIn("tom@example.com");
        socialTab(home);
        // On this home screen the Facebook connect box stays hidden and only the start button
        // shows.
        Await.until("the start button", () -> shown(home, R.id.let_go_tv));
        assertFalse(shown(home, R.id.ob_not_connected_box));
        home.findViewById(R.id.let_go_tv).performClick();
        // Tab index 3 is the one the profile nav item selects.
        assertEquals(3, home.getNavigationBar().getCurrentTabIndex());
    }

    /** A user without a handle, with an avatar, Facebook-linked or not, opens the social page of the drawer home from a notification. */
    private Activity drawerSocial(boolean linked) throws Exception {
        // Seeded by hand rather than through user() so the profile carries an avatar and no
        // handle.
        backend.addUser("tom@example.com", "secret123");
        backend.putProfile("tom@example.com", "{\"name\":\"Tom\",\"gender\":0,\"avatarImg\":\"" + PNG + "\"}");
        backend.call("tom@example.com", "POST", "setting/set", "{\"activity_goal\":1000,\"timestamp\":"
                + (System.currentTimeMillis() / 1000 - 7 * 86400) + "}");
        // Resolves the token "fb-tom" to this user's email and any other token to null, which the
        // backend uses when linking.
        backend.setFacebookAccounts(token -> "fb-tom".equals(token) ? "tom@example.com" : null);
        if (linked) {
            backend.call("tom@example.com", "POST", "users/link_third_party", "{\"access_token\":\"fb-tom\"}");
        }
        signIn("tom@example.com");
        NotificationAction tap = new NotificationAction();
        tap.setCategory(2);
        // A notification of category 2, passed as the intent action, opens the screen whose
        // started screen is the drawer home with its social page.
        return follow(open(new Intent(RuntimeEnvironment.getApplication(), SpecificNotificationActivity.class)
                .setAction(tap.toString())));
    }

    private static boolean shown(Activity screen, int id) {
        // isShown also requires every ancestor to be visible, and a missing view counts as not
        // shown.
        return screen.findViewById(id) != null && screen.findViewById(id).isShown();
    }

    /** A Facebook-linked user goes from the drawer home's social page to the onboarding. */
    private OnboardingActivity startOnboarding() throws Exception {
        Activity drawer = drawerSocial(true);
        // The start button appears only for a Facebook-linked user; unlinked users get the connect
        // box instead.
        Await.until("the start button", () -> shown(drawer, R.id.let_go_tv));
        drawer.findViewById(R.id.let_go_tv).performClick();
        return (OnboardingActivity) follow(drawer);
    }

    @Test
    public void connectWithFacebookOnTheDrawerHomeLinksTheAccountAndACancelledLoginShowsTheAlert() throws Exception {
        Activity drawer = drawerSocial(false);
        Await.until("the connect box", () -> shown(drawer, R.id.connect_with_facebook_tv));
        // With no page account set, the Facebook login yields no account and the app shows the
        // extract-failed alert.
        drawer.findViewById(R.id.connect_with_facebook_tv).performClick();
        Await.until("the alert", () -> drawer.getString(R.string.alert_facebook_extract_failed).equals(message(dialog())));
        // Button 0 dismisses the alert so the connect box can be clicked again.
        pressDialogButton(dialog(), 0);

        LoginManager.setPageAccount("fb-9", "Tom", "tom@example.com");
        // Now the backend resolves a token by asking LoginManager for its account and using that
        // account's email.
        backend.setFacebookAccounts(token -> {
            JSONObject account = LoginManager.getAccount(new AccessToken(token, "", Collections.<String>emptySet()));
            return account == null ? null : account.optString("email", null);
        });
        drawer.findViewById(R.id.connect_with_facebook_tv).performClick();
        Await.until("the start button", () -> shown(drawer, R.id.let_go_tv));
        // A successful link records Facebook among the user's third parties on the backend.
        assertTrue(backend.userState("tom@example.com").contains("\"third_parties\":[\"facebook\"]"));
        drawer.findViewById(R.id.let_go_tv).performClick();
        assertTrue(follow(drawer) instanceof OnboardingActivity);
    }

    @Test
    public void socialOnboardingSetsNameAndHandleAddsFriendsAndDoneSendsTheDrawerHomeToItsSocialPage() throws Exception {
        OnboardingActivity onboarding = startOnboarding();
        ((EditText) onboarding.findViewById(R.id.edit_profile_name_et)).setText("Tommy");
        ((EditText) onboarding.findViewById(R.id.edit_profile_handle_et)).setText("TomCat");
        // Next saves the name and handle, then moves to the friends step.
        onboarding.findViewById(R.id.onboarding_next).performClick();
        Await.until("the friends step", () -> onboarding.findViewById(R.id.add_all_btn) != null
                && onboarding.findViewById(R.id.add_all_btn).isShown());
        assertEquals("Tommy", profile("tom@example.com").get("name").getAsString());
        // The handle typed as "TomCat" is stored lower-cased.
        assertEquals("tomcat", profile("tom@example.com").get("handle").getAsString());
        ListView found = list(onboarding, R.id.friend_on_shine_lv);
        // The friends step lists the three other users, in the order Mia, Ann, Bob.
        assertEquals(Arrays.asList("Mia", "Ann", "Bob"), rows(found, R.id.friends_list_item_fullname_tv));

        onboarding.findViewById(R.id.add_all_btn).performClick();
        // Compared as sets because the requests may be stored in any order.
        Await.until("requests on the backend", () -> new HashSet<String>(stored("tom@example.com", "requests_from_me"))
                .equals(new HashSet<String>(ids("me@example.com", "ann@example.com", "bob@example.com"))));
        assertTrue(shown(row(found, 0), R.id.friend_list_item_pending_btn));

        // Done closes the onboarding and tells the drawer home beneath it to show its social page.
        onboarding.findViewById(R.id.onboarding_next).performClick();
        assertTrue(onboarding.isFinishing());
        // The flag is a static field that the drawer home reads when it comes back to the front.
        assertEquals(R.id.social_drawer_tv, HomeScreenActivity.directlyNavigateFragment);
        // Back on the drawer home, which shows its social page once.
        ActivityController<?> drawer = opened.get(opened.size() - 2);
        // Destroys the onboarding controller, the newest entry, so the drawer home is the newest
        // open screen again.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        // Runs the drawer home through a return to the front so its restart and resume code reads
        // the flag.
        drawer.pause().stop().restart().start().resume();
        // Runs work posted to the main looper, such as fragment transactions, before the page is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = ((HomeScreenActivity) drawer.get()).getCurrentFragment();
        assertTrue(page instanceof SocialDashboardFragment && page.isVisible());
        // The drawer home resets the flag after using it, so the social page is shown only once.
        assertEquals(-1, HomeScreenActivity.directlyNavigateFragment);
    }

    @Test
    public void onboardingRefusesAnInvalidOrTakenHandle() throws Exception {
        OnboardingActivity onboarding = startOnboarding();
        ((EditText) onboarding.findViewById(R.id.edit_profile_handle_et)).setText("tom cat!");
        onboarding.findViewById(R.id.onboarding_next).performClick();
        // The space and the exclamation mark fail a local check, so the dialog shows at once with
        // no backend call.
        assertEquals(onboarding.getString(R.string.username_is_invalid), message(dialog()));

        ((EditText) onboarding.findViewById(R.id.edit_profile_handle_et)).setText("bobby");
        onboarding.findViewById(R.id.onboarding_next).performClick();
        // The second handle passes the local check but is already taken, so the refusal comes back
        // from the backend and needs a wait.
        Await.until("the refusal", () -> onboarding.getString(R.string.alert_social_username_exist).equals(message(dialog())));
        assertFalse(onboarding.isFinishing());
        // Neither refused handle is stored on the user's profile.
        assertFalse(profile("tom@example.com").has("handle"));
    }
}
