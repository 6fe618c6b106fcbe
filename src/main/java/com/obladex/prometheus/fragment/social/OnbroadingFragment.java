/*
 * Onboarding screen hosted in HomeScreenActivity that lets the user link a Facebook account or
 * skip it. Tapping connect shows progress and starts a Facebook login. The result arrives in
 * onActivityResult, passes through callbackManager to facebookCallback, and the resulting token is
 * sent to the link API. A 200 reply registers this fragment as a user-info observer and reloads
 * user info. onNotify then opens OnboardingActivity when already connected, or switches to the
 * connected view with its start button. Skipping Facebook or pressing start opens
 * OnboardingActivity directly.
 */
package com.obladex.prometheus.fragment.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obladex.prometheus.HomeScreenActivity;
import com.obladex.prometheus.OnboardingActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.fragment.home.HomeFragment;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.request.FacebookRequest;
import com.obladex.prometheus.services.GlobalRequestManager;
import com.obladex.prometheus.utils.DialogUtils;

import java.util.Arrays;

public class OnbroadingFragment extends HomeFragment implements View.OnClickListener, GlobalRequestManager.UserInfoRequestObserver {

    private static final String ONBROADING_IS_CONNECTED = "isConnected";
    private View connectLayout;
    private TextView letsStartView;
    private boolean isConnected;
    private String facebookAccessToken;
    /**
     * Created with the fragment. The same instance is used for registerCallback and for forwarding
     * activity results, which keeps the login result routed to facebookCallback.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();


    private void beginOnbroading() {
        // Relies on context, which onCreate assigns from the host activity.
        Intent intent = new Intent(context, OnboardingActivity.class);
        context.startActivity(intent);
    }

    private RequestListener<FacebookRequest> facebookLinkListener = new RequestListener<FacebookRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(context);
            // Assumes every error is a ShineRequestError. A missing custom response is shown as a
            // network error. Status 400 means the Facebook account is linked to another account.
            // Any other status gets the generic alert.
            ShineRequestError requestError = (ShineRequestError) error;
            if (requestError.customNetworkResponse != null) {
                if (requestError.customNetworkResponse.statusCode == 400) {
                    DialogUtils.alert(context, R.string.alert_oops, R.string.alert_social_already_link_to_another_account, R.string.alert_ok);
                } else {
                    DialogUtils.alertUnexpectedError(context);
                }
            } else {
                DialogUtils.alert(context, R.string.alert_network_error, R.string.alert_network_error_msg, R.string.alert_ok);
            }

        }

        @Override
        public void onResponse(FacebookRequest response) {
            // On 200 the progress dialog is left open, and onNotify dismisses it after the user
            // info loads. The observer is added before loading starts, so the completion cannot be
            // missed.
            if (response.getStatusCode() == 200) {
                GlobalRequestManager.getDefault().addUserInfoRequestObserver(OnbroadingFragment.this);
                GlobalRequestManager.getDefault().clearTimesRecord();
                GlobalRequestManager.getDefault().loadUserInfo(true, null);
            } else {
                DialogUtils.dismissProgress(context);
                DialogUtils.alert(context, R.string.alert_oops, R.string.alert_invalid_facebook_email, R.string.alert_ok);
            }

        }

    };


    /**
     * Receives the login started in connectToFacebook, through onActivityResult and callbackManager.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            // The token is kept in a field, because linkFacebookAccount reads it from there.
            facebookAccessToken = loginResult.getAccessToken().getToken();
            linkFacebookAccount();
        }

        @Override
        public void onCancel() {
            // Cancel and error both end in the same dismiss-and-alert path.
            showAlertError();
        }

        @Override
        public void onError(FacebookException error) {
            showAlertError();
        }
    };


    /**
     * The connection flag is passed through the arguments bundle and read back in onCreate.
     */
    public static OnbroadingFragment newInstance(boolean connect) {
        OnbroadingFragment fragment = new OnbroadingFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ONBROADING_IS_CONNECTED, connect);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void connectToFacebook() {
        // The progress dialog opened here is closed by showAlertError, by the link error and
        // non-200 paths, or by onNotify.
        DialogUtils.alertProgress(context, getResources().getString(R.string.signin_loading_message));
        // Runs on every tap, registering facebookCallback again on the shared LoginManager with
        // this fragment's callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        // Passing this fragment sends the login result to this fragment's onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_friends", "public_profile", "email"));
    }

    private void showAlertError() {
        DialogUtils.dismissProgress(context);
        DialogUtils.alert(context, R.string.alert_oops, R.string.alert_facebook_extract_failed, R.string.alert_ok);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, facebookCallback would never be called and the progress dialog
        // would stay open.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_with_facebook_tv: {
                connectToFacebook();
            }
            break;
            // Skipping Facebook goes straight to onboarding, with no link or user reload.
            case R.id.dont_have_facebook_tv: {
                beginOnbroading();
            }
            break;
            case R.id.let_go_tv: {
                beginOnbroading();
            }
            break;


        }
    }

    /**
     * Sends the token saved by facebookCallback. The reply goes to facebookLinkListener.
     */
    private void linkFacebookAccount() {
        APIClient.RegistrationAPI.linkFacebook(facebookAccessToken, facebookLinkListener);
    }


    /**
     * Exactly one of the two areas is visible: the connect box when not connected, the start
     * button when connected.
     */
    private void initViewDisplay() {
        if (isConnected) {
            connectLayout.setVisibility(View.GONE);
            letsStartView.setVisibility(View.VISIBLE);
        } else {
            connectLayout.setVisibility(View.VISIBLE);
            letsStartView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a HomeScreenActivity host, or the cast fails. The context field itself comes
        // from HomeFragment.
        context = (HomeScreenActivity) getActivity();
        Bundle arguments = getArguments();
        if (arguments != null) {
            isConnected = arguments.getBoolean(ONBROADING_IS_CONNECTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ob_connect, null, false);
        connectLayout = view.findViewById(R.id.ob_not_connected_box);
        letsStartView = (TextView) view.findViewById(R.id.let_go_tv);
        view.findViewById(R.id.connect_with_facebook_tv).setOnClickListener(this);
        view.findViewById(R.id.dont_have_facebook_tv).setOnClickListener(this);
        letsStartView.setOnClickListener(this);
        // The first display follows the flag from the arguments. onNotify may switch it later.
        initViewDisplay();
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters here too, so an observer left after a failed load or an unfinished link does
        // not outlive the fragment.
        GlobalRequestManager.getDefault().removeUserInfoRequestObserver(this);
        super.onDestroy();
    }

    @Override
    public void onNotify(GlobalRequestManager.UserInfoLoadingEvent event) {
        DialogUtils.dismissProgress(context);
        if (event.result) {
            User.saveOrUpdate(User.getCurrentUser());
            GlobalRequestManager.getDefault().removeUserInfoRequestObserver(this);
            // Created connected: a successful reload opens onboarding at once. Created not
            // connected: it switches to the start-button view, and the user continues from there.
            if (isConnected) {
                Intent intent = new Intent(context, OnboardingActivity.class);
                context.startActivity(intent);
            } else {
                isConnected = true;
                initViewDisplay();
            }
        } else {
            // After a failed load the observer stays registered until a later success or
            // onDestroy.
            DialogUtils.alertUnexpectedError(context);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
