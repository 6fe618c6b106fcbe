/*
 * Robolectric tests that drive ShineProfile over TrackerRadio against a FakeTracker and check both
 * the callbacks and the tracker's resulting state. Each test scans with ShineAdapter, connects
 * through connect(), starts one operation and then blocks in Calls.await until the named callback
 * arrives, failing after 10 s. setUp registers one tracker before every test, and tearDown closes
 * any connected profile before uninstalling the radio. Calls keeps callbacks in arrival order
 * behind a cursor, so a test must await them in the order they occur.
 */
package com.obladex.ble.shine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.obladex.ble.setting.SDKSetting;
import com.obladex.ble.shine.result.SyncResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import tracker.FakeTracker;
import tracker.TrackerRadio;

/** The SDK's jobs as the app joins them (scan, connectProfile, profile operations), against the tracker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShineProfileTest {
    /**
     * This is the base timestamp, in seconds, for activity files; the expected spans below are
     * offsets from it.
     */
    private static final long EPOCH = 1400000000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Calls calls = new Calls();
    private FakeTracker tracker;
    private ShineProfile profile;

    @Before
    public void setUp() {
        TrackerRadio.install();
        // Every test starts with this tracker: serial SH0AZ00001, model SH01 and firmware 1.2.3.
        tracker = TrackerRadio.add("SH0AZ00001", "SH01", "1.2.3");
        SDKSetting.setUp(context, null);
    }

    @After
    public void tearDown() {
        // The profile is null when the test never connected.
        if (profile != null) {
            profile.close();
        }
        TrackerRadio.uninstall();
    }

    @Test
    public void scanFindsEachTrackerWithItsSerialNumber() throws Exception {
        FakeTracker flash = TrackerRadio.add("FL0AZ00002", "FL01", "2.0.1");
        List<String> found = new ArrayList<>();
        scan(2).forEach(device -> found.add(device.getSerialNumber() + " " + device.getAddress()));
        // The list is sorted because trackers may be found in any order.
        found.sort(null);
        assertEquals(Arrays.asList("FL0AZ00002 " + flash.address, "SH0AZ00001 " + tracker.address), found);
    }

    @Test
    public void connectsAndReadsTheConfiguration() throws Exception {
        tracker.goal = 1200;
        tracker.points = 345;
        tracker.clock = 1;
        tracker.tripleTap = true;
        tracker.battery = 180;
        connect();
        assertEquals("1.2.3", profile.getFirmwareVersion());
        assertEquals("SH01", profile.getModelNumber());
        assertEquals(ShineProfile.DEVICE_FAMILY_SHINE, profile.getDeviceFamily());
        assertTrue(profile.startGettingDeviceConfiguration());
        ShineConfiguration c = (ShineConfiguration) calls.await("onGettingDeviceConfigurationSucceeded")[0];
        // List equality uses equals on boxed values, so each expected value carries its field's
        // type: Long for goal and points, Byte for the three states and Short for the battery. A
        // plain int would not match.
        assertEquals(Arrays.asList(1200L, 345L, (byte) 1, (byte) 1, (byte) 0, (short) 180), Arrays.asList(c.mGoalValue,
                c.mActivityPoint, c.mClockState, c.mTripleTapState, c.mActivityTaggingState, c.mBatteryLevel));
    }

    @Test
    public void setsGoalAndClockOnTheTracker() throws Exception {
        ShineConfiguration c = new ShineConfiguration();
        c.mGoalValue = 2500;
        c.mClockState = 2;
        assertTrue(connect().startSettingDeviceConfiguration(c));
        calls.await("onSettingDeviceConfigurationSucceeded");
        assertEquals(2500, tracker.goal);
        assertEquals(2, tracker.clock);
        assertFalse(tracker.tripleTap);
    }

    @Test
    public void syncReadsParsesAndErasesEachActivityFile() throws Exception {
        tracker.addActivity(EPOCH, 12, 3, 0, 0, 0, 0, 250, 9);
        tracker.addActivity(EPOCH + 3600, 40, 2);
        tracker.hardwareLog = new byte[]{1, 2};
        assertTrue(connect().startSync());
        // The file added last is read first: its original epoch is EPOCH + 3600, and its one
        // minute has 40 steps.
        Object[] first = calls.await("onSyncDataRead");
        assertEquals(40, ((SyncResult) first[0]).mActivities.get(0).mBipedalCount);
        assertEquals(EPOCH + 3600, ((Bundle) first[1]).getLong(ShineProfile.SYNC_ORIGINAL_EPOCH_KEY));
        Object[] second = calls.await("onSyncDataRead");
        // The first file's minutes come back in order, with its two empty minutes joined into one
        // 120 s idle activity from EPOCH + 60 to EPOCH + 179.
        assertEquals("[Activity[" + EPOCH + "-" + (EPOCH + 59) + ", steps=12, points=3, variance=10000], Activity["
                + (EPOCH + 60) + "-" + (EPOCH + 179) + ", steps=0, points=0, variance=10000], Activity[" + (EPOCH + 180)
                + "-" + (EPOCH + 239) + ", steps=250, points=9, variance=10000]]", ((SyncResult) second[0]).mActivities.toString());
        // Progress reaches 1 with the last file.
        assertEquals(1f, ((Bundle) second[1]).getFloat(ShineProfile.SYNC_PROGRESS_KEY), 0);
        calls.await("onSyncSucceeded");
        // After success, every file is erased and the hardware log is emptied.
        assertEquals(0, tracker.fileCount());
        assertEquals(0, tracker.hardwareLog.length);
    }

    @Test
    public void aTruncatedActivityFileFailsTheSyncAndStays() throws Exception {
        byte[] file = FakeTracker.activityFile(17, EPOCH, 5, 1, 300, 4);
        // Cutting the last two bytes makes the parser reject the file, so the sync fails and the
        // file is not erased.
        tracker.addFile(Arrays.copyOf(file, file.length - 2));
        assertTrue(connect().startSync());
        calls.await("onSyncFailed");
        assertEquals(1, tracker.fileCount());
    }

    @Test
    public void activatesAndReadsTheActivationState() throws Exception {
        assertTrue(connect().startGettingActivationState());
        assertEquals(false, calls.await("onGettingActivationStateSucceeded")[0]);
        assertTrue(profile.startActivating());
        calls.await("onActivateSucceeded");
        assertTrue(tracker.activated);
        assertTrue(profile.startGettingActivationState());
        assertEquals(true, calls.await("onGettingActivationStateSucceeded")[0]);
    }

    @Test
    public void changesTheSerialNumber() throws Exception {
        assertTrue(connect().startChangingSerialNumber("SH0AZ00099"));
        calls.await("onChangingSerialNumberSucceeded");
        assertEquals("SH0AZ00099", tracker.serial);
        // The profile's device object follows the new serial as well.
        assertEquals("SH0AZ00099", profile.getDevice().getSerialNumber());
    }

    @Test
    public void playsTheAnimation() throws Exception {
        assertTrue(connect().playAnimation());
        calls.await("onPlayAnimationSucceeded");
        assertEquals(1, tracker.animations);
    }

    @Test
    public void otaWritesTheImageVerifiesItAndDisconnects() throws Exception {
        // Random is seeded, so the 100 bytes are the same on every run.
        byte[] image = image();
        assertTrue(connect().startOTA(image));
        calls.await("onOTASucceeded");
        assertArrayEquals(image, tracker.otaImage());
        // This is awaited after onOTASucceeded because Calls only looks past the last matched
        // callback, so the disconnect must arrive after the success.
        assertEquals(ShineProfile.CONNECTION_STATE_DISCONNECTED, calls.await("onConnectionStateChanged")[0]);
    }

    @Test
    public void otaResumesAnInterruptedTransfer() throws Exception {
        byte[] image = image();
        connect();
        // The action is one-shot: Calls removes it before running it, so only the first progress
        // callback stops the transfer.
        calls.on.put("onOTAProgressChanged", profile::stopOTA);
        assertTrue(profile.startOTA(image));
        calls.await("onOTAFailed");
        // The transfer stopped after 20 bytes, and the second start resumes from there instead of
        // from 0.
        assertEquals(20, tracker.otaImage().length);
        assertTrue(profile.startOTA(image));
        calls.await("onOTASucceeded");
        assertEquals(20, tracker.resumedAt);
        assertArrayEquals(image, tracker.otaImage());
    }

    @Test
    public void streamsADoublePressAndAnswersWithAButtonAnimation() throws Exception {
        ShineEventAnimationMapping doublePress = new ShineEventAnimationMapping(
                (short) 20, (short) 13, (short) 8, (short) 12, (short) 1, (short) 12, (short) 1);
        assertTrue(connect().mapEventAnimations(new ShineEventAnimationMapping[]{doublePress}));
        calls.await("onMapEventAnimationSucceeded");
        assertTrue(profile.startStreamingUserInputEvents());
        tracker.press(FakeTracker.DOUBLE_PRESS);
        assertEquals(FakeTracker.DOUBLE_PRESS, calls.await("onStreamingUserInputEventsReceivedEvent")[0]);
        assertTrue(profile.startButtonAnimation((short) 15, (short) 1));
        calls.await("onStartButtonAnimationSucceeded");
        profile.stopStreamingUserInputEvents();
        calls.await("onStreamingUserInputEventsEnded");
        // The mapping is stored under its first value, 20, with the other six values kept as
        // bytes.
        assertArrayEquals(new byte[]{13, 8, 12, 1, 12, 1}, tracker.mappings.get(20));
        assertArrayEquals(new int[]{15, 1}, tracker.buttonAnimation);
        assertFalse(tracker.streaming);
    }

    @Test
    public void aTrackerThatStopsAnsweringFailsTheJob() throws Exception {
        connect();
        // The tracker now ignores requests, and the pending read must end in the failure callback
        // instead of hanging.
        tracker.answering = false;
        assertTrue(profile.startGettingDeviceConfiguration());
        calls.await("onGettingDeviceConfigurationFailed");
    }

    /** The trackers a scan finds within 5 s, each once, up to count of them. */
    private List<ShineDevice> scan(int count) throws InterruptedException {
        List<ShineDevice> found = new ArrayList<>();
        // The callback may run on another thread, so access to found is synchronized. Each device
        // is added once per address, and waiters are woken when one is added.
        ShineAdapter.ShineScanCallback scan = (device, rssi) -> {
            synchronized (found) {
                if (found.stream().noneMatch(d -> d.getAddress().equals(device.getAddress()))) {
                    found.add(device);
                    found.notifyAll();
                }
            }
        };
        ShineAdapter.getDefaultAdapter(context).startScanning(scan);
        synchronized (found) {
            // The loop waits in 100 ms steps until count devices are found or 5 s pass, so fewer
            // than count may come back.
            for (long end = System.currentTimeMillis() + 5000; found.size() < count && System.currentTimeMillis() < end; ) {
                found.wait(100);
            }
        }
        ShineAdapter.getDefaultAdapter(context).stopScanning(scan);
        synchronized (found) {
            return new ArrayList<>(found);
        }
    }

    private ShineProfile connect() throws InterruptedException {
        List<ShineDevice> found = scan(1);
        // The test fails at once if no tracker answered the scan.
        assertFalse(found.isEmpty());
        profile = found.get(0).connectProfile(context, false, calls.callback());
        // This blocks until the first connection-state callback, which must report connected.
        assertEquals(ShineProfile.CONNECTION_STATE_CONNECTED, calls.await("onConnectionStateChanged")[0]);
        return profile;
    }

    private static byte[] image() {
        byte[] image = new byte[100];
        new Random(1).nextBytes(image);
        return image;
    }

    /** Records a profile's callbacks; await returns the arguments of the next call of that name. */
    private static final class Calls implements InvocationHandler {
        /**
         * Actions keyed by callback name; each runs once, inside invoke, before that call is
         * recorded.
         */
        final Map<String, Runnable> on = new ConcurrentHashMap<>();
        private final List<Object[]> seen = new ArrayList<>();
        /**
         * Index into seen; calls before it have been consumed or skipped by await.
         */
        private int next;

        ShineProfile.ShineCallback callback() {
            return (ShineProfile.ShineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ShineProfile.ShineCallback.class}, this);
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // equals, hashCode and toString on the proxy go to this handler itself.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // The action runs under this object's lock. Because the lock is reentrant, an action
            // that triggers further callbacks on the same thread does not deadlock.
            Runnable action = on.remove(method.getName());
            if (action != null) {
                action.run();
            }
            // Null args mean a callback without parameters; an empty array is stored instead, so
            // await always returns an array.
            seen.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
            // This wakes any await that is waiting for a new call.
            notifyAll();
            return null;
        }

        synchronized Object[] await(String name) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; ; ) {
                // The search looks only past the cursor and moves the cursor just past the match.
                // Calls of other names before the match can then no longer be awaited: awaiting A
                // and then B misses a B that came before A.
                for (int i = next; i < seen.size(); i++) {
                    if (seen.get(i)[0].equals(name)) {
                        next = i + 1;
                        return (Object[]) seen.get(i)[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                // After 10 s the test fails, naming every call seen so far.
                if (left <= 0) {
                    List<Object> names = new ArrayList<>();
                    seen.forEach(call -> names.add(call[0]));
                    fail("no " + name + " among " + names);
                }
                // wait releases the lock so invoke can record new calls; it returns at the
                // deadline or on notifyAll.
                wait(left);
            }
        }
    }
}
