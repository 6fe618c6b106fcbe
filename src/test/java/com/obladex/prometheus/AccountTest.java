/*
 * Drives the app's launch, sign-up, sign-in, Facebook sign-in, password reset, profile details,
 * sign-out, device linking and shake-to-feedback flows with Robolectric, one screen at a time. A
 * fresh Backend is started before each test. After each test, pending screen work settles, the
 * TrackerRadio is removed and the backend is stopped, so no account or tracker reaches another
 * test. The Screens helpers are chained: a screen is launched or followed from the one before,
 * then typed into and pressed by view id. alert and Await poll the main looper for replies that
 * come later. Assertions check both the screen reached and the JSON the backend holds for the
 * account.
 */
package com.obladex.prometheus;

import static com.obladex.prometheus.Screens.dialog;
import static com.obladex.prometheus.Screens.endLinkScan;
import static com.obladex.prometheus.Screens.follow;
import static com.obladex.prometheus.Screens.launch;
import static com.obladex.prometheus.Screens.launcher;
import static com.obladex.prometheus.Screens.press;
import static com.obladex.prometheus.Screens.pressDialogButton;
import static com.obladex.prometheus.Screens.started;
import static com.obladex.prometheus.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.obladex.prometheus.registration.DeviceSetupActivity;
import com.obladex.prometheus.registration.RegistrationActivity;
import com.obladex.prometheus.registration.ResetPasswordActivity;
import com.obladex.prometheus.registration.SigninSignupActivity;
import com.obladex.prometheus.registration.UserInfoActivity;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.utils.DialogUtils;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import tracker.TrackerRadio;

