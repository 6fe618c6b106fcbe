/*
 * Holds one button event's animation settings as seven shorts. They are set only in the
 * constructor, have no setters and are read back through getters. toJSON turns them into a flat
 * JSON object whose keys are the field names without the m prefix; for example,
 * mTimeoutAnimationRepeat goes under timeoutAnimationRepeat.
 */
package com.obladex.ble.shine;

import org.json.JSONException;
import org.json.JSONObject;

/** Maps a button event to the animations the device plays for it: while active and connected,
 * while unconnected and on timeout, each an animation code with its repeat count.
 */
public class ShineEventAnimationMapping {
    /**
     * The fields hold the caller's raw values; no range is checked anywhere.
     */
    private short mButtonEventType;
    private short mActiveAndConnectedDefaultAnimationCode;
    private short mActiveAndConnectedDefaultAnimationRepeat;
    private short mUnconnectedDefaultAnimationCode;
    private short mUnconnectedDefaultAnimationRepeat;
    private short mTimeoutAnimationCode;
    private short mTimeoutAnimationRepeat;

    /**
     * All seven parameters are shorts, so the order must be kept by hand: event type, then code
     * and repeat for active and connected, then for unconnected, then for timeout. Swapped
     * arguments still compile.
     */
    public ShineEventAnimationMapping(short buttonEventType,
            short activeAndConnectedDefaultAnimationCode, short activeAndConnectedDefaultAnimationRepeat,
            short unconnectedDefaultAnimationCode, short unconnectedDefaultAnimationRepeat,
            short timeoutAnimationCode, short timeoutAnimationRepeat) {
        mButtonEventType = buttonEventType;
        mActiveAndConnectedDefaultAnimationCode = activeAndConnectedDefaultAnimationCode;
        mActiveAndConnectedDefaultAnimationRepeat = activeAndConnectedDefaultAnimationRepeat;
        mUnconnectedDefaultAnimationCode = unconnectedDefaultAnimationCode;
        mUnconnectedDefaultAnimationRepeat = unconnectedDefaultAnimationRepeat;
        mTimeoutAnimationCode = timeoutAnimationCode;
        mTimeoutAnimationRepeat = timeoutAnimationRepeat;
    }

    public short getButtonEventType() {
        return mButtonEventType;
    }

    public short getActiveAndConnectedDefaultAnimationCode() {
        return mActiveAndConnectedDefaultAnimationCode;
    }

    public short getActiveAndConnectedDefaultAnimationRepeat() {
        return mActiveAndConnectedDefaultAnimationRepeat;
    }

    public short getUnconnectedDefaultAnimationCode() {
        return mUnconnectedDefaultAnimationCode;
    }

    public short getUnconnectedDefaultAnimationRepeat() {
        return mUnconnectedDefaultAnimationRepeat;
    }

    public short getTimeoutAnimationCode() {
        return mTimeoutAnimationCode;
    }

    public short getTimeoutAnimationRepeat() {
        return mTimeoutAnimationRepeat;
    }

    /**
     * Builds a new object on each call. Each short widens to put(String, int), so the values come
     * out as plain JSON numbers.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("buttonEventType", mButtonEventType);
            object.put("activeAndConnectedDefaultAnimationCode", mActiveAndConnectedDefaultAnimationCode);
            object.put("activeAndConnectedDefaultAnimationRepeat", mActiveAndConnectedDefaultAnimationRepeat);
            object.put("unconnectedDefaultAnimationCode", mUnconnectedDefaultAnimationCode);
            object.put("unconnectedDefaultAnimationRepeat", mUnconnectedDefaultAnimationRepeat);
            object.put("timeoutAnimationCode", mTimeoutAnimationCode);
            object.put("timeoutAnimationRepeat", mTimeoutAnimationRepeat);
        } catch (JSONException e) {
            // A JSONException is only printed, and the object is still returned with just the keys
            // put before the failure.
            e.printStackTrace();
        }
        return object;
    }
}
