/*
 * Collects a new password twice during a password reset, checks both entries and sends them with
 * the reset token through APIClientX.RegistrationAPI.changePassword. A single TextWatcher on both
 * fields enables the next button only while neither field is empty. On a successful response the
 * email is saved under "sign_in_email", the fields are cleared and the host activity moves to
 * RESET_PASSWORD_SUCCESS. A failed response opens a dialog whose click leads to the sign-in
 * screen, and a network error opens a network alert. saveFragmentInfo and restoreFragmentInfo
 * carry the passwords, email and token through the shared ActivityFlowController, and restore
 * needs onCreateView to have run first.
 */
package com.obladex.prometheus.registration.fragments;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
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
import com.obladex.prometheus.enums.ResetPasswordStepOptions;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.registration.ResetPasswordActivity;
import com.obladex.prometheus.request.ChangePasswordRequest;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.ValidateHelper;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

public class ChangePasswordFragment extends RegistrationFragment implements ShineDialogBuilder.OnClickOnShineDialog {
    public static final String TAG = "ChangePasswordFragment";
    /**
     * Keys under which saveFragmentInfo writes this screen's state to the flow controller and
     * restoreFragmentInfo reads it back.
     */
    public static final String EMAIL_KEY = "change_password_email";
    public static final String RESET_PWD_TOKEN_KEY = "change_password_token";
    public static final String NEW_PWD_KEY = "change_password_new_password";
    public static final String CONFIRM_NEW_PWD_KEY = "change_password_confirm_new_password";

    private AlertDialogWrapper alertDialog;
    private TextView messageTv;
    private EditText pwdEditText;
    private EditText confirmPwdEditText;

    private String email;
    private String token;

    private ActivityFlowController flowController;

    public ChangePasswordFragment() {
    }

    /**
     * Email and token are kept only in instance fields, so saveFragmentInfo is what copies them
     * into the flow controller.
     */
    public static ChangePasswordFragment newInstance(String email, String token) {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        changePasswordFragment.email = email;
        changePasswordFragment.token = token;
        return changePasswordFragment;
    }

    private String getResourceStr(int stringId) {
        Resources resources = getResources();
        return resources.getString(stringId);
    }

