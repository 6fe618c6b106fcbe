/*
 * Singleton store for shared app state (profile, current goal, unit system and server query
 * results) that tells registered listeners which string key paths changed. Writers call
 * updateCommonDataForKeyPath, which either fetches a fresh value from QueryManager or rereads the
 * current field, stores it through the matching private setter and marks the key path dirty. Keys
 * marked within 50 ms of the first mark reach the weakly held listeners as one list.
 * prefetchCommonData and reset write fields directly and notify no one.
 */
package com.obladex.prometheus.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.utils.QueryManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class handles some key-value observable data.
 */
public class CommonData {
    public static final String PROFILE_KEY_PATH = "profile";
    public static final String CURRENT_GOAL_KEY_PATH = "currentGoal";
    public static final String SERVER_QUERY_PROFILE_KEY_PATH = "serverQueryProfile";
    public static final String SERVER_QUERY_GOALS_KEY_PATH = "serverQueryGoals";
    public static final String SERVER_QUERY_ACTIVITIES_KEY_PATH = "serverQueryActivities";
    public static final String UNIT_SYSTEM_KEY_PATH = "unitSystem";
    private static CommonData instance = null;
    /**
     * Key paths changed since the last delivery, in marking order; the same key may appear more
     * than once.
     */
    private List<String> dirtyKeyPaths;
    /**
     * Weak references, so a listener stays registered only while something else holds it; cleared
     * entries are pruned on addListener and before each delivery.
     */
    private List<WeakReference<CommonDataListener>> listeners = new ArrayList<WeakReference<CommonDataListener>>();
    private Profile profile;
    private Goal currentGoal;
    private int unitSystem;
    private List<Goal> serverQueryGoals;
    private List<Activity> serverQueryActivities;

    private CommonData() {
        dirtyKeyPaths = new ArrayList<String>();
    }

