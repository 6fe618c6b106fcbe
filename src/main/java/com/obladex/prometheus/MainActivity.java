/*
 * Decides where the app goes at launch and then closes itself. onCreate records the screen size,
 * sets up the Facebook SDK and registers on PrometheusBus. If the flow controller says the user
 * last reached the home screen, it starts the global data load and a background retry of uploads
 * and waits for the bus event that reports the load finished. Otherwise it routes at once through
 * redirect, which checks, in order, a QQ launch intent, a reset-password deep link and the screen
 * the flow controller last saved.
 */
package com.obladex.prometheus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.loadingmodules.DataLoader;
import com.obladex.prometheus.loadingmodules.GlobleDataLoadFinishedEvent;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.story.service.HomeDataUploader;
import com.obladex.prometheus.utils.QQIntegrationHelper;
import com.squareup.otto.Subscribe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends Activity {
    private String TAG = "MainActivity";
    public static final String LAST_ACTIVITY_KEY = "lastActivityKey";
    private ActivityFlowController flowController;
    private CallbackManager callbackManager;

    private void goToHomeStory() {
        Intent intent = new Intent(this, HomeStoryActivity.class);
        Intent i = getIntent();
        // Launches with button_command_notification=true pass position 2 to HomeStoryActivity;
        // other launches pass no position.
        boolean isButtonCommandNotification = i.getBooleanExtra("button_command_notification",
                false);
        if (isButtonCommandNotification) {
            intent.putExtra("position", 2);
        }
        startActivity(intent);
        // Finishing removes this routing screen, so back from the home story does not return here.
        finish();
    }

    private void redirect() {
        Intent intent = getIntent();
        QQIntegrationHelper qqHelper = QQIntegrationHelper.getInstance();
        // A QQ launch request stores its auth data on the helper singleton. A user already at the
        // home screen is sent on to the app gallery, and the rest of the routing is skipped.
        if (QQIntegrationHelper.isQQLaunchRequst(intent)) {
            qqHelper.setHasQQLaunchRequest(true);
            qqHelper.getAuthInformation(intent);
            if (flowController.getLastActivityId() == ActivityFlowOptions.HOME_SCREEN_ACTIVITY) {
                qqHelper.redirectToAppGallery(intent, this);
                finish();
                return;
            }
        }
        intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            if (data.getHost().equals("app_reset_password")) {
                String token = data.getQueryParameter("token");
                String email = data.getQueryParameter("email");
                // Both token and email must be present; they are saved in the flow controller
                // before the reset screen opens. If either is empty, routing falls through to the
                // saved screen.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(email)) {
                    flowController.saveInfo("change_password_email", email);
                    flowController.saveInfo("change_password_token", token);
                    flowController.showScreen(this, ActivityFlowOptions.RESET_PASSWORD_ACTIVITY, true,
                            null);
                    return;
                }
            }
        }
        // Default route: the home story if the user last reached the home screen, otherwise
        // whatever screen the flow controller last saved.
        if (flowController.getLastActivityId() == ActivityFlowOptions.HOME_SCREEN_ACTIVITY) {
            goToHomeStory();
        } else {
            flowController.resumeLastActivity(this);
        }
    }

    private void startLoadData() {
        Log.d(TAG, "Start load data");
        // If a load is already running, nothing happens here and routing waits for the finish
        // event. A false return from loadGlobalData routes now instead of waiting.
        if (!DataLoader.sharedInstance().isLoading()) {
            boolean isLoadData = DataLoader.sharedInstance().loadGlobalData();
            if (!isLoadData) {
                redirect();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_main);
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager manager = getWindowManager();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        Constants.deviceWidth = outMetrics.widthPixels;
        Constants.deviceHeight = outMetrics.heightPixels;
        DeviceManager.getDefault().initialDeviceType();

        flowController = ActivityFlowController.sharedController();

        // Registered before loading starts so the finish event reaches
        // handleGlobalRequestFinishedEvent.
        PrometheusBus.main.register(this);

        if (flowController.getLastActivityId() == ActivityFlowOptions.HOME_SCREEN_ACTIVITY) {
            startLoadData();
            startRetryFailedRequest();
        } else {
            redirect();
        }

        // Logs a Base64 SHA digest of each signing certificate of this package under the KeyHash:
        // tag. If the package or the algorithm is not found, nothing is logged and startup carries
        // on.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.obladex.prometheus",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void startRetryFailedRequest() {
        // The three uploads run one after another on a plain background thread, so onCreate does
        // not wait on them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HomeDataUploader.getDefault().uploadActivitySessions();
                HomeDataUploader.getDefault().uploadSleepSessions();
                HomeDataUploader.getDefault().uploadGraphSessions();
            }
        }).start();
    }

    @Subscribe
    public void handleGlobalRequestFinishedEvent(GlobleDataLoadFinishedEvent event) {
        redirect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the bus stops delivering events to this
        // destroyed activity.
        PrometheusBus.main.unregister(this);
    }
}
