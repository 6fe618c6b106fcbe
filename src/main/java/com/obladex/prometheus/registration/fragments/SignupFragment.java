/*
 * Runs the sign-up screen of the registration flow. The email is lowercased and checked together
 * with the password one rule at a time, and then the network is checked. A sign-up request
 * follows. On success the auth token is stored and a default settings map is uploaded. The
 * settings response saves default settings locally, logs a success event and hands off to the flow
 * controller. Each sign-up failure logs a failed event, and field contents round-trip through the
 * flow controller under the two key constants.
 */
package com.obladex.prometheus.registration.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.request.SettingsRequest;
import com.obladex.prometheus.request.SignupRequestX;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.ValidateHelper;
import com.obladex.prometheus.widgets.ShineDialogBuilder.OnClickOnShineDialog;

import java.util.Locale;

public class SignupFragment extends RegistrationFragment {
    /**
     * Keys used by saveFragmentInfo and restoreFragmentInfo in the shared flow controller.
     */
    public static final String SIGN_UP_EMAIL = "sign_up_email";
    public static final String SIGN_UP_PWD = "sign_up_pwd";
    private EditText editEmail;
    private EditText editPassword;
    /**
     * Lowercased copy of the typed email, kept so the sign-up response can save it with the token.
     */
    private String mEmail;
    private String mPassword;
    private ActivityFlowController flowController;
    private RequestListener<SettingsRequest> settingsRequestListener;

    public SignupFragment() {

        // Built in the constructor and used only after a successful sign-up. Its error path just
        // shows the shared failure dialog.
        settingsRequestListener = new RequestListener<SettingsRequest>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.handleFailedRequest(getActivity(), (ShineRequestError) error);
            }

