/*
 * Runs the sign-in screen of the registration flow. It validates the typed email and password
 * locally, checks the network, and then chains three requests: login, user info and profile. Each
 * success handler starts the next request, and the last one hands control to the shared flow
 * controller. The savedEmail field is captured on submit and read back by the login response. A
 * shared text watcher keeps the Next button's enabled state in step with the fields, and field
 * contents round-trip through the flow controller under the two key constants.
 */
package com.obladex.prometheus.registration.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.loadingmodules.DataLoader;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.request.LoginRequestX;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.request.UserInfoRequestX;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.ValidateHelper;
import com.obladex.prometheus.widgets.ShineDialogBuilder.OnClickOnShineDialog;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

public class SignInFragment extends RegistrationFragment implements OnClickListener {
    /**
     * Keys under which saveFragmentInfo stores the field contents in the flow controller and
     * restoreFragmentInfo reads them back.
     */
    public static final String SIGN_IN_EMAIL = "sign_in_email";
    public static final String SIGN_IN_PWD = "sign_in_pwd";
    private EditText pwdEditText;
    private EditText emailEditText;
    private TextView forgotPwdTv;
    /**
     * Set in checkAndPostEvent before the login request is sent, then persisted with the auth
     * token when login succeeds.
     */
    private String savedEmail;
    private ActivityFlowController flowController;
    private ProgressBar signInProgressBar;
    private AlertDialogWrapper alertDialog;

    /**
     * First step of the chain. On any error the input is unlocked and an invalid email or password
     * alert is shown; the progress dialog is hidden only when the user taps OK.
     */
    private RequestListener<LoginRequestX> loginRequestListener = new RequestListener<LoginRequestX>() {

        @Override
        public void onErrorResponse(VolleyError error) {
                ShineRequestError shineError = (ShineRequestError) error;
                unLockEvent();
                DialogUtils.alert(getActivity(), getActivity().getString(R.string.alert_oops),
                        getActivity().getString(R.string.alert_invalid_email_password),
                        getActivity().getString(R.string.alert_ok),  new OnClickOnShineDialog() {
                    
                    @Override
                    public void onClick(TextView btn, int controlType, int dialogViewId) {
                        DialogUtils.dismissAlert();
                        hideDialog();                       
                    }
                });               
        }

        @Override
        public void onResponse(LoginRequestX response) {
           // Only a meta code of 1000 continues. The local database and one stored preference key
           // are reset before the new token is installed.
           if (response.metaMessage.getCode() == 1000) {
                DatabaseHelper.getHelper().resetDatabase();
                SharedPreferencesUtils.sharedInstance().reset("com.obladex.prometheus.services.GlobalRequestManager.launchapp");
                // The token is set on the shared API client and saved with the email before the
                // user-info request, the second step, is sent.
                PrometheusApi.getInstance().setAuthToken(response.authToken);
                UserX.saveEmailAndAuthtoken(savedEmail, response.authToken);               
                APIClientX.CommonAPI.downloadUserInfo(userInfoRequestListener);
            } else {
               // Any other code hides the progress, unlocks input and shows the same credentials
               // alert, this time without a click callback.
               hideDialog();
               unLockEvent();               
                DialogUtils.alert(getActivity(), getActivity().getString(R.string.alert_oops),
                        getActivity().getString(R.string.alert_invalid_email_password),
                        getActivity().getString(R.string.alert_ok));
            }
        }
    };
    
