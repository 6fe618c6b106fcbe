/*
 * Controls the streaming service that listens for double and triple presses on a linked device.
 * shouldDoLongConnection runs a fixed chain of checks, and startLongConnection either starts
 * StreamingService or removes the ongoing notification. Incoming press events are routed to
 * YoIntegrationHelper or SpotifyIntegrationHelper. The shared instance caches the current
 * pedometer and its press configs, and forwards data changes and command results to one listener
 * each. A context must be set with setLongConnectionContext before notifications are posted or
 * presses handled. Both notification paths use id 1, so each post replaces the last and
 * cancelNotification removes it.
 */
package com.obladex.prometheus.longconnection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obladex.prometheus.MainActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ShineSettingStatus;
import com.obladex.prometheus.models.ButtonCommandConfig;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.syncing.BTLESessionManager;
import com.obladex.prometheus.story.service.SettingsService;
import com.obladex.prometheus.utils.DeviceUtils;
import com.obladex.prometheus.utils.PrometheusUtils;

public class LongConnectionHelper {
    /**
     * Created on first getInstance call under the class lock; the public constructor still allows
     * separate instances.
     */
    public static LongConnectionHelper helper = null;

    public final static String BUTTONCOMMAND_NOTIFICATION = "button_command_notification";
    public final static String TAG = "LongConnection";
    public final static String COMMAND_TYPE = "COMMAND_TYPE";
    public final static String FILED_DOUBLE_PRESS = "doublePress";
    public final static String FILED_TRIPLE_PRESS = "triplePress";
    public final static String FILED_ACTION_TYPE = "actionType";
    public final static String FILED_ACTION_SETTING = "actionSetting";
    public final static String FILED_TOKEN = "token";
    public final static String FILED_ENABLED = "enabled";

    /**
     * Type codes passed through onDataChange: 0 to 2 for one integration and 10 to 12 for the
     * other.
     */
    public static int YO_DATA_CHANGE_TOKEN = 0;
    public static final int YO_DATA_CHANGE_CONTACTS = 1;
    public static final int YO_DATA_CHANGE_ERROR = 2;

    public static final int SPOTIFY_DATA_CHANGE_TOKEN = 10;
    public static final int SPOTIFY_DATA_CHANGE_PLAYLIST = 11;
    public static final int SPOTIFY_DATA_CHANGE_ERROR = 12;

    private Context context;
    /**
     * Static, so the flag is shared by every instance. It is written only by
     * setLongConnectionRunningValue and read by shouldDoLongConnection to refuse a second start.
     */
    private static boolean isLongConnectionRunning = false;
    /**
     * Filled by getCommandType and the getters below; setCurrentPedometer can replace it.
     */
    private Pedometer currentPedometer;
    private ButtonCommandConfig doublePress;
    private ButtonCommandConfig triplePress;
    private DataChangeListener dataChangeListener;
    private CommandSuccessListener commandSuccessListener;

    public interface DataChangeListener {
        void onDataChange(int type, Object data);
    }

    public interface CommandSuccessListener {
        void onCommandSuccess(int type);
    }

    // 20 = double tap, 21 = triple tap
    public static short getCommandTypeShort(String type){
        // "triplePress" gives 21 and any other non-null string gives -1; a null type throws
        // NullPointerException.
        if(type.equals(FILED_DOUBLE_PRESS))
            return 20;
        else if(type.equals(FILED_TRIPLE_PRESS))
            return 21;

        return -1;
    }

    public static LongConnectionHelper getInstance(){
        synchronized(LongConnectionHelper.class){
            if(helper == null){
                helper = new LongConnectionHelper();
            }
            return helper;
        }
    }

    /**
     * Checks run in order, and the first failure logs its reason and returns false. A disabled
     * Bluetooth adapter is only logged.
     */
    public static boolean shouldDoLongConnection(){
        // network is on
        if(!PrometheusUtils.isNetworkAvailable()){
            Log.d(TAG, "[NOT LONG CONNECTION] Network is not avaible");
            return false;
        }

        // bluetooth is on (only logged, does not stop the connection)
        boolean isBluetoothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if(!isBluetoothEnabled)
            Log.d(TAG, "[NOT LONG CONNECTION] Bluetooth is not available");

        // Do not do long connection if there is an active btle session
        if (!BTLESessionManager.sharedManager().getActiveSession().isActiveSessionOver()) {
            Log.d(TAG, "[NOT LONG CONNECTION] Active session is not over");
            return false;
        }

        if(isLongConnectionRunning()){
            Log.d(TAG, "[NOT LONG CONNECTION] Long connection is running");
            return false;
        }

        // Runs before the two checks below, which read the current pedometer without a null test;
        // reaching them means getCurrentPedometer has just returned a non-null, linked pedometer
        // here.
        if(!hasValidPedometer()){
            Log.d(TAG, "[NOT LONG CONNECTION] User hasn't link with flash || linked pebble");
            return false;
        }

        if(!isEnableButtonCommand())  {
            Log.d(TAG, "[NOT LONG CONNECTION] Button command is not enable");
            return false;
        }

        if(!hasLinkedApp()) {
            Log.d(TAG, "[NOT LONG CONNECTION] Has no linked app");
            return false;
        }

        return true;
    }

