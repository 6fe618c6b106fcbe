/*
 * Hosts either the sign-in or the sign-up fragment, chosen by a flag kept in the flow controller's
 * saved state. The flag is read in onCreate before the fragment is built. The base class saves it
 * on pause and reads it again on resume. Back returns to the sign-in/sign-up screen, and next
 * hands control to the fragment's checkAndPostEvent.
 */
package com.obladex.prometheus.registration;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.registration.fragments.RegistrationFragment;
import com.obladex.prometheus.registration.fragments.SignInFragment;
import com.obladex.prometheus.registration.fragments.SignupFragment;
import com.obladex.prometheus.utils.PrometheusUtils;

public class RegistrationActivity extends BaseNoActionBarActivity {
	public static final String IS_SIGN_IN_STEP_KEY = "is_sign_in_step";
	public static final String TAG = "RegistrationActivity";

	private RegistrationFragment currentFragment;
	private ActivityFlowController flowController;

	private boolean isSignIn = false;

	private void setupRegistrationFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// The tag is "Fragment-true" for sign-in and "Fragment-false" for sign-up.
		String fragTag = "Fragment-" + String.valueOf(isSignIn);

		if (isSignIn) {
			currentFragment = SignInFragment.newInstance();
		} else {
			currentFragment = SignupFragment.newInstance();
		}

		FragmentTransaction tran = fm.beginTransaction();
		tran.replace(R.id.fragment_content, currentFragment, fragTag);
		tran.commit();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before restoreActivityInfo, which dereferences it. The base onCreate does
		// not call the restore hook, so assigning it after super.onCreate is still in time.
		flowController = ActivityFlowController.sharedController();

		restoreActivityInfo();
		
		setupRegistrationFragment();
	}

	protected void onResume() {
		super.onResume();
		
		PrometheusUtils.resetTheCurrentDayValues();
	}

	public void performPressBackBtn() {
		currentFragment.cleanFragment();
		flowController.showScreen(this, ActivityFlowOptions.SIGNIN_SIGN_UP_ACTIVITY, false, null);
	}

	public void performPressNextBtn() {
		currentFragment.checkAndPostEvent();
	}

	public void restoreActivityInfo() {
		// With nothing stored, the default "true" opens sign-in. Any stored value other than
		// "true" (ignoring case) gives sign-up.
		isSignIn = Boolean.parseBoolean(flowController
				.getInfo(IS_SIGN_IN_STEP_KEY, "true"));
	}

	public void saveActivityInfo() {
		flowController.saveInfo(IS_SIGN_IN_STEP_KEY, String.valueOf(isSignIn));
	}
}