/** The app's start, the account screens and the device setup after them, driven as a user would, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Serial of the one tracker that deviceSetup puts in reach. The link tests look for it in the
     * backend's device list, and one test registers it to another account first.
     */
    private static final String SERIAL = "SH0AZ00001";

    /**
     * Replaced before every test, so users added in one test never exist in the next.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    /**
     * Screens.settle runs before the tracker radio and the backend are removed, so work still
     * queued on the screens does not outlive them.
     */
    @After
    public void stopBackend() {
        Screens.settle();
        TrackerRadio.uninstall();
        backend.stop();
    }

    /** From the first-run choice, signs in with the given account; returns the sign-in screen after Next. */
    /** From the launcher, on a first run, to the sign-in screen. */
    private Activity signInScreen() {
        // On a first run the launcher leads to the sign-in/sign-up choice, as the first test
        // asserts. The "already have an account" link then leads to sign-in.
        Activity choice = follow(launch(launcher()));
        press(choice, R.id.i_alrealdy_have_an_account_tv);
        return follow(choice);
    }

    /**
     * Returns the sign-in screen itself, not the screen after it. Callers can then read an alert
     * on it or follow it to wherever Next led.
     */
    private Activity signIn(String email, String password) {
        Activity signIn = signInScreen();
        type(signIn, R.id.sign_in_email_edit, email);
        type(signIn, R.id.sign_in_pwd_edit, password);
        press(signIn, R.id.activity_next_btn);
        return signIn;
    }

    /**
     * Class name of the intent's target, so a started screen can be compared without building it.
     */
    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The reset-password link of the mail, as the system routes it by the manifest's filter. */
    private static Intent resetLink(String query) {
        // The query carries the token and, in some tests, the email. The tests vary both to reach
        // the form's different states.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("prometheus://app_reset_password?" + query));
        // Resolving through the package manager checks that an activity really declares this
        // scheme and host. When nothing matches, resolveActivity returns null and this line
        // throws, failing the test.
        return link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0)
                .getComponentInfo().getComponentName());
    }

    /** The message of the alert on top, once one shows (a progress dialog may show first). */
    private static String alert() {
        // Polls rather than reading once, because the reply that opens the alert only arrives as
        // the looper runs.
        Await.until("an alert", () -> dialog() != null && dialog().findViewById(R.id.dialog_message_tv) != null);
        return ((TextView) dialog().findViewById(R.id.dialog_message_tv)).getText().toString();
    }

    /** Fills the profile details: birthday, height, weight, metric units, then female last. */
    private static void fillDetails(Activity details) {
        Screens.fillBirthdayHeightAndWeight(details);
        press(details, R.id.metric_radio_btn);
        // Everything but gender is filled at this point, so a disabled Next shows that gender is
        // still required. The female choice then completes the form.
        assertFalse(details.findViewById(R.id.activity_next_btn).isEnabled());
        press(details, R.id.female_radio_btn);
    }

    /**
     * Signs up on a phone with Bluetooth LE and one tracker in range, fills the profile details
     * and picks the first tracker model on the device setup screen; returns that screen.
     */
    private Activity deviceSetup(String email) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        TrackerRadio.install();
        // The tracker in reach reports model SH01 and firmware 1.2.3, with the shared serial.
        TrackerRadio.add(SERIAL, "SH01", "1.2.3");
        Activity choice = follow(launch(launcher()));
        press(choice, R.id.sign_up_with_email_tv);
        Activity signUp = follow(choice);
        type(signUp, R.id.sign_up_email_edit, email);
        type(signUp, R.id.sign_up_pwd_edit, "secret123");
        press(signUp, R.id.activity_next_btn);
        Activity details = follow(signUp);
        fillDetails(details);
        press(details, R.id.activity_next_btn);
        Activity setup = follow(details);
        // A new account is loaded before the screen can link: the user waits for its loading dialog to go.
        Screens.waitForLoading();
        press(setup, R.id.device_manage_option_shine);
        return setup;
    }

    /** Twenty accelerometer samples 50 ms apart from the given time: gravity, and a sideways swing of the given size. */
    private static void move(SensorManager sensors, Sensor accelerometer, long fromNs, float swing) {
        // Values alternate in sign, so each sample differs from the one before by twice the swing.
        // With swing 0 only gravity remains, which reads as a still phone. At 50 ms apart, the 20
        // samples span 950 ms from fromNs.
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {i % 2 == 0 ? swing : -swing, 0f, 9.81f}).setTimestamp(fromNs + i * 50000000L).build());
        }
    }

    @Test
    public void launchRoutesFirstRunToTheChoiceAndASignedInUserHomeAfterTheGlobalLoad() {
        // No one is signed in yet, so the first launch goes straight to the choice screen.
        Activity main = launch(launcher());
        assertEquals(SigninSignupActivity.class.getName(), name(started(main)));

        // An account set up earlier: its profile and the settings the app's sign-up stored.
        backend.addUser("ann@example.com", "secret123");
        backend.putProfile("ann@example.com", "{\"name\":\"Ann\",\"gender\":1,\"height\":65,\"weight\":130}");
        backend.call("ann@example.com", "POST", "setting/set", "{\"activity_goal\":1000,\"sleep_goal\":28800}");
        // With a profile and settings already on the backend, sign-in goes to MainActivity, which
        // starts the story home rather than profile details.
        Activity router = follow(signIn("ann@example.com", "secret123"));
        assertEquals(MainActivity.class, router.getClass());
        assertEquals(HomeStoryActivity.class.getName(), name(started(router)));

        // A second launch skips the choice and goes home, so the signed-in session persisted.
        Activity again = launch(launcher());
        assertEquals(HomeStoryActivity.class.getName(), name(started(again)));
        // After these launches, the backend's push_devices entry for the account is no longer an
        // empty object.
        assertFalse(backend.userState("ann@example.com").contains("\"push_devices\":{}"));
    }

    @Test
    public void signUpWithEmailCreatesTheAccountAndAsksForProfileDetails() {
        Activity choice = follow(launch(launcher()));
        press(choice, R.id.sign_up_with_email_tv);
        Activity signUp = follow(choice);
        // Typed in mixed case here and looked up in lower case below.
        type(signUp, R.id.sign_up_email_edit, "Bob@Example.com");
        type(signUp, R.id.sign_up_pwd_edit, "secret123");
        press(signUp, R.id.activity_next_btn);

        assertEquals(UserInfoActivity.class, follow(signUp).getClass());
        String state = backend.userState("bob@example.com");
        // Sign-up also stored settings on the backend, with the activity goal first.
        assertTrue(state, state.contains("\"settings\":[{\"activity_goal\""));
    }

    @Test
    public void signInWithEmailAndAWrongPasswordShowsTheError() {
        backend.addUser("cat@example.com", "secret123");
        Activity signIn = signIn("cat@example.com", "wrong1234");
        assertEquals(signIn.getString(R.string.alert_invalid_email_password), alert());
        // Besides the alert, no next screen was started.
        assertNull(shadowOf(signIn).getNextStartedActivity());

        // After the alert's first button is pressed, the same screen signs in again with the right
        // password.
        pressDialogButton(dialog(), 0);
        type(signIn, R.id.sign_in_pwd_edit, "secret123");
        press(signIn, R.id.activity_next_btn);
        // This user has no profile yet, so sign-in goes on to the profile details screen.
        assertEquals(UserInfoActivity.class.getName(), name(started(signIn)));
    }

    @Test
    public void signInWithFacebookConnectsTheAccountAndAsksForProfileDetails() throws Exception {
        LoginManager.setPageAccount("fb-42", "Dan Facebook", "dan@example.com");
        // The backend turns a Facebook token into the email of the page account it was issued for.
        // When there is none, it gives null.
        backend.setFacebookAccounts(token -> {
            JSONObject account = LoginManager.getAccount(new AccessToken(token, "", Collections.<String>emptySet()));
            return account == null ? null : account.optString("email", null);
        });
        Activity choice = follow(launch(launcher()));
        press(choice, R.id.sign_up_with_facebook_iv);

        Activity details = follow(choice);
        assertEquals(UserInfoActivity.class, details.getClass());
        // The account exists under the Facebook email and lists facebook among its third parties.
        assertTrue(backend.userState("dan@example.com").contains("\"third_parties\":[\"facebook\"]"));
    }

    @Test
    public void resetPasswordSendsTheMailAndTheLinkChangesThePassword() {
        backend.addUser("eve@example.com", "secret123");
        Activity signIn = signInScreen();
        press(signIn, R.id.sign_in_forgot_password_tv);
        Activity reset = follow(signIn);
        assertEquals(ResetPasswordActivity.class, reset.getClass());
        type(reset, R.id.sign_in_email_edit, "eve@example.com");
        press(reset, R.id.activity_next_btn);
        // The mail is requested in the background. A reset token appearing on the backend shows it
        // was issued.
        Await.until("the reset mail", () -> backend.resetToken("eve@example.com") != null);

        // A link carrying both token and email opens the change-password form.
        Activity change = follow(launch(resetLink("token=" + backend.resetToken("eve@example.com") + "&email=eve@example.com")));
        assertEquals(ResetPasswordActivity.class, change.getClass());
        type(change, R.id.sign_in_pwd_edit, "better123");
        type(change, R.id.sign_in_confirm_pwd_edit, "better123");
        press(change, R.id.activity_next_btn);
        // Both must hold: the backend has used up the token, and the password field has left the
        // screen. Next on that screen then leads on to sign-in.
        Await.until("the password changed", () -> backend.resetToken("eve@example.com") == null
                && change.findViewById(R.id.sign_in_pwd_edit) == null);
        press(change, R.id.activity_next_btn);

        Activity signInAgain = follow(change);
        assertEquals(RegistrationActivity.class, signInAgain.getClass());
        // Sign-in opens with the reset account's email already filled in.
        assertEquals("eve@example.com", ((TextView) signInAgain.findViewById(R.id.sign_in_email_edit)).getText().toString());
        type(signInAgain, R.id.sign_in_pwd_edit, "better123");
        press(signInAgain, R.id.activity_next_btn);
        assertEquals(UserInfoActivity.class.getName(), name(started(signInAgain)));
    }

    @Test
    public void profileDetailsCreateTheProfileOnTheBackend() {
        backend.addUser("fay@example.com", "secret123");
        Activity details = follow(signIn("fay@example.com", "secret123"));
        // A new account's details screen starts with Next disabled.
        assertFalse(details.findViewById(R.id.activity_next_btn).isEnabled());

        fillDetails(details);
        assertTrue(details.findViewById(R.id.activity_next_btn).isEnabled());
        press(details, R.id.activity_next_btn);

        assertEquals(DeviceSetupActivity.class.getName(), name(started(details)));
        String profile = backend.userState("fay@example.com");
        // The expected values follow from fillDetails: gender 1 matches the female choice and
        // weightUnit 1 the metric one. The birthday and height come from
        // Screens.fillBirthdayHeightAndWeight.
        assertTrue(profile, profile.contains("\"dateOfBirth\":643161600"));
        assertTrue(profile, profile.contains("\"height\":70"));
        assertTrue(profile, profile.contains("\"gender\":1"));
        assertTrue(profile, profile.contains("\"weightUnit\":1"));
    }

    @Test
    public void signOutFromTheProfileDetailsReturnsToTheChoice() {
        backend.addUser("gus@example.com", "secret123");
        Activity details = follow(signIn("gus@example.com", "secret123"));
        // Back on profile details asks whether to leave. The dialog's second button confirms, and
        // the app returns to the choice screen.
        details.onBackPressed();
        assertEquals(details.getString(R.string.alert_leaving_so_soon_msg), alert());
        pressDialogButton(dialog(), 1);

        assertEquals(SigninSignupActivity.class.getName(), name(started(details)));
        // A new launch also lands on the choice screen, so the session was cleared, not just the
        // screen.
        assertEquals(SigninSignupActivity.class.getName(), name(started(launch(launcher()))));
    }

    @Test
    public void refusedSignUpsShowTheirAlertAndStayOnTheScreen() {
        backend.addUser("hal@example.com", "secret123");
        Activity choice = follow(launch(launcher()));
        press(choice, R.id.sign_up_with_email_tv);
        Activity signUp = follow(choice);
        type(signUp, R.id.sign_up_email_edit, "hal@example.com");
        type(signUp, R.id.sign_up_pwd_edit, "other1234");
        press(signUp, R.id.activity_next_btn);
        // alert() is evaluated twice, once for the failure message and once for the check. Both
        // reads give the same alert's text.
        assertTrue(alert(), alert().contains("already used"));
        assertNull(shadowOf(signUp).getNextStartedActivity());

        // Back returns to the choice screen, where the Facebook path is tried next.
        signUp.onBackPressed();
        Activity choiceAgain = follow(signUp);
        assertEquals(SigninSignupActivity.class, choiceAgain.getClass());
        // A Facebook account with no email, and a backend that maps every token to null, make
        // Facebook sign-up fail.
        LoginManager.setPageAccount("fb-7", "Ivy Without Email", null);
        backend.setFacebookAccounts(token -> null);
        press(choiceAgain, R.id.sign_up_with_facebook_iv);
        assertEquals(choiceAgain.getString(R.string.alert_invalid_facebook_email), alert());
        assertNull(shadowOf(choiceAgain).getNextStartedActivity());
    }

    @Test
    public void resetPasswordRefusesAnUnknownEmailAndMismatchedPasswords() {
        backend.addUser("jo@example.com", "secret123");
        Activity signIn = signInScreen();
        press(signIn, R.id.sign_in_forgot_password_tv);
        Activity reset = follow(signIn);
        type(reset, R.id.sign_in_email_edit, "nobody@example.com");
        press(reset, R.id.activity_next_btn);
        // An email with no account gets this alert and no reset token.
        assertEquals(reset.getString(R.string.alert_not_associted_account), alert());
        pressDialogButton(dialog(), 0);
        type(reset, R.id.sign_in_email_edit, "jo@example.com");
        press(reset, R.id.activity_next_btn);
        Await.until("the reset mail", () -> backend.resetToken("jo@example.com") != null);

        // A link with a token but no email reopens the reset screen without the confirm field, so
        // the change-password form needs the email too.
        Activity resumed = follow(launch(resetLink("token=" + backend.resetToken("jo@example.com"))));
        assertEquals(ResetPasswordActivity.class, resumed.getClass());
        assertNull(resumed.findViewById(R.id.sign_in_confirm_pwd_edit));

        Activity change = follow(launch(resetLink("token=" + backend.resetToken("jo@example.com") + "&email=jo@example.com")));
        type(change, R.id.sign_in_pwd_edit, "better123");
        type(change, R.id.sign_in_confirm_pwd_edit, "better124");
        press(change, R.id.activity_next_btn);
        TextView confirm = change.findViewById(R.id.sign_in_confirm_pwd_edit);
        // Mismatched entries put the error on the confirm field. The token is still unused on the
        // backend, so nothing was sent.
        assertEquals(change.getString(R.string.error_confirm_password), String.valueOf(confirm.getError()));
        assertTrue(backend.resetToken("jo@example.com") != null);

        // A link whose token the server does not know is refused, and leads back to sign-in.
        Activity stale = follow(launch(resetLink("token=stale&email=jo@example.com")));
        type(stale, R.id.sign_in_pwd_edit, "better123");
        type(stale, R.id.sign_in_confirm_pwd_edit, "better123");
        press(stale, R.id.activity_next_btn);
        assertEquals(stale.getString(R.string.error_request_fail), alert());
        pressDialogButton(dialog(), 0);
        // After the request fails and the alert is dismissed, the screen leads back to sign-in
        // with the link's email filled in.
        Activity signInAgain = follow(stale);
        assertEquals(RegistrationActivity.class, signInAgain.getClass());
        assertEquals("jo@example.com", ((TextView) signInAgain.findViewById(R.id.sign_in_email_edit)).getText().toString());
    }

    @Test
    public void deviceSetupLinksTheTrackerThenShowsTheTutorialAndTheHome() throws Exception {
        Activity setup = deviceSetup("kim@example.com");
        // The tap starts the link scan, and endLinkScan ends it so that the tracker in reach is
        // linked.
        press(setup, R.id.tap_to_link_tv);
        endLinkScan();

        Activity tutorial = follow(setup);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        String state = backend.userState("kim@example.com");
        assertTrue(state, state.contains("\"serialNumberString\":\"" + SERIAL + "\""));
        // The tutorial's start button stays hidden on the first page. It is pressed only after the
        // pager moves to page 1.
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tutorial_start_button).getVisibility());
        ((ViewPager) tutorial.findViewById(R.id.tutorial_vp)).setCurrentItem(1);
        press(tutorial, R.id.tutorial_start_button);

        Activity router = follow(tutorial);
        assertEquals(MainActivity.class, router.getClass());
        assertEquals(HomeStoryActivity.class, follow(router).getClass());
    }

    @Test
    public void deviceSetupShowsWhyATrackerOfAnotherAccountCannotBeLinked() throws Exception {
        backend.addUser("lou@example.com", "secret123");
        // Lou's account registers the same serial first, so the tracker in reach already belongs
        // to someone else.
        backend.call("lou@example.com", "POST", "pedometers/create", "{\"pedometer\":{\"serialNumberString\":\"" + SERIAL + "\"}}");
        Activity setup = deviceSetup("max@example.com");
        press(setup, R.id.tap_to_link_tv);
        endLinkScan();

        // The expected text is the same alert string, run through
        // DeviceManager.getContentAccordingToDevice.
        assertEquals(DeviceManager.getDefault().getContentAccordingToDevice(setup.getString(R.string.alert_unable_to_link_linked_msg)), alert());
        assertNull(shadowOf(setup).getNextStartedActivity());
        // The link button now offers to try again, and Max's account holds no devices.
        assertEquals(setup.getString(R.string.tap_to_try_again), ((TextView) setup.findViewById(R.id.tap_to_link_tv)).getText().toString());
        assertTrue(backend.userState("max@example.com").contains("\"devices\":[]"));
    }

    @Test
    public void shakingTheScreenInFrontOffersAFeedbackMailWithItsScreenshotAndTheAccount() {
        backend.addUser("ned@example.com", "secret123");
        // External storage reads as mounted, so a screenshot can be written under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone with an accelerometer, there before the first screen resumes.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Activity signIn = signInScreen();
        // Where the feedback mail's attachment is expected, both before and after sign-in.
        File screenshot = new File(Environment.getExternalStorageDirectory(), "shine/screenshoot.jpg");

        // Before sign-in, on a fresh install: the mail has its screenshot and a footer with no account.
        move(sensors, accelerometer, 0L, 15f);
        // A shake opens the feedback dialog, and its second button leads to the mail.
        pressDialogButton(dialog(), 1);
        // The started intent wraps the mail itself as its EXTRA_INTENT.
        Intent mail = started(signIn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(screenshot), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(screenshot.length() > 0);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Email: \nUserID: \n"));

        type(signIn, R.id.sign_in_email_edit, "ned@example.com");
        type(signIn, R.id.sign_in_pwd_edit, "secret123");
        press(signIn, R.id.activity_next_btn);
        Activity details = follow(signIn);
        // Deleted, so that the length check below proves a new screenshot was written for the
        // details screen.
        screenshot.delete();
        // Timestamps start after the first shake's samples. A still phone at 2 s must open no
        // dialog, while a swing at 3 s must.
        move(sensors, accelerometer, 2000000000L, 0f);
        assertFalse(DialogUtils.isShowingDialog());
        move(sensors, accelerometer, 3000000000L, 15f);
        Dialog feedback = dialog();
        assertEquals(details.getString(R.string.alert_feedback_title), ((TextView) feedback.findViewById(R.id.dialog_title_tv)).getText().toString());
        pressDialogButton(feedback, 1);

        mail = started(details).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(screenshot), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(screenshot.length() > 0);
        // After sign-in, the footer names the signed-in account's email.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Email: ned@example.com"));
    }
}