    /**
     * When the checks fail, the shared instance cancels notification id 1; this does nothing if
     * its context was never set.
     */
    public static void startLongConnection(Context context){
        if(LongConnectionHelper.shouldDoLongConnection()){
            Intent streamingService = new Intent(context, StreamingService.class );
            context.startService(streamingService);
        }else{
            getInstance().cancelNotification();
        }
    }

    /**
     * True when at least one of the double and triple press configs is set.
     */
    public static boolean hasLinkedApp(){
        Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
        if(pedometer.getDoublePress() == null &&
                pedometer.getTriplePress() == null){
            return false;
        }
        return true;
    }

    /**
     * All four conditions must hold: non-null, linked, isPebbleDevice false and isFlashDevice
     * true.
     */
    public static boolean hasValidPedometer(){
        Log.d(TAG, "hasValidPedometer");
        Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();

        if(pedometer != null && 
        	PedometerService.getInstance().isLinkedPedometer(pedometer) && 
        	!pedometer.isPebbleDevice() &&
            DeviceManager.getDefault().isFlashDevice(pedometer)) {
            return true;
            
        }
        return false;
    }

    public static boolean isEnableButtonCommand(){
        Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
        int bookMark = pedometer.getBookmarkState();

        // The on or off decision is left to ShineSettingStatus.isBookmarkOn.
        return ShineSettingStatus.isBookmarkOn(bookMark);
    }

    /**
     * Reads the stored context, so setLongConnectionContext must come first. Tapping opens
     * MainActivity with BUTTONCOMMAND_NOTIFICATION set to true, over a back stack built from its
     * parents.
     */
    public void postNotification(boolean enable){
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        Resources res = context.getResources();

        notificationBuilder.setContentTitle(res.getString(R.string.app_name))
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_devices_flash);


        Intent resultIntent = new Intent(context, MainActivity.class);

        resultIntent.putExtra(BUTTONCOMMAND_NOTIFICATION, true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each post.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                1,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // Enabled posts an inbox layout listing what each press does; disabled shows only the
        // disconnected text.
        if(enable){
            notificationBuilder.setContentText(res.getString(R.string.notification_flash_connected));

            // big style
            String noSelected = res.getString(R.string.no_selected);
            String strDoublePress = noSelected;
            String strTriplePress = noSelected;
            String strPressAndHold = noSelected;

            int defaultTripleTag = SettingsService.getInstance().getLastSettings().getDefaultTripleTap();
            // The press-and-hold line shows the tagging name for the stored default triple-tap
            // setting.
            strPressAndHold = res.getString(DeviceUtils.getTaggingNameId(defaultTripleTag));

            // Spotify is checked after Yo, so if both report the same press, the Spotify label
            // overwrites the Yo one.
            if(YoIntegrationHelper.getInstance().getCommandType().equals(LongConnectionHelper.FILED_DOUBLE_PRESS)){
                strDoublePress = res.getString(R.string.yo);

            }else if(YoIntegrationHelper.getInstance().getCommandType().equals(LongConnectionHelper.FILED_TRIPLE_PRESS)){
                strTriplePress = res.getString(R.string.yo);
            }

            if(SpotifyIntegrationHelper.getInstance().getCommandType().equals(LongConnectionHelper.FILED_DOUBLE_PRESS)){
                strDoublePress = res.getString(R.string.spotify);

            }else if(SpotifyIntegrationHelper.getInstance().getCommandType().equals(LongConnectionHelper.FILED_TRIPLE_PRESS)){
                strTriplePress = res.getString(R.string.spotify);
            }

            // A press claimed by neither helper reads as its label followed by the no_selected
            // string.
            strDoublePress = res.getString(R.string.double_press) + ": " + strDoublePress;
            strTriplePress = res.getString(R.string.triple_press) + ": " + strTriplePress;
            strPressAndHold = res.getString(R.string.press_and_hold) + ": " + strPressAndHold;

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // The "  " lines add blank spacing around the connected text.
            inboxStyle.addLine("  ");
            inboxStyle.addLine(res.getString(R.string.notification_flash_connected));
            inboxStyle.addLine("  ");
            inboxStyle.addLine(strDoublePress);
            inboxStyle.addLine(strTriplePress);
            inboxStyle.addLine(strPressAndHold);
            notificationBuilder.setStyle(inboxStyle);
        }else{
            notificationBuilder.setContentText(res.getString(R.string.notification_flash_disconnected));
        }

        notificationManager.notify(
                1,
                notificationBuilder.build());

    }

