/*
 * Unit tests that feed ActivityDataParser hand-built byte arrays and check the activities and
 * events it collects, then check the offsets SyncTimeTracker computes. Each parse test builds its
 * input with bytes(). The boolean that parse returns tells whether the input was accepted, and the
 * lists on the parser hold what was read.
 */
package com.evlaria.ble.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obladex.ble.shine.result.Activity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityDataParserTest {

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        // The cast keeps the low eight bits, so values from 128 to 255 become negative bytes; for
        // example, 204 is stored as -52.
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    private static void assertActivity(Activity a, long start, long end, int steps, int points, int variance) {
        assertEquals(start, a.mStartTimestamp);
        assertEquals(end, a.mEndTimestamp);
        assertEquals(steps, a.mBipedalCount);
        assertEquals(points, a.mPoints);
        assertEquals(variance, a.mVariance);
    }

    @Test
    public void format17ReadsMinutesIdleSpansEventsAndTimestamps() {
        ActivityDataParser parser = new ActivityDataParser();
        byte[] file = bytes(
                204, 0, 0x10, 0x27, 0, 0, 0, 0, 0, 0,   // timestamp 10000
                5, 7,                                   // one minute: 5 steps, 7 points
                200, 3,                                 // three idle minutes
                210, 5,                                 // tap kind 0, 5 s in
                211, 4,                                 // tap summary kind 0, count 4
                202, 9,                                 // value event 9
                220, 0, 0xE8, 0x03, 5, 0);              // minute of 1000 steps, 5 points
        assertTrue(parser.parse(17, 0, file));

        assertEquals(3, parser.activities.size());
        // Worked spans: the first minute covers 10000–10059, the three idle minutes form one 180 s
        // activity from 10060 to 10239, and the last minute covers 10240–10299.
        assertActivity(parser.activities.get(0), 10000, 10059, 5, 7, 10000);
        assertActivity(parser.activities.get(1), 10060, 10239, 0, 0, 10000);
        assertActivity(parser.activities.get(2), 10240, 10299, 1000, 5, 10000);
        // The tap falls 5 s into the time reached after the idle span, 10240 + 5, while the value
        // event has no offset and is stamped 10240.
        assertEquals(10245, parser.tapEvents.get(0).mTimestamp);
        assertEquals(4, parser.tapEventSummaries.get(0).mCount);
        assertEquals(9, parser.valueEvents.get(0).mValue);
        assertEquals(10240, parser.valueEvents.get(0).mTimestamp);
    }

    @Test
    public void format18UnpacksBitsAndGatesSessionsOnState() {
        ActivityDataParser parser = new ActivityDataParser();
        // The shorter input is refused and leaves sessionEvents empty. The longer input gives two
        // sessions, at 603 and at 719, around one activity from 600 to 659.
        assertFalse(parser.parse(18, 600, bytes(221, 3)));
        assertTrue(parser.sessionEvents.isEmpty());

        assertTrue(parser.parse(18, 600, bytes(223, 1, 221, 3, 0x35, 0x2B, 222, 70 - 11)));
        assertEquals(2, parser.sessionEvents.size());
        assertEquals(603, parser.sessionEvents.get(0).mTimestamp);
        assertEquals(0, parser.sessionEvents.get(0).mType);
        assertActivity(parser.activities.get(0), 600, 659, 4, 3, 202);
        assertEquals(1, parser.sessionEvents.get(1).mType);
        assertEquals(660 + 59, parser.sessionEvents.get(1).mTimestamp);
    }

    @Test
    public void stopsOnStopRecordsOutOfRangeValuesAndTruncation() {
        // Each of these inputs, the empty array included, makes parse return false; the unknown
        // format number 3 below returns true but adds no activities.
        assertFalse(new ActivityDataParser().parse(17, 0, bytes(208, 0, 0, 0, 5, 7)));
        assertFalse(new ActivityDataParser().parse(17, 0, bytes(200, 254)));
        assertFalse(new ActivityDataParser().parse(17, 0, bytes(210, 60)));
        assertFalse(new ActivityDataParser().parse(17, 0, bytes(204, 0, 1)));
        assertFalse(new ActivityDataParser().parse(17, 0, new byte[0]));
        ActivityDataParser unknown = new ActivityDataParser();
        assertTrue(unknown.parse(3, 0, bytes(5, 7)));
        assertTrue(unknown.activities.isEmpty());
    }

    @Test
    public void syncTimeTrackerOnlyForLegacyClocksAndKeepsOffsetWhenClockGoesBack() {
        // safeCreate returns null one second past 1369008000 and returns a tracker at that exact
        // value.
        assertNull(SyncTimeTracker.safeCreate(1369008001L));
        SyncTimeTracker tracker = SyncTimeTracker.safeCreate(1369008000L);
        assertNotNull(tracker);

        long first = tracker.computeTimeDelta(100, null);
        long now = System.currentTimeMillis() / 1000L;
        // The first delta is the wall-clock seconds minus the device's 100, with 2 s allowed for
        // the clock to tick between the two readings.
        assertTrue(Math.abs(now - 100 - first) <= 2);
        long second = tracker.computeTimeDelta(200,
                new ArrayList<Activity>(Arrays.asList(new Activity(100, 160, 0, 0, 10000))));
        // At device time 200, with an activity ending at 160, the delta drops by 60 from the first
        // one.
        assertEquals(first - 60, second);
        // A device time of 50, below the earlier 200, leaves the delta unchanged.
        assertEquals(second, tracker.computeTimeDelta(50, null));
    }
}