    /**
     * Third and last step of the chain: a returned profile is stored and sign-in completes; an
     * error unlocks input and goes to the shared failure dialog.
     */
    private RequestListener<ProfileRequestX> getProfileListener = new RequestListener<ProfileRequestX>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            unLockEvent();
            DialogUtils.handleFailedRequest(getActivity(), (ShineRequestError) error);
            
        }

        @Override
        public void onResponse(ProfileRequestX response) {
            ProfileService.getInstance().saveOrUpdate(response.profile);
            handleOnSignInSuccess();
        }
    };
    
    /**
     * Second step: stores the user id and email, saves the third-party accounts, marks
     * "req_userinfo" as loaded, then requests the profile for that user id.
     */
    private RequestListener<UserInfoRequestX> userInfoRequestListener = new RequestListener<UserInfoRequestX>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            ShineRequestError shineError = (ShineRequestError) error;
            DialogUtils.handleFailedRequest(getActivity(), shineError);
            unLockEvent();
        }

        @Override
        public void onResponse(UserInfoRequestX response) {            
            UserX.saveUserFromServer(response.userId, response.email);           
            SocialProfileService.getDefault().saveThirdParties(response.thirdParties);
            DataLoader.sharedInstance().hasLoaded("req_userinfo");
            APIClientX.CommonAPI.loadProfile(response.userId, getProfileListener);            
        }
     };
     
     /**
      * Ends a successful chain. It hides the progress and unlocks input, records
      * "is_edit_facebook_profile" as false in the flow info, then lets the flow controller choose
      * the next screen.
      */
     private void handleOnSignInSuccess() {
         hideDialog();
         unLockEvent();
         flowController.saveInfo("is_edit_facebook_profile", Boolean.FALSE.toString());
         flowController.showScreenAfterSigningInOrSigningUp(getActivity());
     }
    
    public static SignInFragment newInstance() {
        return new SignInFragment();
    }
    
    /**
     * Network alert whose single OK button only dismisses it.
     */
    private void showNetworkErrorDialog() {
        DialogUtils.alert(getActivity(), getString(R.string.alert_network_error),
                getString(R.string.alert_network_error_msg), getString(R.string.alert_ok),
                new OnClickOnShineDialog() {

                    @Override
                    public void onClick(TextView btn, int controlType, int dialogViewId) {
                        DialogUtils.dismissAlert();
                    }
                });
    }

    /**
     * Entry point for Next and for the keyboard's Go action on the password field.
     */
    @Override
    public void checkAndPostEvent() {
        savedEmail = emailEditText.getText().toString();
        String pwd = pwdEditText.getText().toString();
        // email address must be formatted
        boolean isValidEmailAddress = ValidateHelper.isValidEmailAddress(savedEmail);
        boolean isValidTypePwd = ValidateHelper.isValidTypePassword(pwd);
        boolean isValidLengthPwd = ValidateHelper.isValidLengthPassword(pwd);
        
        // All three checks run, so every failing field gets an error. Email takes focus when
        // invalid; the password field takes focus only if the email passed. Example: valid email
        // with a password failing only the length rule gives the password field the length error
        // and focus.
        if (!isValidEmailAddress || !isValidTypePwd || !isValidLengthPwd) {
            if (!isValidEmailAddress) {
                emailEditText.setError(getString(R.string.error_invalid_email));
                emailEditText.requestFocus();
            }
            if (!isValidTypePwd) {
                pwdEditText.setError(getString(R.string.error_invalidtype_password));
                if(isValidEmailAddress)
                    pwdEditText.requestFocus();
            }
            if (!isValidLengthPwd) {
                // When both password checks fail, this length message replaces the type message,
                // because setError keeps only the latest error.
                pwdEditText.setError(getString(R.string.error_invalidength_password));
                if(isValidEmailAddress)
                    pwdEditText.requestFocus();
            }
            // Each early exit unlocks input. The request path stays locked until a response
            // handler ends the chain.
            unLockEvent();
            return;
        }
        
        // Checked only after local validation, so field errors still show while offline.
        if (!PrometheusUtils.isNetworkAvailable()) {
            showNetworkErrorDialog();
            unLockEvent();
            return;
        }
        showDialog();
        APIClientX.RegistrationAPI.login(savedEmail, pwd, loginRequestListener);
    }

    @Override
    public void cleanFragment() {
        emailEditText.setText("");
        pwdEditText.setText("");
    }

    @Override
    public void onPause() {
        // Re-enables Next whenever the fragment pauses, undoing any disabled state set by
        // considerDisableNextBtn.
        enabledNextBtn(true);
        super.onPause();
    }

    /**
     * Enables Next only when the email passes validation and the password is non-empty. The full
     * password rules are enforced only on submit. The guard makes this a no-op until both fields
     * exist.
     */
    protected void considerDisableNextBtn() {
        if (emailEditText != null && pwdEditText != null) {
            String email = emailEditText.getText().toString();
            String pwd = pwdEditText.getText().toString();
            boolean shouldDisableNextBtn = !(ValidateHelper.isValidEmailAddress(email) && !TextUtils
                    .isEmpty(pwd));
            enabledNextBtn(!shouldDisableNextBtn);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime and unregistered in onDestroy, not tied to
        // the view.
        PrometheusBus.main.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_layout, null, false);
        emailEditText = (EditText) view.findViewById(R.id.sign_in_email_edit);
        pwdEditText = (EditText) view.findViewById(R.id.sign_in_pwd_edit);

        // The Go action on the password field submits the form and consumes the event; any other
        // action or view returns false so default handling runs.
        pwdEditText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_GO == actionId) {
                    int id = v.getId();
                    if (id == R.id.sign_in_pwd_edit) {
                        checkAndPostEvent();
                        return true;
                    }
                }
                return false;
            }
        });

        // One watcher on both fields, so any edit re-evaluates the Next button.
        emailEditText.addTextChangedListener(textWatcher);
        pwdEditText.addTextChangedListener(textWatcher);

        signInProgressBar = (ProgressBar) view.findViewById(R.id.sign_in_progress_bar);

        forgotPwdTv = (TextView) view.findViewById(R.id.sign_in_forgot_password_tv);
        forgotPwdTv.setOnClickListener(this);

        // Obtained here, so the save, restore and success paths that use it need the view to have
        // been created first.
        flowController = ActivityFlowController.sharedController();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PrometheusBus.main.unregister(this);
    }

    @Override
    public void onResume() {
        // Focus moves to the email field on each resume, and the keyboard opens only if that focus
        // request succeeds.
        if (emailEditText.requestFocus()) {
         ((BaseFragmentActivity)getActivity()).showKeyboard();
        }

        super.onResume();
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            considerDisableNextBtn();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    @Override
    public void restoreFragmentInfo() {
        // Missing keys default to "". Setting the text also fires the watcher, and the cursor is
        // placed after the email.
        String email = flowController.getInfo(SIGN_IN_EMAIL, "");
        String password = flowController.getInfo(SIGN_IN_PWD, "");

        emailEditText.setText(email);
        pwdEditText.setText(password);
        // A null email puts the cursor at 0 instead of calling length().
        emailEditText.setSelection(email == null ? 0 : email.length());
        considerDisableNextBtn();
    }

    @Override
    public void saveFragmentInfo() {
        // Stores the raw field text as typed, so the next restore shows exactly this.
        String email = emailEditText.getText().toString();
        String password = pwdEditText.getText().toString();

        flowController.saveInfo(SIGN_IN_EMAIL, email);
        flowController.saveInfo(SIGN_IN_PWD, password);
    }

    @Override
    public void onClick(View v) {
        // Only the forgot-password link is handled; it opens the reset-password activity through
        // the flow controller.
        int i = v.getId();
        if (i == R.id.sign_in_forgot_password_tv) {
            ActivityFlowController.sharedController().showScreen(getActivity(),
                    ActivityFlowOptions.RESET_PASSWORD_ACTIVITY, true, null);

        }
    }

}