    /**
     * Uses the context passed in rather than the stored one and adds no extra to the intent; the
     * shared id 1 replaces any notification posted by the other overload.
     */
    public void postNotification(String content, Context context){
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);



        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_devices_flash)
                .setContentText(content);

        Intent resultIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                1,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(
                1,
                notificationBuilder.build());
    }

    public LongConnectionHelper(){
    }

    public void setLongConnectionContext(Context context){
        this.context = context;
    }

    /**
     * Every start (value true) calls StreamingService.reset. With isPost true, postNotification
     * needs a context already set.
     */
    public void setLongConnectionRunningValue(boolean value, boolean isPost){
        isLongConnectionRunning = value;
        Log.d(TAG, "setLongConnectionRunningValue " + value);
        if(isLongConnectionRunning) StreamingService.reset();
        if(isPost)  postNotification(value);
    }

    public static boolean isLongConnectionRunning(){
        Log.d(TAG, "isLongConnectionRunning " + isLongConnectionRunning);
        return isLongConnectionRunning;
    }

    public void cancelNotification(){
        // Without a context there is nothing to cancel against, so the call is skipped.
        if(context == null) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
    /**
     * Reloads the pedometer and both configs on every call. Double press is tested first, so it
     * wins when both configs share the action type. No match returns "", which getCommandTypeShort
     * maps to -1.
     */
    public String getCommandType(int actionType){
        Log.d(TAG, "getCommandType");
        currentPedometer = PedometerService.getInstance().getCurrentPedometer();
        doublePress = currentPedometer.getDoublePress();
        triplePress = currentPedometer.getTriplePress();
        
        if(doublePress != null && doublePress.getActionType() == actionType)
            return FILED_DOUBLE_PRESS;
        
        if(triplePress != null && triplePress.getActionType() == actionType)
            return FILED_TRIPLE_PRESS;
        return "";
    }

    public ButtonCommandConfig getTripleConfig(){
        // The pedometer is fetched only when none is cached, but the triple config is re-read from
        // it on each call.
        if(currentPedometer == null){
            currentPedometer = PedometerService.getInstance().getCurrentPedometer();
        }
        triplePress = currentPedometer.getTriplePress();

        return triplePress;
    }

    public Pedometer getCurrentPedometer(){
        if(currentPedometer == null){
            currentPedometer = PedometerService.getInstance().getCurrentPedometer();
        }
        return currentPedometer;
    }

    public ButtonCommandConfig getDoubleConfig(){
        if(currentPedometer == null){
            currentPedometer = PedometerService.getInstance().getCurrentPedometer();
        }
        doublePress = currentPedometer.getDoublePress();
        
        return doublePress;

    }

    public void setCurrentPedometer(Pedometer currentPedometer){
        this.currentPedometer = currentPedometer;
    }

    public void setDataChangeListener(DataChangeListener listener){
        this.dataChangeListener = listener;
    }

    public void onDataChange(int dataType, Object data){
        // One listener at most; setDataChangeListener replaces any earlier one, and events with no
        // listener are dropped.
        if(dataChangeListener != null){
            dataChangeListener.onDataChange(dataType, data);
        }
    }



    public void setOnCommandSuccessListener(CommandSuccessListener listener){
        commandSuccessListener = listener;
    }

    public void onCommandSuccess(int type){
        // Same single-listener rule as onDataChange; a result with no listener is discarded.
        if(commandSuccessListener != null){
            commandSuccessListener.onCommandSuccess(type);
        }
    }

    // 20 = double tap, 21 = triple tap
    public void handleOnStreamingUserInputEventsReceived(int eventType) {
        Log.d(TAG, "handleOnStreamingUserInputEventsReceived");
        // Codes match getCommandTypeShort, and other event types are ignored. For each press Yo is
        // tried before Spotify, and the else-if lets at most one of them act.
        if(eventType == 20){
            Log.d(TAG, "double press");

            if(YoIntegrationHelper.getInstance().getCommandType().equals(LongConnectionHelper.FILED_DOUBLE_PRESS)){
                Log.d(TAG, "app type is Yo");
                YoIntegrationHelper.getInstance().yoSelectedContacts(context);
            }else if(SpotifyIntegrationHelper.getInstance().getCommandType().equals(LongConnectionHelper.FILED_DOUBLE_PRESS)){
                Log.d(TAG, "app type is Spotify");
                SpotifyIntegrationHelper.getInstance().play(context);
            }
        }else if(eventType == 21){
            Log.d(TAG, "triple press");
            if(YoIntegrationHelper.getInstance().getCommandType().equals(LongConnectionHelper.FILED_TRIPLE_PRESS)){
                Log.d(TAG, "app type is Yo");
                YoIntegrationHelper.getInstance().yoSelectedContacts(context);
            }else if(SpotifyIntegrationHelper.getInstance().getCommandType().equals(LongConnectionHelper.FILED_TRIPLE_PRESS)){
                Log.d(TAG, "app type is Spotify");
                SpotifyIntegrationHelper.getInstance().play(context);
            }
        }
   }
}