    private CharSequence getBoldStrForEmail(String email) {
        return "<strong>" + email + "</strong>";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View changePasswordView = inflater.inflate(R.layout.fragment_sign_in_retype_password_layout, null, false);
        pwdEditText = (EditText) changePasswordView.findViewById(R.id.sign_in_pwd_edit);
        confirmPwdEditText = (EditText) changePasswordView.findViewById(R.id.sign_in_confirm_pwd_edit);
        // Pressing Go on the confirm field submits the same way the next button does; returning
        // true consumes the action, and any other action falls through to default handling.
        confirmPwdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO && v.getId() == R.id.sign_in_confirm_pwd_edit) {
                    checkAndPostEvent();
                    return true;
                }
                return false;
            }
        });
        pwdEditText.addTextChangedListener(textWatcher);
        confirmPwdEditText.addTextChangedListener(textWatcher);
        // signInProgressBar is an inherited field and is assigned here from this layout.
        signInProgressBar = (ProgressBar) changePasswordView.findViewById(R.id.sign_in_progress_bar);
        messageTv = (TextView) changePasswordView.findViewById(R.id.sign_in_message_tv);

        // saveFragmentInfo and restoreFragmentInfo both use this controller, so they depend on
        // this view having been created.
        flowController = ActivityFlowController.sharedController();
        return changePasswordView;
    }

    /**
     * One watcher serves both fields, so an edit to either one re-evaluates the button state.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            considerDisableNextBtn();
        }
    };

    /**
     * The null checks skip the update until the views exist; for example, "abc" with an empty
     * confirm field disables the button.
     */
    protected void considerDisableNextBtn() {
        if (pwdEditText != null && confirmPwdEditText != null) {
            boolean isEnable = true;
            if (TextUtils.isEmpty(pwdEditText.getText()) || TextUtils.isEmpty(confirmPwdEditText.getText())) {
                isEnable = false;
            }
            enabledNextBtn(isEnable);
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void checkAndPostEvent() {
        // Clears the errors left from the previous attempt before validating again.
        confirmPwdEditText.setError(null);
        pwdEditText.setError(null);
        String firstPwdStr = pwdEditText.getText().toString();
        String confirmStr = confirmPwdEditText.getText().toString();

        // Both strings must pass both the type check and the length check before they are
        // compared.
        boolean isPassWordFormatRight = ValidateHelper.isValidTypePassword(firstPwdStr);
        boolean isLengthPwdRight = ValidateHelper.isValidLengthPassword(firstPwdStr);
        boolean isConfirmFormatRight = ValidateHelper.isValidTypePassword(confirmStr);
        boolean isLengthConfirmRight = ValidateHelper.isValidLengthPassword(confirmStr);

        if (isPassWordFormatRight && isLengthPwdRight && isLengthConfirmRight && isConfirmFormatRight) {

            if (firstPwdStr.equals(confirmStr)) {
                // The request is sent first and the progress dialog is shown straight after; the
                // listener hides it when a response or an error arrives.
                APIClientX.RegistrationAPI.changePassword(firstPwdStr, confirmStr, token,
                        changePasswordListener);
                showDialog();
            } else {
                confirmPwdEditText.setError(getString(R.string.error_confirm_password));
                confirmPwdEditText.requestFocus();
            }
        } else {
            // Only the first failing check gets an error, in this order: password type, password
            // length, confirm type, confirm length; for example, a valid password with a confirm
            // that is too short marks only the confirm field with the length error.
            if (!isPassWordFormatRight) {
                pwdEditText.setError(getString(R.string.error_invalidtype_password));
            } else if (!isLengthPwdRight) {
                pwdEditText.setError(getString(R.string.error_invalidength_password));
            } else if (!isConfirmFormatRight) {
                confirmPwdEditText.setError(getString(R.string.error_invalidtype_password));
            } else {
                confirmPwdEditText.setError(getString(R.string.error_invalidength_password));
            }
        }

        // Runs on every path, including right after the request is sent.
        unLockEvent();
    }

    private RequestListener<ChangePasswordRequest> changePasswordListener = new RequestListener<ChangePasswordRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, PrometheusUtils.parsingVolleyError(error));
            hideDialog();
            unLockEvent();

            DialogUtils.alertNetworkError(getActivity());
        }

        @Override
        public void onResponse(ChangePasswordRequest response) {
            unLockEvent();
            hideDialog();
            // When requestIsOK is false, a dialog is built with this fragment as its delegate, so
            // its button ends in onClick and the sign-in screen.
            if (response.requestIsOK()) {
                changePasswordSuccess();
            } else {
                alertDialog = new ShineDialogBuilder(getActivity(), new String[]{getString(R.string.alert_ok)})
                        .setTitle(R.string.alert_oops).setMessage(R.string.error_request_fail)
                        .setDelegate(ChangePasswordFragment.this).createWrapper();
                alertDialog.show();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown only if the field accepted focus; the cast needs the host to be a
        // BaseFragmentActivity.
        if (pwdEditText.requestFocus()) {
            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            activity.showKeyboard();
        }
    }

    @Override
    public void onPause() {
        // Leaves the next button enabled when the screen pauses, whatever the fields contain.
        enabledNextBtn(true);
        super.onPause();
    }

    @Override
    public void cleanFragment() {
        email = null;
        token = null;
        pwdEditText.setText("");
        confirmPwdEditText.setText("");
    }

    protected void changePasswordFailAndGoToSignInScreen() {
        // The email is saved before cleanFragment because cleanFragment sets it to null.
        ActivityFlowController.sharedController().saveInfo(
                "sign_in_email", email);
        cleanFragment();
        ((ResetPasswordActivity) getActivity()).goToSignInScreen();
    }

    protected void changePasswordSuccess() {
        ActivityFlowController.sharedController().saveInfo(
                "sign_in_email", email);
        // The same ordering applies here: saveInfo has to run before cleanFragment nulls the
        // email.
        cleanFragment();
        ((ResetPasswordActivity) getActivity()).fragmentFinishedAndGoToNextStep(ResetPasswordStepOptions.RESET_PASSWORD_SUCCESS);
    }

    @Override
    public void onClick(TextView numberDidClicked, int whichClicked, int position) {
        // alertDialog is the one built in the failed-response branch; any button in it leads to
        // the sign-in screen.
        alertDialog.dismiss();
        changePasswordFailAndGoToSignInScreen();
    }

    public void setEmail(String email) {
        this.email = email;
        // Needs messageTv, so it can only be called after onCreateView.
        messageTv.setText(
                Html.fromHtml(getResourceStr(R.string.sign_in_enter_new_password_msg) + " "
                        + getBoldStrForEmail(email)));
    }

    @Override
    public void restoreFragmentInfo() {
        // An entry that was never stored comes back as "" because of the default.
        final String newPwd = flowController.getInfo(NEW_PWD_KEY, "");
        final String confirmPwd = flowController.getInfo(CONFIRM_NEW_PWD_KEY, "");
        setEmail(flowController.getInfo(EMAIL_KEY, ""));
        token = flowController.getInfo(RESET_PWD_TOKEN_KEY, "");
        pwdEditText.setText(newPwd);
        confirmPwdEditText.setText(confirmPwd);
        // Puts the cursor at the end of the restored password, and uses 0 if getInfo returns null.
        pwdEditText.setSelection(newPwd == null ? 0 : newPwd.length());
        // Re-evaluates the next button once both fields hold their restored text.
        considerDisableNextBtn();
    }

    @Override
    public void saveFragmentInfo() {
        final String newPwd = pwdEditText.getText().toString();
        final String confirmPwd = confirmPwdEditText.getText().toString();
        flowController.saveInfo(NEW_PWD_KEY, newPwd);
        flowController.saveInfo(CONFIRM_NEW_PWD_KEY, confirmPwd);
        flowController.saveInfo(EMAIL_KEY, email);
        flowController.saveInfo(RESET_PWD_TOKEN_KEY, token);
    }
}
