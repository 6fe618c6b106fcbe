// Stand-in for the smartwatch and its phone app: answers PebbleKit's broadcasts as a connected watch with one app running.
package tracker;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone app's state provider (content://com.getpebble.android.provider/state) has one row:
 * connected, app messages, data logging, firmware version. A message to the running app (app.SEND)
 * is acknowledged (app.RECEIVE_ACK) and done as the watch app does: uint16 keys 0 points goal,
 * 1 points, 3 steps, 4 sleep goal (hours) set the face; 5 asks for the app's version (answered at
 * string key 1), 6 for the face's steps and points (answered at int key 2 as steps * 65536 +
 * points); the sync command (int key 2) is only acknowledged. A message the watch can't take gets
 * app.RECEIVE_NACK. The minute logs wait in the phone app until the app asks for them
 * (dl.REQUEST_DATA): each goes out as a dl.RECEIVE_DATA_NEW, then dl.FINISH_SESSION_NEW; one
 * acknowledged (dl.ACK_DATA) is dropped.
 * Fields are its state; tests set and read them.
 */
public class FakeWatch {
    private static final long LOG_TAG = 0x1234;
    private static final String AUTHORITY = "com.getpebble.android.provider";
    private static volatile FakeWatch current;

    public final UUID app;
    public String appVersion = "1.0";
    public boolean connected = true;
    /** The face as the phone set it. */
    public int steps, points, pointsGoal, sleepGoal;
    /** Transaction ids of the messages the watch acknowledged, in order. */
    public final List<Integer> acked = new CopyOnWriteArrayList<>();
    private final UUID session = UUID.randomUUID();
    private final long sessionStart = System.currentTimeMillis() / 1000;
    private final Map<Integer, byte[]> logs = new ConcurrentSkipListMap<>();
    private int nextLog = 1, nextTransaction;

    private final BroadcastReceiver phoneApp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Constants.INTENT_APP_SEND:
                    receive(context, intent);
                    break;
                case Constants.INTENT_DL_REQUEST_DATA:
                    if (app.equals(intent.getSerializableExtra(Constants.APP_UUID))) {
                        sendLogs(context);
                    }
                    break;
                case Constants.INTENT_DL_ACK_DATA:
                    if (session.equals(intent.getSerializableExtra(Constants.DATA_LOG_UUID))) {
                        logs.remove(intent.getIntExtra(Constants.PBL_DATA_ID, -1));
                    }
                    break;
            }
        }
    };

    private FakeWatch(UUID app) {
        this.app = app;
    }

    /** A watch connected to the phone, running the app of this UUID. */
    public static synchronized FakeWatch install(UUID app) {
        uninstall();
        current = new FakeWatch(app);
        IntentFilter filter = new IntentFilter(Constants.INTENT_APP_SEND);
        filter.addAction(Constants.INTENT_DL_REQUEST_DATA);
        filter.addAction(Constants.INTENT_DL_ACK_DATA);
        RuntimeEnvironment.getApplication().registerReceiver(current.phoneApp, filter);
        Robolectric.setupContentProvider(StateProvider.class, AUTHORITY);
        return current;
    }

    public static synchronized void uninstall() {
        if (current != null) {
            RuntimeEnvironment.getApplication().unregisterReceiver(current.phoneApp);
        }
        current = null;
    }

    /** A log of minutes from epoch (UTC seconds; the watch stamps it in local time): steps and points pairs. */
    public void addActivity(long epoch, int... minutes) {
        ByteBuffer log = ByteBuffer.allocate(16 + minutes.length * 3).order(ByteOrder.LITTLE_ENDIAN);
        log.position(16);
        for (int i = 0; i < minutes.length; i += 2) {
            int steps = minutes[i], points = minutes[i + 1];
            if (steps % 2 == 0 && steps < 220 && points < 256) {
                log.put((byte) steps).put((byte) points);
            } else {
                log.put((byte) 220).put((byte) 0).putShort((short) steps).putShort((short) points);
            }
        }
        int length = log.position();
        log.putInt(4, length).putInt(8, (int) (epoch + TimeZone.getDefault().getOffset(epoch * 1000) / 1000));
        synchronized (this) {
            logs.put(nextLog++, Arrays.copyOf(log.array(), length));
        }
    }

    /** Logs not yet taken by the phone. */
    public int pendingLogs() {
        return logs.size();
    }

    private void receive(Context context, Intent intent) {
        int transaction = intent.getIntExtra(Constants.TRANSACTION_ID, -1);
        PebbleDictionary message;
        try {
            message = PebbleDictionary.fromJson(intent.getStringExtra(Constants.MSG_DATA));
        } catch (JSONException e) {
            message = null;
        }
        if (!connected || message == null || !app.equals(intent.getSerializableExtra(Constants.APP_UUID))) {
            context.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE_NACK).putExtra(Constants.TRANSACTION_ID, transaction));
            return;
        }
        acked.add(transaction);
        context.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE_ACK).putExtra(Constants.TRANSACTION_ID, transaction));
        for (PebbleTuple tuple : message) {
            int value = ((Number) tuple.value).intValue() & 0xFFFF;
            PebbleDictionary answer = new PebbleDictionary();
            switch (tuple.key) {
                case 0: pointsGoal = value; break;
                case 1: points = value; break;
                case 3: steps = value; break;
                case 4: sleepGoal = value; break;
                case 5: answer.addString(1, appVersion); break;
                case 6: answer.addInt32(2, steps * 65536 + points); break;
            }
            if (answer.size() > 0) {
                context.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE).putExtra(Constants.APP_UUID, app)
                        .putExtra(Constants.TRANSACTION_ID, nextTransaction++ & 0xFF).putExtra(Constants.MSG_DATA, answer.toJsonString()));
            }
        }
    }

    private void sendLogs(Context context) {
        for (Map.Entry<Integer, byte[]> log : logs.entrySet()) {
            context.sendBroadcast(dataLog(Constants.INTENT_DL_RECEIVE_DATA).putExtra(Constants.PBL_DATA_ID, (int) log.getKey())
                    .putExtra(Constants.PBL_DATA_TYPE, Constants.PebbleDataType.BYTES.ord)
                    .putExtra(Constants.PBL_DATA_OBJECT, Base64.encodeToString(log.getValue(), Base64.NO_WRAP)));
        }
        context.sendBroadcast(dataLog(Constants.INTENT_DL_FINISH_SESSION));
    }

    private Intent dataLog(String action) {
        return new Intent(action).putExtra(Constants.APP_UUID, app).putExtra(Constants.DATA_LOG_UUID, session)
                .putExtra(Constants.DATA_LOG_TIMESTAMP, sessionStart).putExtra(Constants.DATA_LOG_TAG, LOG_TAG);
    }

    /** The phone app's state, as PebbleKit reads it by column: connected, app messages, data logging, version. */
    public static class StateProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            FakeWatch watch = current;
            MatrixCursor state = new MatrixCursor(new String[] {"connected", "app_messages", "data_logging",
                    "version_major", "version_minor", "version_point", "version_tag"});
            state.addRow(new Object[] {watch != null && watch.connected ? 1 : 0, 1, 1, 3, 12, 0, ""});
            return state;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
