/*
 * Supplies the shared layout, back and next buttons, and lifecycle hooks for the onboarding
 * screens. Subclasses override performPressBackBtn, performPressNextBtn, saveActivityInfo and
 * restoreActivityInfo. This class calls the save hook on pause and on state save, and the restore
 * hook on resume, so subclass state is written out and read back around each pause.
 */
package com.obladex.prometheus.registration;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ActivityFlowOptions;

public class BaseNoActionBarActivity extends BaseFragmentActivity implements OnClickListener{
	protected ImageButton preButton;
	protected ImageButton nextButton;

	
	/**
	 * Runs the framework's default back handling, bypassing the onBackPressed override below that
	 * routes to performPressBackBtn.
	 */
	public void goBack() {
		super.onBackPressed();
	}
	
	protected void navToHomeScreen() {
		ActivityFlowController.sharedController().showScreen(this, ActivityFlowOptions.HOME_SCREEN_ACTIVITY, true, null);
	}
	
	protected void navToSignInSignUpScreen() {
		// Passes startFirst false, so this screen finishes before sign-in starts; that path also
		// clears the saved flow state and the task.
		ActivityFlowController.sharedController().showScreen(this, ActivityFlowOptions.SIGNIN_SIGN_UP_ACTIVITY, false, null);
	}
	
	@Override
	public void onBackPressed() {
		performPressBackBtn();
	}
	
	public void onClick(View btn) {
		int id = btn.getId();
		// The back button is optional and is checked first. A click on any view other than the two
		// buttons does nothing.
		if (null != preButton && id == preButton.getId()) {
			performPressBackBtn();
		} else if (id == nextButton.getId()) {
			performPressNextBtn();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_no_action_bar_template);
		
		// The buttons are looked up only after the template layout is set, since findViewById
		// searches that layout.
		setupNavigationBtns();
	}
	
	protected void onPause() {
		super.onPause();
		
		saveActivityInfo();
	}
	
	protected void onResume() {
		super.onResume();
		
		restoreActivityInfo();
	}

	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveActivityInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Empty defaults; subclasses supply the behaviour.
	 */
	public void performPressBackBtn() {	}

	public void performPressNextBtn() {	}
	
	public void resetSavedState() {	}

	public void restoreActivityInfo() {
	}

    public void saveActivityInfo() {
	}

	public void setBackButtonState(boolean enable) {
		if (null != preButton)
			preButton.setEnabled(enable);
	}

	public void setNextButtonState(boolean enable) {
		if (null != nextButton)
			nextButton.setEnabled(enable);
	}

	public void setupNavigationBtns() {
		preButton = (ImageButton) findViewById(R.id.activity_back_btn);
		if (null != preButton)
			preButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.activity_next_btn);
		if (null != nextButton)
			nextButton.setOnClickListener(this);
	}

	protected void startedStep(int step) {
		
	}
}
