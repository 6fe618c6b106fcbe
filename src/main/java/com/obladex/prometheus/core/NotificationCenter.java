/*
 * Publish/subscribe by notification name on top of java.util.Observable: each name gets its own
 * NotificationObservable, created on the first addObserver for it. postNotification calls that
 * name's observers synchronously with the info object and does nothing for a name with no
 * observable. The center is a lazily created singleton.
 */
package com.obladex.prometheus.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class NotificationCenter {
    public static final String DID_ADJUST_GOAL = "DID_ADJUST_GOAL";
    public static final String DID_INPUT_ACTIVITY = "DID_INPUT_ACTIVITY";
    public static final String DID_CHOOSE_SIGNOUT = "DID_CHOOSE_SIGNOUT_NOTIFICATION";

    private static NotificationCenter center;

    /**
     * Entries are never removed, even after their last observer leaves.
     */
    HashMap<String, NotificationObservable> observables = new HashMap<String, NotificationObservable>();

    private NotificationCenter() {
        // DISALLOW intializing NotificationCenter
    }

    public static NotificationCenter getCenter() {
        if (center == null) {
            center = new NotificationCenter();
        }
        return center;
    }

    public void addObserver(String notificationName, Observer observer) {
        NotificationObservable observers_for_key = observables.get(notificationName);
        if (observers_for_key == null) {
            observers_for_key = new NotificationObservable();
            observables.put(notificationName, observers_for_key);
        }
        // Observable ignores an observer it already holds and throws on null.
        observers_for_key.addObserver(observer);
    }

    /**
     * Lets an observer map the Observable passed to update back to its name by identity, returning
     * an empty string when no entry holds it.
     */
    public String getNotificationName(Observable observable) {
        Set<Map.Entry<String, NotificationObservable>> set = observables.entrySet();
        Iterator<Map.Entry<String, NotificationObservable>> iter = set.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, NotificationObservable> me = iter.next();
            if (me.getValue() == observable) {
                return me.getKey();
            }
        }
        return "";
    }

    public void postNotification(String name, Object info) {
        NotificationObservable observers_for_key = observables.get(name);
        if (observers_for_key != null) {
            observers_for_key.notifyObservers(info);
        }
    }

    public void removeObserver(String notificationName, Observer object) {
        NotificationObservable observers_for_key = observables.get(notificationName);
        if (observers_for_key != null) {
            observers_for_key.deleteObserver(object);
        }
    }
}
