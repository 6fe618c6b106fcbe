// Stand-in for the radio between phone and tracker: puts FakeTrackers into Robolectric's Bluetooth through its shadows.
package tracker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Every 100 ms the radio thread advertises each tracker without a connection to the LE scans that
 * ScanningAdapter, the adapter shadow in robolectric.properties, keeps. connectGatt on a tracker's
 * device opens a Link: the given GATT shadow reports each operation at once on the caller's
 * thread, the Link passes it to the tracker and reports it to the app's callback later on the
 * radio thread, as a phone's stack does.
 */
public final class TrackerRadio {
    // the LE scans of every adapter: the SDK's scanner keeps the adapter of the test it began in
    private static final Set<BluetoothAdapter.LeScanCallback> scans = ConcurrentHashMap.newKeySet();
    private static final List<FakeTracker> trackers = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService radio;

    private TrackerRadio() {
    }

    /** Turns Bluetooth on and starts the radio; trackers added before are gone. */
    public static synchronized void install() {
        uninstall();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        radio = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "tracker-radio");
            thread.setDaemon(true);
            return thread;
        });
        radio.scheduleWithFixedDelay(() -> run(TrackerRadio::advertise), 0, 100, TimeUnit.MILLISECONDS);
    }

    public static synchronized void uninstall() {
        if (radio != null) {
            radio.shutdownNow();
        }
        radio = null;
        trackers.clear();
    }

    /** A tracker in range, advertising as "Shine" with its serial number. */
    public static synchronized FakeTracker add(String serial, String model, String firmware) {
        FakeTracker tracker = new FakeTracker(String.format("F0:00:00:00:00:%02X", trackers.size() + 1), serial, model, firmware);
        tracker.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tracker.address);
        shadowOf(tracker.device).setName(tracker.name);
        ScheduledExecutorService current = radio;
        shadowOf(tracker.device).setGattConnectionInterceptor(gatt -> new Link(tracker, gatt, current));
        trackers.add(tracker);
        return tracker;
    }

    static synchronized void post(Runnable task) {
        post(radio, task, 0);
    }

    private static void post(ScheduledExecutorService radio, Runnable task, long delay) {
        try {
            if (radio != null) {
                radio.schedule(() -> run(task), delay, TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException e) {
            // the radio is off
        }
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void advertise() {
        for (FakeTracker tracker : trackers) {
            if (tracker.link == null || shadowOf(tracker.link.gatt).isClosed()) {
                for (BluetoothAdapter.LeScanCallback scan : scans) {
                    scan.onLeScan(tracker.device, -60, tracker.scanRecord());
                }
            }
        }
    }

    /** The adapter shadow, the given one that also keeps each LE scan where the radio finds it. */
    @Implements(BluetoothAdapter.class)
    public static class ScanningAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startLeScan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(uuids, callback);
            if (started) {
                scans.add(callback);
            }
            return started;
        }

        @Implementation
        @Override
        protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
            scans.remove(callback);
            super.stopLeScan(callback);
        }
    }

    /** One GATT connection to a tracker, in place of the app's callback on the shadow. */
    static final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        private final FakeTracker tracker;
        private final BluetoothGattCallback app;
        private final ScheduledExecutorService radio;
        private final Map<UUID, BluetoothGattCharacteristic> notifying = new ConcurrentHashMap<>();

        Link(FakeTracker tracker, BluetoothGatt gatt, ScheduledExecutorService radio) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            this.tracker = tracker;
            this.gatt = gatt;
            this.radio = radio;
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            for (BluetoothGattService service : tracker.services()) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
            // the link comes up a moment after connectGatt returns
            post(radio, () -> shadow.notifyConnection(tracker.address), 50);
        }

        /** A notification, sent while the app has it turned on; the value is set first, as a stack does. */
        void notify(UUID uuid, byte[] value) {
            post(radio, () -> {
                BluetoothGattCharacteristic c = notifying.get(uuid);
                if (c != null && tracker.link == this) {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c, value);
                }
            }, 0);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            post(radio, () -> {
                tracker.onLink(this, state == BluetoothProfile.STATE_CONNECTED);
                app.onConnectionStateChange(g, status, state);
            }, 0);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(radio, () -> app.onServicesDiscovered(g, status), 0);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            post(radio, () -> app.onCharacteristicRead(g, c, value, status), 0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            post(radio, () -> {
                tracker.onWrite(this, c.getUuid(), value);
                app.onCharacteristicWrite(g, c, status);
            }, 0);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = d.getValue() != null && (d.getValue()[0] & 1) != 0;
            post(radio, () -> {
                if (on) {
                    notifying.put(d.getCharacteristic().getUuid(), d.getCharacteristic());
                } else {
                    notifying.remove(d.getCharacteristic().getUuid());
                }
                app.onDescriptorWrite(g, d, status);
            }, 0);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            post(radio, () -> app.onReadRemoteRssi(g, rssi, status), 0);
        }
    }
}
