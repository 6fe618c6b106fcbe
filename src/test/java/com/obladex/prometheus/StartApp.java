/*
 * Launches the app from its launcher entry and follows each screen it starts, pressing and typing
 * through the Screens helpers. Every screen reached goes through save, which numbers its PNG from
 * the shared shots counter. The radio and its one tracker are installed before the test and
 * removed after it.
 */
package com.obladex.prometheus;

import static com.obladex.prometheus.Screens.follow;
import static com.obladex.prometheus.Screens.press;
import static com.obladex.prometheus.Screens.type;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tracker.TrackerRadio;

/**
 * The app's start: the backend stand-in and one tracker in range, then the app as its manifest
 * declares it, followed through the screens of a first run (sign-up choice, sign up, profile
 * details, device setup linking the tracker, tutorial, home).
 * Each screen reached is saved as a PNG in target/screens/. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Backend backend;
    /**
     * Count of screens saved so far. JUnit makes a new instance for each test, so numbering starts
     * at 1 in every test.
     */
    private int shots;

    @Before
    public void startBackend() throws IOException {
        backend = Backend.start();
        // Bluetooth LE is declared as a system feature before any screen starts, so the app sees
        // it from its first check.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        TrackerRadio.install();
        TrackerRadio.add("SH0AZ00001", "SH01", "1.2.3");
    }

    @After
    public void stopBackend() {
        // Queued work is run first, while the radio and the backend still exist to answer it.
        Screens.settle();
        TrackerRadio.uninstall();
        backend.stop();
    }

    @Test
    public void firstRun() throws Exception {
        Activity choice = follow(Screens.launch(Screens.launcher()));
        save(choice, "sign_in_or_sign_up");

        press(choice, R.id.sign_up_with_email_tv);
        Activity signUp = follow(choice);
        type(signUp, R.id.sign_up_email_edit, "first.run@example.com");
        type(signUp, R.id.sign_up_pwd_edit, "start1234");
        save(signUp, "sign_up");

        press(signUp, R.id.activity_next_btn);
        Activity details = follow(signUp);
        save(details, "profile_details");
        Screens.fillBirthdayHeightAndWeight(details);
        press(details, R.id.female_radio_btn);
        save(details, "profile_details_filled");

        press(details, R.id.activity_next_btn);
        Activity setup = follow(details);
        save(setup, "device_setup");
        // Pressing next must already have sent the profile details: the account's stored state on
        // the backend now holds a dateOfBirth key.
        assertTrue(backend.userState("first.run@example.com").contains("\"dateOfBirth\""));
        Screens.waitForLoading();

        press(setup, R.id.device_manage_option_shine);
        press(setup, R.id.tap_to_link_tv);
        // Ends the link scan so that the setup screen can go on to the tutorial.
        Screens.endLinkScan();
        Activity tutorial = follow(setup);
        save(tutorial, "tutorial");
        ((ViewPager) tutorial.findViewById(R.id.tutorial_vp)).setCurrentItem(1);
        press(tutorial, R.id.tutorial_start_button);
        // Home is reached two starts after the tutorial, so follow is applied twice.
        save(follow(follow(tutorial)), "home");
    }

    /** Draws the screen's window into a PNG, numbered in the order reached. */
    private void save(Activity screen, String name) throws IOException {
        // Runs queued layout and posted work first. Without it the decor view can still be 0 by 0,
        // and createBitmap throws on a zero width or height.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored: mkdirs returns false when the directory already exists, which is
        // fine here.
        dir.mkdirs();
        // The counter is incremented before use, so the third save in firstRun writes
        // 3_profile_details.png and the last writes 7_home.png.
        try (OutputStream out = new FileOutputStream(new File(dir, ++shots + "_" + name + ".png"))) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
