/*
 * Analytics manager base in which every method is an empty no-op. A subclass overrides only what
 * it reports, and callers can use any instance without checks.
 */
package com.obladex.prometheus.userevent;

import android.content.Context;

import java.util.HashMap;

public abstract class AbsUserEventManager {
	public void initialize(Context context) {}
    public void setUserID(String userId) {}
    public void setAge(int age) {}
    public void setGender(byte gender) {}

    public void logEvent(String eventId) {}
    public void logEvent(String eventId, HashMap<String, String> params) {}

    public void logSyncEvent(int type, HashMap<String, String> params) {}
    
    public void logAppVersion(String version) {}
}
