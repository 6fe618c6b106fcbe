package com.obladex.ble.shine.result;

import java.util.ArrayList;

/**
 * What one activity file gave: minute activities, tap event summaries and session events.
 */
public class SyncResult {
    public ArrayList<Activity> mActivities = new ArrayList<Activity>();
    public ArrayList<TapEventSummary> mTapEventSummarys = new ArrayList<TapEventSummary>();
    public ArrayList<SessionEvent> mSessionEvents = new ArrayList<SessionEvent>();

    @Override
    public String toString() {
        return "SyncResult[activities=" + mActivities.size() + ", tapEventSummaries="
                + mTapEventSummarys.size() + ", sessionEvents=" + mSessionEvents.size() + "]";
    }
}
