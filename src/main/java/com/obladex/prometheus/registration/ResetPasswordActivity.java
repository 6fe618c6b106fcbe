/*
 * Walks the user through a password reset in steps, each shown as a fragment: request, sent,
 * retype and success. The current step is kept through the flow controller: it is written whenever
 * a fragment is shown and on pause, and read back on resume, so reopening the screen returns to
 * the same step. A stored change password token forces the retype step on resume. Back and cancel
 * lead to the registration screen set to sign-in.
 */
package com.obladex.prometheus.registration;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.enums.ResetPasswordStepOptions;
import com.obladex.prometheus.registration.fragments.ChangePasswordFragment;
import com.obladex.prometheus.registration.fragments.RegistrationFragment;
import com.obladex.prometheus.registration.fragments.ResetPasswordFragment;
import com.obladex.prometheus.registration.fragments.ResetPasswordSentFragment;
import com.obladex.prometheus.registration.fragments.ResetPasswordSuccessFragment;

public class ResetPasswordActivity extends BaseNoActionBarActivity {
	public static final String RESET_PWD_STEP = "reset_password_step";
	public static final String TOKEN_KEY = "reset_password_token";
	public static final String EMAIL_KEY = "reset_password_email";

	public static final String TAG = "ResetPasswordActivity";
	
	private RegistrationFragment currentFragment;
	/**
	 * Holds only until onResume restores a stored value.
	 */
	private int currentStep = ResetPasswordStepOptions.RESET_PASSWORD_REQUEST;
	private ActivityFlowController flowController;

	/**
	 * True when a non-empty change_password_token is stored under the flow controller's
	 * preferences.
	 */
	private boolean needGoToChangePasswordFragment() {
		String changePasswordToken = flowController.getInfo(
				"change_password_token", "");
		if (TextUtils.isEmpty(changePasswordToken)) {
			return false;
		}
		return true;
	}

	private void showCurrentFragment() {
		currentFragment = getResetPasswordFragment(currentStep);
		FragmentManager fm = getSupportFragmentManager();
		String fragTag = "Fragment-" + String.valueOf(currentStep);
		FragmentTransaction tran = fm.beginTransaction();
		tran.replace(R.id.fragment_content, currentFragment, fragTag);
		tran.commit();

		// Saving right after the swap keeps the stored step matching the fragment on screen.
		saveActivityInfo();
		updateNavigationButtons();
	}

	/**
	 * Public entry for moving the flow to another step; showCurrentFragment then stores the new
	 * step and updates the buttons.
	 */
	public void fragmentFinishedAndGoToNextStep(int nextStep) {
		currentStep = nextStep;
		showCurrentFragment();
	}

	public RegistrationFragment getResetPasswordFragment(int step) {
		switch (step) {
		case ResetPasswordStepOptions.RESET_PASSWORD_REQUEST:
			// The request and retype fragments get the email, and retype also gets the token, read
			// from saved flow state with empty strings as defaults.
			return ResetPasswordFragment.newInstance(flowController.getInfo(
					EMAIL_KEY, ""));
		case ResetPasswordStepOptions.RESET_PASSWORD_SENT:
			return ResetPasswordSentFragment.newInstance();
		case ResetPasswordStepOptions.RETYPE_PASSWORD:
			return ChangePasswordFragment
					.newInstance(flowController.getInfo(EMAIL_KEY, ""),
							flowController.getInfo(TOKEN_KEY, ""));
		case ResetPasswordStepOptions.RESET_PASSWORD_SUCCESS:
			return ResetPasswordSuccessFragment.newInstance();
		default:
			break;
		}
		// Any step outside these four yields null.
		return null;
	}

	public void goToSignInScreen() {
		// Resetting the step first means the save on pause, which runs as this screen finishes,
		// records the request step.
		currentStep = ResetPasswordStepOptions.RESET_PASSWORD_REQUEST;

		// Makes RegistrationActivity open its sign-in fragment, since it reads this key on create.
		flowController.saveInfo(RegistrationActivity.IS_SIGN_IN_STEP_KEY,
				Boolean.TRUE.toString());
		flowController.showScreen(this, ActivityFlowOptions.REGISTRATION_ACTIVITY, false, null);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flowController = ActivityFlowController.sharedController();
	}

	protected void onResume() {
		// super.onResume has already restored currentStep through restoreActivityInfo, so the
		// token check below overrides the stored step.
		super.onResume();

		if (needGoToChangePasswordFragment()) {
			currentStep = ResetPasswordStepOptions.RETYPE_PASSWORD;
		}
		showCurrentFragment();
	}

	public void performPressBackBtn() {
		currentFragment.cleanFragment();
		goToSignInScreen();
	}

	public void performPressNextBtn() {
		currentFragment.checkAndPostEvent();
	}

	public void restoreActivityInfo() {
		// A missing key gives step 0, and a non-numeric stored value throws NumberFormatException
		// here.
		currentStep = Integer.parseInt(ActivityFlowController
				.sharedController().getInfo(RESET_PWD_STEP, "0"));
	}

	public void saveActivityInfo() {
		ActivityFlowController.sharedController().saveInfo(RESET_PWD_STEP,
				String.valueOf(currentStep));
	}

	public void updateNavigationButtons() {
		// Next stays visible on every step. Only the request step shows back, using the cancel
		// image, and the other three known steps hide it. An unknown step keeps back visible with
		// the default back image.
		boolean isNextVisible = true;
		boolean isBackVisible = true;

		int newBackBtnImg = R.drawable.selector_sign_in_sign_up_back_btn;
		switch (currentStep) {
		case ResetPasswordStepOptions.RESET_PASSWORD_REQUEST:
			isBackVisible = true;
			newBackBtnImg = R.drawable.selector_sign_in_sign_up_cancel_btn;
			break;
		case ResetPasswordStepOptions.RESET_PASSWORD_SENT:
			isBackVisible = false;
			break;
		case ResetPasswordStepOptions.RETYPE_PASSWORD:
			isBackVisible = false;
			break;
		case ResetPasswordStepOptions.RESET_PASSWORD_SUCCESS:
			isBackVisible = false;
			break;
		default:
			break;
		}

		nextButton.setVisibility(isNextVisible ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the back button's space in the layout, unlike the GONE used for next.
		// Both buttons must exist in the layout, since they are used here without null checks.
		preButton.setVisibility(isBackVisible ? View.VISIBLE : View.INVISIBLE);
		preButton.setImageResource(newBackBtnImg);
	}
}