    /**
     * Only an empty list schedules a message, so later marks join the pending batch. The Handler
     * binds to the calling thread's Looper, so updates must come from a thread that has one, and
     * delivery runs there.
     */
    @SuppressLint("HandlerLeak")
    private void addDirtyKeyPathObject(String keyPath) {
        if (dirtyKeyPaths.size() == 0) {
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    notifyListeners();
                }
            };
            handler.sendEmptyMessageDelayed(0, 50);
        }
        dirtyKeyPaths.add(keyPath);
    }

    /**
     * Used by prefetchCommonData and by forced updates of a key path.
     */
    private Object freshValueForKeyPath(String keyPath) {
        // Returns null for any other key path, including both server query list keys. The unit
        // system branch reads the stored profile, so a profile must already be set.
        if (keyPath.equals(CURRENT_GOAL_KEY_PATH)) {
            return QueryManager.getInstance().findOrCreateGoal(new Date());
        } else if (keyPath.equals(PROFILE_KEY_PATH) || keyPath.equals(SERVER_QUERY_PROFILE_KEY_PATH)) {
            return QueryManager.getInstance().currentProfile();
        } else if (keyPath.equals(UNIT_SYSTEM_KEY_PATH)) {
            return profile.getUnit();
        }
        return null;
    }

    public static CommonData getInstance() {
        synchronized (CommonData.class) {
            if (instance == null) {
                instance = new CommonData();
            }
            return instance;
        }
    }

    /**
     * Listeners get a copy of the dirty list, and only the copied entries are removed afterwards;
     * keys marked while the callbacks run are not in this batch and stay in the list.
     */
    private void notifyListeners() {
        List<String> clonedKeyPaths = new ArrayList<String>(dirtyKeyPaths);
        removeInvalidatedListener();
        for (WeakReference<CommonDataListener> listenerRef : new ArrayList<WeakReference<CommonDataListener>>(listeners)) {
            if (listenerRef.get() != null) {
                listenerRef.get().notifiedWithChangeOnKeyPath(clonedKeyPaths);
            }
        }
        for (String keyPath : clonedKeyPaths) {
            dirtyKeyPaths.remove(keyPath);
        }
    }

    private void removeInvalidatedListener() {
        Iterator<WeakReference<CommonDataListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }

    private void setCurrentGoal(Goal currentGoal) {
        this.currentGoal = currentGoal;
    }

    /**
     * Setting a profile also refreshes the unit system from it, so the unit system key is marked
     * dirty before the profile key.
     */
    private void setProfile(Profile profile) {
        this.profile = profile;
        updateCommonDataForKeyPath(UNIT_SYSTEM_KEY_PATH);
    }

    private void setServerQueryActivities(List<Activity> serverQueryActivities) {
        this.serverQueryActivities = serverQueryActivities;
    }

    private void setServerQueryGoals(List<Goal> serverQueryGoals) {
        this.serverQueryGoals = serverQueryGoals;
    }

    private void setUnitSystem(int unitSystem) {
        this.unitSystem = unitSystem;
    }

    /**
     * Both profile key paths store into the same profile field, but the dirty mark uses the key
     * path passed in. The value must match the key's type or the cast throws before anything is
     * marked.
     */
    private void updateCommonDataForKeyPathWithValue(String keyPath, Object value) {
        if (keyPath.equals(CURRENT_GOAL_KEY_PATH)) {
            setCurrentGoal((Goal)value);
        } else if (keyPath.equals(PROFILE_KEY_PATH)) {
            setProfile((Profile) value);
        } else if (keyPath.equals(UNIT_SYSTEM_KEY_PATH)) {
            setUnitSystem((Integer) value);
        } else if (keyPath.equals(SERVER_QUERY_PROFILE_KEY_PATH)) {
            setProfile((Profile) value);
        } else if (keyPath.equals(SERVER_QUERY_GOALS_KEY_PATH)) {
            setServerQueryGoals((List<Goal>) value);
        } else if (keyPath.equals(SERVER_QUERY_ACTIVITIES_KEY_PATH)) {
            setServerQueryActivities((List<Activity>) value);
        }
        addDirtyKeyPathObject(keyPath);
    }

    public void addListener(CommonDataListener listener) {
        removeInvalidatedListener();
        for (WeakReference<CommonDataListener> listenerRef : listeners) {
            if (listenerRef.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<CommonDataListener>(listener));
    }

    public Goal getCurrentGoal() {
        return currentGoal;
    }

    public Profile getProfile() {
        return profile;
    }

    public List<Activity> getServerQueryActivities() {
        return serverQueryActivities;
    }

    public List<Goal> getServerQueryGoals() {
        return serverQueryGoals;
    }

    public int getUnitSystem() {
        return unitSystem;
    }

    /**
     * Needs a current goal; true once the goal's fetched activity points reach its goal value,
     * equality included.
     */
    public boolean isPlanCompleted() {
        return QueryManager.getInstance().fetchTotalActivityPoints(getCurrentGoal()) >= getCurrentGoal().getGoalValue();
    }

    public void prefetchCommonData() {
        profile = (Profile) freshValueForKeyPath(PROFILE_KEY_PATH);
        unitSystem = (Integer) freshValueForKeyPath(UNIT_SYSTEM_KEY_PATH);
    }

    /**
     * Clears the matching weak reference, found by identity, instead of removing the entry,
     * leaving it to be pruned later.
     */
    public void removeListener(RequestQueueListener listener) {
        for (WeakReference<CommonDataListener> listenerRef : listeners) {
            if (listenerRef.get() == listener) {
                listenerRef.clear();
                break;
            }
        }
    }

    /**
     * Leaves listeners and pending dirty keys in place and marks nothing dirty.
     */
    public void reset() {
        currentGoal = null;
        profile = null;
        unitSystem = Constants.UNIT_SYSTEM_US;
        serverQueryGoals = null;
        serverQueryActivities = null;
    }

    public void updateCommonDataForKeyPath(String keyPath) {
        updateCommonDataForKeyPath(keyPath, true);
    }

    /**
     * With refresh false the key path is used as a field name and that field is reread by
     * reflection, so the key is redelivered without a fetch; serverQueryProfile names no field, so
     * that call only logs a warning.
     */
    public void updateCommonDataForKeyPath(String keyPath, boolean refresh) {
        if (refresh) {
            updateCommonDataForKeyPathWithValue(keyPath, freshValueForKeyPath(keyPath));
        } else {
            try {
                Object value = this.getClass().getDeclaredField(keyPath).get(this);
                updateCommonDataForKeyPathWithValue(keyPath, value);
            } catch (Exception ex) {
                Log.w(this.getClass().getName(), "CANNOT ACCESS FIELD " + keyPath, ex);
            }
        }
    }
}
