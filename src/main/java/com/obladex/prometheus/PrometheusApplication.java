/*
 * Keeps process-wide state in static fields: the application instance behind getContext, a flag
 * for whether an activity is visible, a lazily loaded Montserrat typeface, and the default display
 * and its size. onCreate sets up, in order, crash reporting with the current user's identity, the
 * API singleton, the display size, the push service and user event analysis.
 */
package com.obladex.prometheus;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.pushnotification.PushNotificationService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.userevent.UserEventManager;

import io.fabric.sdk.android.Fabric;

public class PrometheusApplication extends Application {
    private static final String TAG = "PrometheusApplication";
    private static PrometheusApplication instance;
    /**
     * Set only by activityPaused and activityResumed, so it reflects just what their callers
     * report.
     */
    private static boolean activityVisible = false;

    private static Typeface montserratTypeface;
    private static Display display;
    private static Point size;

    public static void activityPaused() {
        activityVisible = false;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    /**
     * Depends on instance, which attachBaseContext sets; called before that, this throws a
     * NullPointerException.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static PrometheusApplication getInstance() {
        return instance;
    }

    public static Typeface getMontserratTypeface() {
        // Loaded from assets on first use and cached for later calls.
        if (montserratTypeface == null) {
            montserratTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    "font/Montserrat-Regular.ttf");
        }
        return montserratTypeface;
    }
    
    /**
     * Both size and display stay null until onCreate fills them.
     */
    public static Point getSize(){
        return size;
    }
    
    public static Display getWindowDisplay(){
        return display;
    }

    private void initFabric() {
        // Crashlytics is started before user details are attached. A missing user or profile just
        // leaves those details unset.
        Fabric.with(this, new Crashlytics());
        UserX user = UserX.getCurrentUser();
        if (user != null) {
            Crashlytics.setUserEmail(user.getEmail());
            Crashlytics.setUserIdentifier(user.getUserId());
        }

        Profile profile = ProfileService.getInstance().getCurrentProfile();
        if (profile != null) {
            Crashlytics.setUserName(profile.getName());
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * A host may create the manifest's receivers before onCreate; their static initializers
     * already call getContext.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "begin to initialize the context..");
        instance = this;
        initFabric();
        PrometheusApi.getInstance(this);
        
        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        display = wm.getDefaultDisplay();
        // The size is read once at startup into a fresh Point, so later display changes do not
        // update it.
        size = new Point();
        display.getSize(size);

        PushNotificationService.sharedService().initParsePushService(this);
        UserEventManager.sharedInstance().startUserEventAnalyzing(this);
    }
}
