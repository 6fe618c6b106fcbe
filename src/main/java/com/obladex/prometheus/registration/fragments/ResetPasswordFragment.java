/*
 * Collects an email address and posts a password reset request. On submit the address is
 * lowercased and validated: a valid one sends the request and shows the loading dialog, an invalid
 * one gets an error on the field. The response listener either moves the ResetPasswordActivity to
 * its sent step or shows an error dialog. A text watcher keeps the host's next button enabled only
 * while the text is a valid address, and the typed email is saved to and restored from
 * ActivityFlowController across pause and resume.
 */
package com.obladex.prometheus.registration.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.ResetPasswordStepOptions;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.registration.ResetPasswordActivity;
import com.obladex.prometheus.request.ResetPasswordRequest;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.ValidateHelper;

import java.util.Locale;

public class ResetPasswordFragment extends RegistrationFragment {
    private EditText emailEditText;
    private String cacheEmail;

    /**
     * The email goes in a plain field, not the arguments; onResume uses it to prefill the input.
     */
    public static ResetPasswordFragment newInstance(String cacheEmail) {
        ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
        resetPasswordFragment.cacheEmail = cacheEmail;
        return resetPasswordFragment;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void checkAndPostEvent() {
        String email = emailEditText.getText().toString().toLowerCase(Locale.ROOT);
        if (ValidateHelper.isValidEmailAddress(email)) {
            APIClientX.RegistrationAPI.resetPassword(email, "YOUR_APP_ID", resetPasswordRequestListener);
            showDialog();
        } else {
            // Releasing the host's lock lets the user submit again after fixing the address; on
            // the valid path the listener releases it when the response arrives.
            unLockEvent();
            emailEditText.setError(getString(R.string.error_invalid_email));
            emailEditText.requestFocus();
        }
    }

    /**
     * Both callbacks release the lock and hide the loading dialog before acting on the result.
     */
    private RequestListener<ResetPasswordRequest> resetPasswordRequestListener = new RequestListener<ResetPasswordRequest>() {

        @Override
        public void onResponse(ResetPasswordRequest userLoginRequest) {
            unLockEvent();
            hideDialog();
            sendResetPasswordSuccess();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w("ResetPasswordActivity", PrometheusUtils
                    .parsingVolleyError(error));
            // The cast assumes every error passed to this listener is a ShineRequestError.
            ShineRequestError shineError = (ShineRequestError) error;
            unLockEvent();
            hideDialog();
            // A 400 status in the custom response is shown as "no associated account". Any other
            // error, including one without a custom response, gets the generic network alert.
            if (shineError.customNetworkResponse != null
                    && shineError.customNetworkResponse.statusCode == 400) {
                DialogUtils.alert(getActivity(), R.string.alert_oops,
                        R.string.alert_not_associted_account, R.string.alert_ok);

            } else {
                DialogUtils.alertNetworkError(getActivity());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View userProfileView = inflater.inflate(
                R.layout.fragment_sign_in_reset_password_layout, null, false);
        emailEditText = (EditText) userProfileView
                .findViewById(R.id.sign_in_email_edit);
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // The keyboard's GO action on the email field runs the same submit path as
                        // checkAndPostEvent.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            if (v.getId() == R.id.sign_in_email_edit) {
                                ResetPasswordFragment.this.checkAndPostEvent();
                                return true;
                            }
                        }
                        return false;
                    }

                });
        emailEditText.addTextChangedListener(textWatcher);
        signInProgressBar = (ProgressBar) userProfileView
                .findViewById(R.id.sign_in_progress_bar);

        if (savedInstanceState != null) {
            // Restores cacheEmail only from a saved bundle that carries the "sign_in_email" key.
            cacheEmail = savedInstanceState.getString("sign_in_email");

        }

        return userProfileView;
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            considerDisableNextBtn();
        }
    };

    /**
     * Re-run after every edit, on resume and on restore, so the next button always reflects
     * whether the current raw text is a valid address.
     */
    protected void considerDisableNextBtn() {
        if (emailEditText != null) {
            enabledNextBtn(ValidateHelper.isValidEmailAddress(emailEditText
                    .getText().toString()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause has saved the email, and leaves the next button enabled when
        // this screen is left.
        enabledNextBtn(true);
    }

    @Override
    public void onResume() {

        // The input is focused and the keyboard shown, then the field is filled from cacheEmail.
        // super.onResume comes last and calls restoreFragmentInfo, which sets the text again from
        // ActivityFlowController, so a saved value replaces the cached one.
        boolean hasRequestFocus = emailEditText.requestFocus();
        if (hasRequestFocus) {
            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            activity.showKeyboard();
        }

        emailEditText.setText(cacheEmail);
        if (cacheEmail != null) {
            emailEditText.setSelection(cacheEmail.length());
        }
        considerDisableNextBtn();

        super.onResume();
    }

    @Override
    public void saveFragmentInfo() {
        String email = emailEditText.getText().toString();
        ActivityFlowController.sharedController().saveInfo("sign_in_email", email);
    }

    @Override
    public void restoreFragmentInfo() {
        String email = ActivityFlowController.sharedController().getInfo(
                "sign_in_email",
                "");
        emailEditText.setText(email);
        // Moves the cursor to the end of the restored text, or to 0 when getInfo returns null.
        emailEditText.setSelection(email == null ? 0 : email.length());
        considerDisableNextBtn();
    }

    /**
     * The host must be a ResetPasswordActivity; it moves on to the RESET_PASSWORD_SENT step.
     */
    protected void sendResetPasswordSuccess() {
        ResetPasswordActivity resetPasswordActivity = ((ResetPasswordActivity) getActivity());
        resetPasswordActivity
                .fragmentFinishedAndGoToNextStep(ResetPasswordStepOptions.RESET_PASSWORD_SENT);
    }
}
