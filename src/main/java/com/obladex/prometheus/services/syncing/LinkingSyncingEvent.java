/*
 * Carries one link/sync progress or result event and turns it to and from an Android Bundle under
 * the public key constants. needAlert decides from the result code whether the event should be
 * shown to the user. The Bundle constructor and getBundle use the same keys, so an event survives
 * a round trip. A null message comes back as "", and an absent pedometer stays null.
 */
package com.obladex.prometheus.services.syncing;

import android.os.Bundle;

import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.models.Pedometer;

public class LinkingSyncingEvent {
	
	public	static final String MESSAGE_KEY = "message";
	public	static final String SESSION_KEY = "session";
	public 	static final String SESSION_TYPE_KEY  = "session_type";
	public  static final String RESULT_KEY  = "result";
	public  static final String PROGRESS_KEY  = "progress";
	public  static final String DURATION_KEY  = "duration";
	public  static final String EXTRA_KEY  = "extra";
	public  static final String PEDOMETER_KEY = "pedometer";
	
	private String          message;
	private int				sessionPhase;
	private int	            sessionType;
	private int             resultCode;
	private int				extraCode;
	private float           currentProgress;
	private int             duration;
	private Pedometer       pedometerSwitch;

	/**
	 * Returns false only for a manual cancel or a switch to a new device, and true for every other
	 * result code, including 0.
	 */
	public static boolean needAlert(LinkingSyncingEvent event) {
		return !(event.getResultCode() == SyncFailureOptions.CANCEL_MANUAL_SYNC_IN_TAGIN ||
			event.getResultCode() == SyncFailureOptions.SWITCH_TO_NEW_DEVICE);
	}
	
	public LinkingSyncingEvent () {
		
	}
	
	/**
	 * Overload resolution matters here: new LinkingSyncingEvent(5) picks the int constructor and
	 * sets extraCode, while 5f sets progress.
	 */
	public LinkingSyncingEvent (float progress) {
		currentProgress = progress;
	}
	
	/**
	 * Every missing key falls back to "" or 0. Bundle.getString with a default also returns ""
	 * when null was stored, so a null message written by getBundle reads back as "".
	 */
	public LinkingSyncingEvent (Bundle bundle) {
		message         = bundle.getString(MESSAGE_KEY,  "");
		sessionPhase    = bundle.getInt(SESSION_KEY, 0);
		sessionType     = bundle.getInt(SESSION_TYPE_KEY, 0);
		resultCode      = bundle.getInt(RESULT_KEY, 0);
		extraCode      = bundle.getInt(EXTRA_KEY, 0);
				
		currentProgress = bundle.getFloat(PROGRESS_KEY, 0f);
		duration        = bundle.getInt(DURATION_KEY,  0);
		
		// getSerializable returns null when the key is absent, which matches getBundle skipping a
		// null pedometer.
		pedometerSwitch = (Pedometer)bundle.getSerializable(PEDOMETER_KEY);
	}
	
	public LinkingSyncingEvent (String  message, int session, int result) {
		this.message      = message;
		this.sessionPhase = session;
		this.resultCode   = result;
	}
	
	
	public LinkingSyncingEvent (int   extraCode) {
		this.extraCode = extraCode;
	}
	
	public  Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(MESSAGE_KEY, message);
		bundle.putInt(SESSION_KEY, sessionPhase);
		bundle.putInt(SESSION_TYPE_KEY,  sessionType);
		bundle.putInt(RESULT_KEY,  resultCode);
		bundle.putInt(EXTRA_KEY,  extraCode);
		
		bundle.putFloat(PROGRESS_KEY,  currentProgress);
		bundle.putInt(DURATION_KEY, duration);
		
		if (pedometerSwitch != null) {
			bundle.putSerializable(PEDOMETER_KEY, pedometerSwitch);
		}
		return bundle;
	}

	
	public float getCurrentProgress() {
		return currentProgress;
	}


	public int getDuration() {
		return duration;
	}


	public int getExtraCode() {
		return extraCode;
	}


	public String getMessage() {
		return message;
	}


	public Pedometer getPedometerSwitch() {
		return pedometerSwitch;
	}


	public int getResultCode() {
		return resultCode;
	}


	public int getSessionPhase() {
		return sessionPhase;
	}
	
	public int getSessionType() {
		return sessionType;
	}


	/**
	 * Takes an int, so fractional progress can only be set through the float constructor or a
	 * Bundle.
	 */
	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}


	public void setDuration(int duration) {
		this.duration = duration;
	}


	public void setExtraCode(int extraCode) {
		this.extraCode = extraCode;
	}


	public void setMessage(String message) {
		this.message = message;
	}

	public void setPedometerSwitch(Pedometer pedometerSwitch) {
		this.pedometerSwitch = pedometerSwitch;
	}


	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}


	public void setSessionPhase(int sessionPhase) {
		this.sessionPhase = sessionPhase;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}
	
	
}
