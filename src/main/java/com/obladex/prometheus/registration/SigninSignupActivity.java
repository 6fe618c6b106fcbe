/*
 * Runs the sign-in and sign-up entry screen and the Facebook sign-in chain. A Facebook login
 * result starts a Graph "me" request. Its email and token go to the backend sign-up call, and each
 * listener then starts the next request in turn: user info, then profile. When no profile with a
 * server id comes back, a default-settings update follows before control passes to the flow
 * controller. The facebookAccount and savedEmail fields carry data between these asynchronous
 * steps, and every failure branch releases the click lock so the screen stays usable. The two text
 * links open the registration screen, and bus events drive an app-update prompt and a fresh
 * Facebook login after logout.
 */
package com.obladex.prometheus.registration;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.event.AppVersionCheckEvent;
import com.obladex.prometheus.event.FacebookLoginOutEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.loadingmodules.DataLoader;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.request.FacebookRequestX;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.request.UserInfoRequestX;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.story.service.SummaryService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QQIntegrationHelper;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.ApiServerDialogFragment;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SigninSignupActivity extends BaseFragmentActivity implements View.OnClickListener, ShineDialogBuilder.OnClickOnShineDialog {
    public static final String TAG = "SignInSignUp";
    /**
     * The three dialog tags are compared in onClick(TextView, int, int) to find which dialog a
     * button press came from.
     */
    public static final int API_SERVER_DIALOG_TAG = 2;
    /**
     * Holds the dialog most recently built, either the update prompt or the
     * QQ_INTEGRATION_DIALOG_TAG dialog, so that onClick can dismiss it.
     */
    protected AlertDialogWrapper alertDialog;
    
    public static final int GOOGLE_PLAY_DIALOG_TAG = 1;
    public static final int QQ_INTEGRATION_DIALOG_TAG = 3;
    private TextView signUpWithEmailTv;
    private TextView haveAnAccountTv;
    private ImageView backgroundIv;
    private ApiServerDialogFragment dialogFragment;
    private Button chooseApiServerBtn;
    private ActivityFlowController flowController;
    private CallbackManager callbackManager;
    /**
     * Graph "me" response, kept so that updateCurrentUser can copy its id and name after two
     * backend round trips.
     */
    private JSONObject facebookAccount;
    private LoginButton signInWithFacebookIg;
    private LoginManager loginManager;
    private AccessToken facebookAccessToken;
    /**
     * Email from the Graph response, sent to the sign-up call and later stored together with the
     * auth token.
     */
    private String savedEmail;
    /**
     * Set from the launching intent's extra or by a logout event, and read in onCreate to decide
     * whether to start a Facebook login at once.
     */
    private boolean isFacebookLogOut;
    /**
     * Registered with LoginManager through callbackManager, so it fires only after
     * onActivityResult forwards the login activity's result.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            facebookAccessToken = loginResult.getAccessToken();
            facebookAccessToken.getPermissions();
            // First link of the chain; everything after this runs in asynchronous callbacks.
            extractFacebookInfoAndLoggingIn(facebookAccessToken);

        }

        // A cancelled login shows no alert and changes no dialog.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            // showAlertError also dismisses any progress dialog and releases the click lock before
            // the alert appears.
            showAlertError();
            Log.d(TAG, "Facebook AccessToken - closed login failed");
            Log.d(TAG, "FacebookException  - getMessage" + error.getMessage() + " getCause" + error.getCause());
        }
    };
    
    /**
     * Handles the backend's reply to the Facebook sign-up call, the second step of the chain.
     */
    private RequestListener<FacebookRequestX> facebookSignInListener = new RequestListener<FacebookRequestX>() {

        @Override
        public void onResponse(FacebookRequestX request) {
            // Only code 1000 continues the chain; any other code ends it with an invalid-email
            // alert after clearing progress and the lock.
            if (request.metaMessage.getCode() == 1000) {
                // Clear the local database before storing the newly signed-in user's data.
                DatabaseHelper.getHelper().resetDatabase();
                
                // The new token is installed on the shared API instance and saved with the email
                // before the user-info request is issued.
                PrometheusApi.getInstance().setAuthToken(request.authToken);
                UserX.saveEmailAndAuthtoken(savedEmail, request.authToken);
                APIClientX.CommonAPI.downloadUserInfo(userInfoRequestListener);
            } else {
                DialogUtils.dismissProgress(SigninSignupActivity.this);
                unlockEvent();
                DialogUtils.alert(getContext(), R.string.alert_oops, R.string.alert_invalid_facebook_email, R.string.alert_ok);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors are cast to ShineRequestError, so this listener expects the client to deliver
            // only that subtype.
            ShineRequestError shinError = (ShineRequestError) error;
            unlockEvent();
            DialogUtils.handleFailedRequest(SigninSignupActivity.this, shinError);
        }
    };

    
    
    /**
     * Third step: stores the user record, then requests that user's profile.
     */
    private RequestListener<UserInfoRequestX> userInfoRequestListener = new RequestListener<UserInfoRequestX>() {

        // Combines the server's user id and email with the Facebook id and name. facebookAccount
        // is already set here because this step only runs after the Graph callback. opt returns
        // null for a missing key, so an absent field is stored as null.
        private void updateCurrentUser(UserInfoRequestX request) {
            UserX currentUser = UserX.getCurrentUser();
            currentUser.setUserId(request.userId);
            currentUser.setEmail(request.email);
            currentUser.setFacebookId((String)facebookAccount.opt("id"));
            currentUser.setFacebookUsername((String)facebookAccount.opt("name"));
            UserX.saveOrUpdate(currentUser);
        }

        @Override
        public void onResponse(UserInfoRequestX request) {
            updateCurrentUser(request);
            SocialProfileService.getDefault().saveThirdParties(request.thirdParties);

            // Marks user info as loaded in the DataLoader whose status onCreate reset.
            DataLoader.sharedInstance().hasLoaded("req_userinfo");
            // The profile is requested with the user id just returned by the server.
            APIClientX.CommonAPI.loadProfile(request.userId, getProfileListener);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            unlockEvent();
            ShineRequestError shinError = (ShineRequestError) error;
            DialogUtils.handleFailedRequest(SigninSignupActivity.this, shinError);
        }
    };
    
    private RequestListener<ProfileRequestX> getProfileListener = new RequestListener<ProfileRequestX>() {

        @Override
        public void onResponse(ProfileRequestX request) {
            // A profile counts as existing only if it is present and its server id is not blank.
            // For example, a profile whose server id is "" takes the default-settings branch
            // instead.
            if (request.profile != null && !StringUtils.isBlank(request.profile.getServerId())) {
                ProfileService.getInstance().saveOrUpdate(request.profile);
                handleOnSignInSuccess();
            } else {
                // update the default settings to reach the initial state
                APIClientX.CommonAPI.updateSettings(Settings.defaultSettingsMap(), settingsRequestListener);
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            unlockEvent();
            DialogUtils.handleFailedRequest(SigninSignupActivity.this, (ShineRequestError) error);
        }
    };
    
    /**
     * Reached only when no usable server profile exists. After the server accepts the default
     * settings, the same defaults are saved locally and sign-in completes.
     */
    private RequestListener<SettingsRequest> settingsRequestListener = new RequestListener<SettingsRequest>() {

        @Override
        public void onResponse(SettingsRequest request) {
            QueryManager.getInstance().save(Settings.defaultSettings());
            handleOnSignInSuccess();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            unlockEvent();
            DialogUtils.handleFailedRequest(SigninSignupActivity.this, (ShineRequestError) error);
        }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get flag about loggin off facebook. 
        getLoginOutInfo(getIntent());
        PrometheusBus.main.register(this);

        // Created before registerCallback uses it; onActivityResult feeds login results into it.
        callbackManager = CallbackManager.Factory.create();
        
        setContentView(R.layout.activity_signin_signup);

        haveAnAccountTv = (TextView) findViewById(R.id.i_alrealdy_have_an_account_tv);
        signUpWithEmailTv = (TextView) findViewById(R.id.sign_up_with_email_tv);
        backgroundIv = (ImageView) findViewById(R.id.signin_signup_bg_iv);
        chooseApiServerBtn = (Button) findViewById(R.id.action_choose_api_server);
        signInWithFacebookIg = (LoginButton) findViewById(R.id.sign_up_with_facebook_iv);

        setupMatrixForBackground();
        signInWithFacebookIg.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        // The email permission is what lets the Graph response include the email that is read into
        // savedEmail.
        signInWithFacebookIg.setReadPermissions(Arrays.asList("user_friends", "public_profile", "email"));
        loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, facebookCallback);
        signUpWithEmailTv.setOnClickListener(this);
        haveAnAccountTv.setOnClickListener(this);
        
        // After a logout, the Facebook button is clicked programmatically to start a new login
        // immediately.
        if (  isFacebookLogOut) {
            signInWithFacebookIg.performClick();
        }

        // The result arrives later as an AppVersionCheckEvent, which reaches
        // versionCheckEventHandle only because the bus registration above has already run.
        VersionCheckService.getInstance().attemptCheckAppVersion();
        
        flowController = ActivityFlowController.sharedController();

        //initialize mobile app loading conditions
        DataLoader.sharedInstance().resetLoadingStatus();
        // Start dates are cleared along with the loading status, so the newly signed-in user's
        // data loads from scratch.
        HomeDataLoader.getDefault().clearStartDates();
        SummaryService.getInstance().clearStartDates();
        
        UserEventManager.sharedInstance().logEvent("m_evlaria_login_signup");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        PrometheusBus.main.unregister(this);
        // Clears a progress dialog and the click lock if the activity is destroyed in the middle
        // of the chain.
        dismissProgressAndUnlockEvent();
    }

    private void dismissProgressAndUnlockEvent() {
        DialogUtils.dismissProgress(this);
        unlockEvent();
    }

    private void extractFacebookInfoAndLoggingIn(final AccessToken accessToken) {
        Log.d(TAG, "EXTRACTING FB PROFILE...");
        // The "me" request runs asynchronously, and its callback decides between the backend call
        // and the failure alert.
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object means the Graph request returned no user data, and the
                        // chain stops with an alert.
                        if (object != null ) {
                            facebookAccount = object;
                            // opt returns null when the field is missing, for example when the
                            // email permission was not granted, and that null is then sent to the
                            // backend as the email.
                            savedEmail = (String)facebookAccount.opt("email");
                            String facebookId = (String)facebookAccount.opt("id");
                            String firstName = (String)facebookAccount.opt("first_name");
                            String lastName = (String)facebookAccount.opt("last_name");
                            String facebookName = (String)facebookAccount.opt("name");
                            Log.d(TAG, "email " + savedEmail + " facebook token " + facebookAccessToken);
                            if (TextUtils.isEmpty(facebookAccessToken.toString())) {
                                showAlertError();
                            } else {
                                // Progress is first shown here, just before the backend call,
                                // which is why every later failure path dismisses it.
                                showProgressDialog();
                                loginOrRegisterWithFacebookAccount();
                            }

                        } else {

                            showAlertError();
                        }
                    }
                });
        Bundle parameters = new Bundle();                                               
        // Limits the Graph response to the listed fields.
        parameters.putString("fields", "id,name,link,email");           
        request.setParameters(parameters);
        request.executeAsync();        
    }
    /**
     * This is for check the loggin facebook state from log out.
     */
    private void getLoginOutInfo (Intent intent)
    {
        Bundle bundle = intent.getExtras();
        // With no extras the flag keeps its current value, which is false for a new instance.
        if (bundle != null)
            isFacebookLogOut = bundle.getBoolean("isFacebookLoginOut");
    }

    private void showProgressDialog() {
        DialogUtils.alertProgress(this, getResources().getString(R.string.loading_message));
    }

    private void loginOrRegisterWithFacebookAccount() {
        // The raw access-token string and savedEmail are the two values the backend sign-up
        // receives.
        final String token = facebookAccessToken.getToken();
        Log.i(TAG, "==token present: " + !TextUtils.isEmpty(token));
        APIClientX.RegistrationAPI.signUpWithFacebook(savedEmail, token, facebookSignInListener);
    }
    
    private void showAlertError() {
        dismissProgressAndUnlockEvent();
        DialogUtils.alert(this, R.string.alert_oops, R.string.alert_facebook_extract_failed, R.string.alert_ok);
    }

    /**
     * Both profile branches end here. The flow controller is told to open the Facebook profile for
     * editing, and it then chooses the next screen itself.
     */
    private void handleOnSignInSuccess() {
        DialogUtils.dismissProgress(this);
        unlockEvent();
        flowController.saveInfo("is_edit_facebook_profile", Boolean.TRUE.toString());
        flowController.showScreenAfterSigningInOrSigningUp(this);
    }
    
    //When loggin out facebook.
    @Subscribe
    public void handleFacebookLoginOutEvent(FacebookLoginOutEvent evt) {
        // The flag is read only in onCreate.
        isFacebookLogOut = true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, facebookCallback would never receive the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    
    /**
     * The flag is stored as the string "true" or "false" under is_sign_in_step for the
     * registration screen to read.
     */
    private void navigateToRegistrationActivity(boolean isSigninIn) {
        flowController.saveInfo("is_sign_in_step", String.valueOf(isSigninIn));
        flowController.showScreen(this, ActivityFlowOptions.REGISTRATION_ACTIVITY, true, null);
    }

    @Override
    public void onClick(View v) {
        // filter repeat click
        if (trylockEvent()) {
            switch (v.getId()) {
                case R.id.i_alrealdy_have_an_account_tv:
                    navigateToRegistrationActivity(true);
                    break;
                case R.id.sign_up_with_email_tv:
                    navigateToRegistrationActivity(false);
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Scales the background image so that it fills the screen.
     */
    private void setupMatrixForBackground() {
        Drawable d = backgroundIv.getDrawable();
        int imageWidth = d.getIntrinsicWidth();
        int imageHeight = d.getIntrinsicHeight();
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Cover scaling. Example: a 1080x1920 screen and a 1000x1000 image give scales of 1.08 and
        // 1.92, and the larger one, 1.92, makes the image fill the height and overflow the width.
        float widthScale = (float)dm.widthPixels/imageWidth;
        float heightScale = (float)dm.heightPixels/imageHeight;
        float maxScale = Math.max(widthScale, heightScale);
        
        Matrix matrix = new Matrix();
        // With the pivot at (0,0) the image grows from the top-left corner, so any overflow is cut
        // off on the right and bottom.
        matrix.postScale(maxScale, maxScale, 0, 0);
        backgroundIv.setImageMatrix(matrix);
    }
    
    /**
     * Shows the dialog for choosing the API server.
     */
    private View.OnClickListener onClickApiServerBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogFragment = ApiServerDialogFragment.newInstance(SigninSignupActivity.this, API_SERVER_DIALOG_TAG);
            dialogFragment.show(getFragmentManager(), null);
        }
    };

    @Override
    public void onClick(TextView textView, int which, int tag) {
        // The update prompt's buttons are {No, Yes}, so which 1 (Yes) opens the store link and
        // closes this screen, while No only dismisses the prompt.
        if(tag == GOOGLE_PLAY_DIALOG_TAG)
        {
            alertDialog.dismiss();
            if(which == 1)
            {
                PrometheusUtils.redirectToLink(this,
                        "http://redirect.vendor.example/store");
                finish();
            }
        }
        else if(tag == API_SERVER_DIALOG_TAG)
        {
            dialogFragment.dismiss();
        }
        else if(tag == QQ_INTEGRATION_DIALOG_TAG)
        {
            // The QQ dialog's buttons are sign in (0), sign up (1) and another option (2); index 2
            // takes no action here.
            if(which == 0)
                navigateToRegistrationActivity(true);
            else if(which == 1)
                navigateToRegistrationActivity(false);
        }
    }
    
    /**
     * Prompts the user to update when a newer app version is available.
     */
    @Subscribe
    public void versionCheckEventHandle(AppVersionCheckEvent event) {
        // Result 0 shows a single-button alert whose click always opens the store and finishes the
        // activity. Result 1 shows a No/Yes prompt that onClick handles under
        // GOOGLE_PLAY_DIALOG_TAG, and any other result does nothing.
        switch(event.getResult())
        {
        case 0:
            DialogUtils.alert(this, getString(R.string.alert_need_update), getString(R.string.alert_have_new_version), getString(R.string.alert_ok), new ShineDialogBuilder.OnClickOnShineDialog() {
                
                @Override
                public void onClick(TextView textView, int which, int tag) {
                    PrometheusUtils.redirectToLink(getContext(), "http://redirect.vendor.example/store");
                    finish();
                }
            });
            break;
        case 1:
            if (DialogUtils.shouldShowAlert(this)){
                alertDialog = new ShineDialogBuilder(SigninSignupActivity.this, new String[] {
                        getResources().getString(R.string.alert_no),
                        getResources().getString(R.string.alert_yes)}) 
                .setTitle(R.string.alert_need_update)
                .setMessage(R.string.alert_have_new_version)
                .setTag(GOOGLE_PLAY_DIALOG_TAG).createWrapper();
                // Not cancelable, so the prompt can only be closed by one of its two buttons.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
            break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        PrometheusUtils.resetTheCurrentDayValues();
        
        // The QQ dialog is rebuilt and shown on every resume for as long as the helper reports a
        // pending request.
        if(QQIntegrationHelper.getInstance().hasQQLaunchRequest())
        {
            alertDialog = new ShineDialogBuilder(SigninSignupActivity.this, 1, new String[] {
                    getResources().getString(R.string.alert_qq_integration_sign_in_title),
                    getResources().getString(R.string.alert_qq_integration_sign_up_title),
                    getResources().getString(R.string.alert_qq_integration_other_sign_in_title)}) 
            .setTitle(getResources().getString(R.string.alert_qq_integration_messages))
            .setTag(QQ_INTEGRATION_DIALOG_TAG).setMessage(null).createWrapper();
            alertDialog.show();
        }

    }
    
}
