package com.obladex.prometheus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.registration.RegistrationActivity;
import com.obladex.prometheus.services.syncing.AbstractShineCommunicator;
import com.obladex.prometheus.services.syncing.LinkShineCommunicator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Opens the app's screens as the system would and follows the screens they start. */
public final class Screens {

    /** The screens opened and not yet destroyed. */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<ActivityController<? extends Activity>>();

    private Screens() {
    }

    /** The intent the home screen sends for the app's launcher icon (the manifest's MAIN/LAUNCHER). */
    public static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts MainActivity with this intent; the package is signed, as an installed one is on a device. */
    public static Activity launch(Intent intent) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signatures = new Signature[] {new Signature("3082010a0282010100")};
        return open(intent);
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent);
            shown.add(screen);
            return screen.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent of the screen this one started, once the backend's replies let it start one. */
    public static Intent started(final Activity from) {
        Await.until("a screen started by " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Opens the screen this one started. A screen that finished goes as on a device: paused before
     * the next one starts, then stopped and destroyed.
     */
    public static Activity follow(Activity from) {
        Intent next = started(from);
        ActivityController<? extends Activity> finished = null;
        for (ActivityController<? extends Activity> screen : shown) {
            if (screen.get() == from && from.isFinishing()) {
                finished = screen.pause();
            }
        }
        Activity opened = open(next);
        if (finished != null) {
            finished.stop().destroy();
            shown.remove(finished);
        }
        return opened;
    }

    /**
     * Lets the app's backend calls in flight deliver their replies before the test ends. The app's
     * request queue is a process-wide singleton, so under Robolectric it outlives the test's
     * application, and a reply dropped with the test's main looper would hold back the next
     * test's call to the same address. Background tasks and screens left on the app's static
     * buses would likewise reach into the next test.
     */
    public static void settle() {
        Await.until("the app's calls and background tasks", () -> {
            final int[] inFlight = {0};
            if (PrometheusApi.getInstance() != null) {
                PrometheusApi.getInstance().getRequestQueue().cancelAll(request -> inFlight[0]++ < 0);
            }
            return inFlight[0] == 0 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
        });
        // The app's process ends with the test: its screens go, leaving the app's buses.
        for (ActivityController<? extends Activity> screen : shown) {
            screen.pause().stop().destroy();
        }
        shown.clear();
    }

    public static void type(Activity screen, int fieldId, String text) {
        ((EditText) screen.findViewById(fieldId)).setText(text);
    }

    public static void press(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top (a picker or an alert). */
    public static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in on the sign-in screen (Go on the password field); returns what it starts next. */
    public static Intent signIn(String email, String password) {
        ActivityFlowController.sharedController().saveInfo("is_sign_in_step", "true");
        Activity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(reg, R.id.sign_in_email_edit, email);
        EditText pwd = reg.findViewById(R.id.sign_in_pwd_edit);
        pwd.setText(password);
        pwd.onEditorAction(EditorInfo.IME_ACTION_GO);
        Await.until("signed in", () -> ActivityFlowController.sharedController().getLastActivityId() == 5);
        return shadowOf(reg).getNextStartedActivity();
    }

    /** On the profile details screen: birthday 20 May 1990, height 4/10 on the pickers, the weight offered. */
    public static void fillBirthdayHeightAndWeight(Activity details) {
        press(details, R.id.edit_birthday_tv);
        Dialog picker = dialog();
        ((DatePicker) picker.findViewById(R.id.birthday_picker)).updateDate(1990, 4, 20);
        pressDialogButton(picker, 1);
        press(details, R.id.edit_height_tv);
        picker = dialog();
        ((NumberPicker) picker.findViewById(R.id.integral_height_picker)).setValue(4);
        ((NumberPicker) picker.findViewById(R.id.fractional_height_picker)).setValue(10);
        pressDialogButton(picker, 1);
        press(details, R.id.edit_weight_tv);
        pressDialogButton(dialog(), 1);
    }

    /** Waits, as a user would, for the loading dialog on top to go. */
    public static void waitForLoading() {
        Await.until("the loading dialog gone", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Presses a button of a dialog built by ShineDialogBuilder (0 cancel or OK, 1 set or yes). */
    public static void pressDialogButton(Dialog dialog, int index) {
        ((ViewGroup) dialog.findViewById(R.id.dialog_buttons_layout)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the option or button of the latest dialog that shows this text (or the row holding it). */
    public static void tapDialogOption(String text) {
        ArrayList<View> found = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View option = null;
        for (View v : found) {
            if (text.contentEquals(((TextView) v).getText())) {
                option = v;
            }
        }
        if (option == null) {
            throw new AssertionError("no " + text + " in the dialog");
        }
        while (!option.hasOnClickListeners()) {
            option = (View) option.getParent();
        }
        option.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the link's 20 s scan window once the tracker was seen: the session's watchdog, ticking
     * once a second, reads the wall clock.
     */
    public static void endLinkScan() throws Exception {
        LinkShineCommunicator link = LinkShineCommunicator.sharedCommunicator(RuntimeEnvironment.getApplication());
        Field seen = LinkShineCommunicator.class.getDeclaredField("mapScannedDevices");
        seen.setAccessible(true);
        Await.until("the tracker seen", () -> !((Map<?, ?>) seen.get(link)).isEmpty());
        endTimeout(link, 20000);
    }

    /** Lets a session step's time limit pass: the session's watchdog, ticking once a second, reads the wall clock. */
    public static void endTimeout(AbstractShineCommunicator communicator, long limit) {
        long last = ReflectionHelpers.getField(communicator, "lastShineEventTimestamp");
        ReflectionHelpers.setField(communicator, "lastShineEventTimestamp", last - limit - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