            @Override
            public void onResponse(SettingsRequest request) {
                // Final step: the progress is dismissed and Settings.defaultSettings is saved
                // locally. A success event is logged, the facebook-profile flag is recorded as
                // false, and the flow controller picks the next screen.
                DialogUtils.dismissProgress(getActivity());
                QueryManager.getInstance().save(Settings.defaultSettings());
                UserEventManager.sharedInstance().logSuccessEvent("m_evlaria_login_signup");
                flowController.saveInfo("is_edit_facebook_profile", Boolean.FALSE.toString());
                flowController.showScreenAfterSigningInOrSigningUp(getActivity());
            }
        };
    }

    /**
     * Any transport error is shown as an account-already-used alert whose OK button only dismisses
     * it. Input is unlocked, the progress is hidden and a failed event is logged.
     */
    private RequestListener<SignupRequestX> signupListener = new RequestListener<SignupRequestX>() {

        @Override
        public void onErrorResponse(VolleyError error) {

            ShineRequestError shineError = (ShineRequestError) error;
            unLockEvent();
            DialogUtils.alert(getActivity(), getActivity().getString(R.string.alert_oops),
                    getActivity().getString(R.string.alert_someone_else_has_used_account),
                    getActivity().getString(R.string.alert_ok), new OnClickOnShineDialog() {

                        @Override
                        public void onClick(TextView btn, int controlType, int dialogViewId) {
                            DialogUtils.dismissAlert();
                        }
                    });
            hideDialog();
            UserEventManager.sharedInstance().logFailedEvent("m_evlaria_login_signup");
        }

        @Override
        public void onResponse(SignupRequestX response) {
            // Input is unlocked on every response, before the code is checked.
            unLockEvent();
            // Only a code of 1000 continues. The token is installed and saved with the lowercased
            // email, and then the default settings map is uploaded as the next step.
            if (response.metaMessage.getCode() == 1000) {
                PrometheusApi.getInstance().setAuthToken(response.authToken);
                UserX.saveEmailAndAuthtoken(mEmail, response.authToken);
                APIClientX.CommonAPI.updateSettings(Settings.defaultSettingsMap(),
                        settingsRequestListener);
            } else {
                // Any other code shows the server's own message and logs a failed event.
                hideDialog();
                DialogUtils.alert(getActivity(), getActivity().getString(R.string.alert_oops),
                        response.metaMessage.getMessage(), getActivity().getString(R.string.alert_ok));
                UserEventManager.sharedInstance().logFailedEvent("m_evlaria_login_signup");
            }
        }
    };

    public static SignupFragment newInstance() {
        return new SignupFragment();
    }
    
    private void showNetworkErrorDialog() {
        DialogUtils.alertNetworkError(getActivity());
    }

    @Override
    public void checkAndPostEvent() {
        // Unlocked up front, so every branch below, including the one that sends the request,
        // leaves input unlocked. Old field errors are cleared first so only the new result shows.
        unLockEvent();
        editEmail.setError(null);
        editPassword.setError(null);

        // Locale.ROOT makes the lowercasing independent of the device language, for example the
        // Turkish dotted and dotless i.
        mEmail = editEmail.getText().toString().toLowerCase(Locale.ROOT);

        mPassword = editPassword.getText().toString();

        // The checks stop at the first failure, so only one error shows at a time. Example: an
        // invalid email with a short password marks only the email field.
        if (!ValidateHelper.isValidEmailAddress(mEmail)) {
            editEmail.setError(getString(R.string.error_invalid_email));
            editEmail.requestFocus();
        } else if (!ValidateHelper.isValidTypePassword(mPassword)) {
            editPassword.setError(getString(R.string.error_invalidtype_password));
            editPassword.requestFocus();
        } else if (!ValidateHelper.isValidLengthPassword(mPassword)) {
            editPassword.setError(getString(R.string.error_invalidength_password));
           editPassword.requestFocus();
        } else if (!PrometheusUtils.isNetworkAvailable()) {
            showNetworkErrorDialog();
        } else {
            showDialog();
            APIClientX.RegistrationAPI.signup(mEmail, mPassword,
                    signupListener);
        }
    }

    @Override
    public void cleanFragment() {
        editEmail.setText("");
        editPassword.setText("");
    }

    /**
     * Same rule as sign-in: Next is enabled for a valid email and any non-empty password. It does
     * nothing until both fields exist.
     */
    protected void considerDisableNextBtn() {
        if (editEmail != null && editPassword != null) {
            String email = editEmail.getText().toString();
            String password = editPassword.getText().toString();
            boolean shouldDisableNextBtn = !(ValidateHelper.isValidEmailAddress(email) && !TextUtils
                    .isEmpty(password));
            enabledNextBtn(!shouldDisableNextBtn);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flow controller acquired at creation. The screen-view event is logged on every onCreate,
        // including recreation.
        flowController = ActivityFlowController.sharedController();
        UserEventManager.sharedInstance().logEvent("m_evlaria_signup_account");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, null, false);

        editEmail = (EditText) view.findViewById(R.id.sign_up_email_edit);
        editPassword = (EditText) view.findViewById(R.id.sign_up_pwd_edit);

        // The Go action on the password field submits the form and consumes the event; other
        // actions fall through with false.
        editPassword.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_GO == actionId) {
                    int id = v.getId();
                    if (id == R.id.sign_up_pwd_edit) {
                        checkAndPostEvent();
                        return true;
                    }
                }
                return false;
            }
        });

        // One shared watcher on both fields re-evaluates the Next button on each edit.
        editEmail.addTextChangedListener(textWatcher);
        editPassword.addTextChangedListener(textWatcher);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-enables Next after the base pause, undoing any disabled state set by
        // considerDisableNextBtn.
        enabledNextBtn(true);
    }

    @Override
    public void onResume() {
        // The keyboard opens only if the email field actually takes focus.
        if (editEmail.requestFocus()) {
            ((BaseFragmentActivity)getActivity()).showKeyboard();
        }
        super.onResume();
    }

    /**
     * Only afterTextChanged does work; the other callbacks are empty.
     */
    TextWatcher textWatcher = new TextWatcher() {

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
        // Missing keys default to "". Setting the text fires the watcher, and the cursor is placed
        // at the end of the email, or at 0 for null.
        String email = flowController.getInfo(SIGN_UP_EMAIL, "");
        String password = flowController.getInfo(SIGN_UP_PWD, "");
        editEmail.setText(email);
        editPassword.setText(password);
        editEmail.setSelection(email == null ? 0 : email.length());
        considerDisableNextBtn();
    }

    @Override
    public void saveFragmentInfo() {
        // Stores the raw text, so the email keeps its typed case here; lowercasing happens only on
        // submit.
        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();
        flowController.saveInfo(SIGN_UP_EMAIL, email);
        flowController.saveInfo(SIGN_UP_PWD, password);
    }
}
