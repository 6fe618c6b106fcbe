/*
 * Base fragment activity built on the framework action bar, which it sets up with Up, title and
 * home display and later retitles through setActionBarTitle. It maps the Up button to back
 * navigation, reports pause and resume to PrometheusApplication and ShakeFeedbackService, and
 * keeps an event lock that trylockEvent claims and unlockEvent or onResume releases.
 */
package com.obladex.prometheus;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.obladex.prometheus.services.ShakeFeedbackService;
import com.obladex.prometheus.wrapper.FragmentActivityWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseFragmentActivity extends FragmentActivityWrapper {

	protected boolean isUIVisible = false;
	/**
	 * Set in onCreate and null when the window has no action bar; both setActionBarTitle overloads
	 * then do nothing.
	 */
	protected ActionBar actionBar;
    private AtomicBoolean lockEvent = new AtomicBoolean(false);

	public void allowAutoLockWhileScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	protected Context getContext() {
		return this;
	}

	/**
	 * Returns the framework android.app.ActionBar, not a support-library one.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

    public MenuInflater getSupportMenuInflater() {
	    return getMenuInflater();
    }

	public void hideKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isUIVisible = false;
		PrometheusApplication.activityPaused();
		ShakeFeedbackService.getInstance().stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isUIVisible = true;
		PrometheusApplication.activityResumed();
		ShakeFeedbackService.getInstance().initShakeFeedbackService(this);
        // Releases any lock claimed before the pause, so the resumed screen accepts events again.
        lockEvent.compareAndSet(true, false);
	}

	protected void setActionBarTitle(int id) {
		if (actionBar == null) {
			return;
		}
		setActionBarTitle(getString(id));
	}

	protected void setActionBarTitle(String title) {
		if (actionBar == null) {
			return;
		}

		// A null or empty title hides the title area instead of showing a blank; any other text
		// re-enables it, so a later non-empty call undoes the hiding.
		if (TextUtils.isEmpty(title)) {
			actionBar.setDisplayShowTitleEnabled(false);
		} else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
		}
	}

	public void showKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * compareAndSet from false to true succeeds for one caller only; others get false until
	 * unlockEvent or the next onResume.
	 */
	public boolean trylockEvent() {
        Log.i("LockEvent", this.getClass().getName() + " try lock");
        return lockEvent.compareAndSet(false, true);
    }
    
    public void unlockEvent() {
        Log.i("LockEvent", this.getClass().getName() + " unlock");
        lockEvent.compareAndSet(true, false);
    }
}
