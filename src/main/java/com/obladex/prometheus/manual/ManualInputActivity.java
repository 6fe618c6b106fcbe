/*
 * Developer screen that creates test data and tweaks app state. One click listener routes each
 * button by view id: saving a manual activity from the form fields, building a mock sleep session
 * on a background task, importing bundled raw-resource sessions, overriding the timezone,
 * controlling background sync, clearing preferences and showing heap usage. Generated timeline
 * items are saved through TimeLineItemService and then uploaded. Most save paths end in
 * finishSaving, which sets RESULT_OK, flags a refresh and closes the screen after a delay. The
 * activity is registered on PrometheusBus only between onResume and onPause, so a sync-finished
 * event closes it only while it is in the foreground.
 */
package com.obladex.prometheus.manual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.backgroundsync.BackgroundJobsHelper;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.TimeLineItemSyncFinishedEvent;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.SleepRawData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.request.GoalRequest;
import com.obladex.prometheus.services.ActivityService;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.SleepCalculationManager;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.services.syncing.TimelineItemImporter;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.RefreshManager;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.TestConfigManager;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.wrapper.FragmentActivityWrapper;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;

/**
 * For developers
 */
@SuppressLint("DefaultLocale")
public class ManualInputActivity extends FragmentActivityWrapper {

    public static final String TAG = "ManualInputActivity";
    /**
     * Seconds in one hour (60 * 60 = 3600), passed by SleepCreateTask so the mock sleep session
     * starts one hour before today's midnight.
     */
    private final long START_OFFSET_ONE_HOUR = 60 * 60L;

    private EditText activityEditText;
    private EditText timezoneEditText;
    private EditText durationEditText;
    private EditText stepsEditText;
    private TimePicker timePicker;
    private Button saveBtn;
    private Button cancelBtn;
    private Button sleepBtn;
    private Button triggerExceptionBtn;
    private Activity bigActivity;
    private Button clearUserDataBtn;
    private Button memInfoBtn;
    private Button session1Btn;
    private Button startBgSync, stopBgSync, clearBgSync;
    private Button session5Btn;
    private ActivityService activityService;
    private SleepCalculationManager sleepCalculationManager;
    /**
     * Non-null while a sleep-creation task is running. The sleep button checks it to ignore
     * repeated taps, and onPostExecute sets it back to null.
     */
    private SleepCreateTask sleepCreateTask;

    /**
     * Shared by all eleven buttons registered in setUpViews. The cancel button has no case of its
     * own, so it reaches the default branch and closes the screen.
     */
    private OnClickListener onClickOnBtnListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.manual_save_btn:
                // The timezone is applied first, and saveManualInput runs whatever saveTimezone
                // returns, including when the timezone field is empty or matches no zone.
                saveTimezone();
                saveManualInput();
                break;
            case R.id.manual_sleep_btn:
                if (sleepCreateTask == null) {
                    // The progress dialog is shown before the task starts; onPostExecute then
                    // hands off to finishSaving, which shows the loading dialog and closes the
                    // screen.
                    DialogUtils.alertProgress(ManualInputActivity.this, getResources().getString(R.string.save_sleep_data));
                    sleepCreateTask = new SleepCreateTask();
                    sleepCreateTask.execute();
                }
                break;
            case R.id.manual_clear_user_data_btn:
                SharedPreferencesUtils.sharedInstance().reset();
                break;
            case R.id.manual_mem_usage_btn:
                DialogUtils.alert(ManualInputActivity.this, getUsedMemoryInfo());
                break;
            case R.id.manual_trigger_exception:
                // Throws an unchecked exception out of onClick on the UI thread. No break is
                // needed because the throw leaves the method.
                throw new RuntimeException("this is a exception test");
            case R.id.manual_session_1:
                try {
                    // Import failures are printed and swallowed. The screen then stays open,
                    // because finish is reached only at the end of a successful import.
                    importSession1();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.start_background_sync:
                startBackgroundSync();
                break;
            case R.id.stop_background_sync:
                stopBackgroundSync();
                break;
            case R.id.clear_background_sync_history:
                clearBackgroundSyncHistory();
                break;
            case R.id.manual_session_5:
                try {
                    importSession5();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                ManualInputActivity.this.finish();
                break;
            }
        }

    };

    /**
     * Reads two parallel raw resources line by line and splits each line on whitespace. Token i of
     * a data line becomes the bipedal count and token i of the matching point line becomes both
     * raw point and point. Each pair becomes one 60-second Activity, laid end to end from start.
     * Example: start 1000, data line "5 7" and point line "2 3" give [1000,1060) with count 5 and
     * point 2, then [1060,1120) with count 7 and point 3.
     */
    public static ArrayList<Activity> activitiesFromFile(Context context, int dataRaw, int pointRaw, long start) {
        Resources resources = context.getResources();
        InputStream dataInputStream = resources.openRawResource(dataRaw);
        InputStream pointInputStream = resources.openRawResource(pointRaw);
        long offset = 60;
        long startTime = start;
        ArrayList<Activity> activities = new ArrayList<Activity>();
        try {
            InputStreamReader dataIsr = new InputStreamReader(dataInputStream);
            BufferedReader dataBr = new BufferedReader(dataIsr);
            InputStreamReader pointIsr = new InputStreamReader(pointInputStream);
            BufferedReader pointBr = new BufferedReader(pointIsr);
            String data = null;

            while ((data = dataBr.readLine()) != null) {
                // An empty data line stops reading at once and returns what has been collected;
                // any lines after it are ignored.
                if (TextUtils.isEmpty(data)) {
                    dataInputStream.close();
                    return activities;
                }

                String point = pointBr.readLine();
                String datas[] = data.split("\\s+");
                String points[] = point.split("\\s+");
                for (int i = 0; i < datas.length; i++) {
                    // A pair that fails to parse, or a point line with fewer tokens, is skipped
                    // without advancing startTime, so the next valid sample takes that time slot.
                    try {
                        int b = Integer.parseInt(datas[i]);
                        int p = Integer.parseInt(points[i]);
                        long endTime = startTime + offset;
                        Activity activity = new Activity();
                        activity.setStartTime(startTime);
                        activity.setEndTime(endTime);
                        activity.setRawPoint(p);
                        activity.setPoint(p);
                        activity.setBipedalCount(b);
                        activities.add(activity);
                        startTime = endTime;
                    } catch (Exception e) {
                    }
                }
            }
            dataInputStream.close();

        } catch (IOException e) {
            // junit's Assert.assertTrue with false throws AssertionFailedError, so an I/O error
            // escapes as an error rather than returning a partial list; the finally block still
            // runs.
            Assert.assertTrue("Cannot load file!", false);
        } finally {
            // Both streams are closed here whichever path was taken, and errors from closing are
            // ignored.
            try {
                dataInputStream.close();
            } catch (IOException e) {
            }
            try {
                pointInputStream.close();
            } catch (IOException e) {
            }
        }
        return activities;
    }

    public static double convertByteToMB(long bytes) {
        // Divides by 1024 * 1024, for example 3,145,728 bytes gives 3.0.
        return bytes / (1024.0f * 1024.0f);
    }

    /**
     * Common exit for save paths. It sets RESULT_OK for the caller, marks the refresh type, shows
     * a loading dialog and finishes after 3000 ms. The no-argument Handler binds to the calling
     * thread's Looper, so this needs a thread that has one.
     */
    private void finishSaving() {
        setResult(RESULT_OK);
        RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
        DialogUtils.alertProgress(this, R.string.loading_message);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ManualInputActivity.this.finish();
            }
        }, 3000);
    }

    /**
     * Reports heap in use (total minus free) against the runtime's current total heap, not its
     * maximum. Example: 12.5 MB used of 32 MB gives "Mem usage: 12.5 / 32.0 MBs"; the result is
     * null if anything throws.
     */
    public static String getUsedMemoryInfo() {
        try {
            Runtime info = Runtime.getRuntime();
            long freeSize = info.freeMemory();
            long totalSize = info.totalMemory();
            long usedSize = totalSize - freeSize;
            return String.format(Locale.US, "Mem usage: %.1f / %.1f MBs", convertByteToMB(usedSize), convertByteToMB(totalSize));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the first bundled session starting at today's start time and builds timeline items
     * from it before saving the raw activities. Unlike finishSaving, it closes immediately with no
     * dialog and no delay.
     */
    private void importSession1() throws Exception {

        ArrayList<Activity> activities = activitiesFromFile(ManualInputActivity.this, R.raw.raw_data_1, R.raw.raw_point_1,
                PrometheusUtils.TODAY.startTime);

        TimelineItemImporter.importTimelineItemsFromSyncResult(activities, null, null);

        ActivityService.getInstance().batchSaveActivities(activities);
        setResult(RESULT_OK);
        RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
        finish();

    }

    private void importSession5() throws Exception {

        // Unlike session 1, this session starts at a fixed Unix-second time instead of today's
        // start.
        ArrayList<Activity> activities = activitiesFromFile(ManualInputActivity.this, R.raw.raw_data_9, R.raw.raw_point_9,
                1398963600);

        List<Long> bookmarks = new ArrayList<Long>();
        // Seventeen bookmark timestamps in Unix seconds, in ascending order, all later than the
        // session start. They go to the importer and are then saved alongside the activities.
        bookmarks.addAll(Arrays.asList(new Long[]{(long) 1399212583, (long) 1399337330, (long) 1399337450, (long) 1399337510, (long) 1399508330, (long) 1399508510, (long) 1399508570, (long) 1399508630, (long) 1399508870, (long) 1399520450, (long) 1399799630, (long) 1399905110, (long) 1399966850, (long) 1399967870, (long) 1399995110, (long) 1400027630, (long) 1400081688}));

        TimelineItemImporter.importTimelineItemsFromSyncResult(activities, bookmarks, null);

        ActivityService.getInstance().batchSaveActivities(activities);
        ActivityService.getInstance().batchSaveBookmarks(bookmarks);
        setResult(RESULT_OK);
        RefreshManager.setRefreshType(RefreshManager.REFRESH_TYPE_NEED_CLREA);
        finish();

    }

    /**
     * Builds one sleep-session timeline item starting timeOffset seconds before today's start,
     * with 460 sleep minutes and 173 deep minutes. The end time is start plus 460 * 60 = 27600 s.
     * For example, with 3600 the session runs from one hour before midnight to 24000 s after it.
     * The item is saved locally and then uploaded. Here it runs on SleepCreateTask's background
     * thread.
     */
    public void createSleepTimelineItemForManualInput(long timeOffset) {

        ArrayList<TimeLineItem> items = new ArrayList<TimeLineItem>();

        SleepRawData sleepRawData = new SleepRawData();

        sleepRawData.setStartTime(PrometheusUtils.TODAY.startTime - timeOffset);
        sleepRawData.setSleepMinutes(460);
        // Zero is stored as the bookmark time for this mock session.
        sleepRawData.setBookmarkTime(0);
        sleepRawData.setEndTime(sleepRawData.getStartTime() + 60 * sleepRawData.getSleepMinutes());
        sleepRawData.setDeepSleepMinutes(173);
        sleepRawData.setSleepStateChanges(mockSleepStateChanges());

        TimeLineItem item = new TimeLineItem();
        item.setTimestamp(sleepRawData.getStartTime());
        // 5 is the sleep session item type
        item.setItemType(5);
        item.setData(new TimelimeItemSleepSessionData(sleepRawData));
        // The data object is also kept as a JSON string on the item, so both forms are set before
        // saving.
        item.setTimeLineDataJson(PrometheusUtils.gson.toJson(item.getData()));
        items.add(item);

        // save items
        for (TimeLineItem timeLineItem : items) {
            TimeLineItemService.getInstance().saveItem(timeLineItem);
        }

        // save items to server
        TimeLineItemService.getInstance().uploadTimelineItemsToServer(items);

    }

    /**
     * Pairs of {minute offset into the session, state value}. There are 23 entries, with offsets
     * ascending from 0 to 459, so all fall inside the 460-minute session, and every state value is
     * 1, 2 or 3.
     */
    private ArrayList<long[]> mockSleepStateChanges() {
        ArrayList<long[]> list = new ArrayList<long[]>();
        list.add(new long[] { 0, 2 });
        list.add(new long[] { 8, 3 });
        list.add(new long[] { 20, 2 });
        list.add(new long[] { 51, 3 });
        list.add(new long[] { 60, 2 });
        list.add(new long[] { 76, 3 });
        list.add(new long[] { 89, 2 });
        list.add(new long[] { 180, 3 });
        list.add(new long[] { 197, 2 });
        list.add(new long[] { 204, 1 });
        list.add(new long[] { 211, 2 });
        list.add(new long[] { 221, 3 });
        list.add(new long[] { 233, 2 });
        list.add(new long[] { 252, 3 });
        list.add(new long[] { 264, 2 });
        list.add(new long[] { 282, 3 });
        list.add(new long[] { 319, 2 });
        list.add(new long[] { 334, 3 });
        list.add(new long[] { 336, 2 });
        list.add(new long[] { 408, 3 });
        list.add(new long[] { 432, 2 });
        list.add(new long[] { 454, 3 });
        list.add(new long[] { 459, 2 });
        return list;
    }

    private void readDataFromSleepVarianceCsvString(String csv, ArrayList<Activity> activities,
                                                    ArrayList<Long> bookmarks) {
        String[] rows = csv.split("\n");

        if (rows.length > 0) {
            long currentSecond = Calendar.getInstance().getTimeInMillis() / 1000;
            String[] fields;
            Activity activity;
            for (int i = 0; i < rows.length; i++) {
                fields = rows[i].split(",");
                if (fields.length >= 6) {
                    activity = new Activity();
                    activity.setStartTime(currentSecond - rows.length - 1 + i);
                    activity.setEndTime(activity.getStartTime() + 60);
                    activity.setBipedalCount(Integer.valueOf(fields[1]));
                    activity.setPoint(Integer.valueOf(fields[2]));
                    activity.setSleepVariance(Integer.valueOf(fields[3]));

                    activities.add(activity);
                    if (Integer.valueOf(fields[5]) == 1) {
                        bookmarks.add(activity.getStartTime());
                    }

                    if (i % 100 == 0) {
                        Log.d(TAG, String.format("Reading row %d", i));
                    }
                }
            }
        }
    }

    private void readManualSleepTestcase() {
        BufferedReader reader = null;
        String csvString = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    getAssets().open("manual/sleep_testcase.txt"), "UTF-8"));

            // read the whole file, one line at a time
            StringBuilder sb = new StringBuilder();
            String mLine = reader.readLine();
            while (mLine != null) {
                sb.append(mLine).append('\n');
                mLine = reader.readLine();
            }

            csvString = sb.toString();
            reader.close();

            ArrayList<Activity> activities = new ArrayList<Activity>();
            ArrayList<Long> bookmarks = new ArrayList<Long>();
            // The asset is parsed as comma-separated rows, one per line.
            readDataFromSleepVarianceCsvString(csvString, activities, bookmarks);

            if (activities.size() > 0) {
                // Save activities
                try {
                    activityService.batchSaveActivities(activities);
                    activityService.batchSaveBookmarks(bookmarks);
                } catch (Exception e) {
                    ToastUtils.debugToast(this, "Exception while import activity raw data", Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }

                // build sleep sessions
                Log.d("ManualInput", "Start building sleep sessions");

                List<TimeLineItem> sleepTimeLineItems = sleepCalculationManager.createSleepTimelineItem(activities, bookmarks, true);
                Log.d("ManualInput", "End building sleep sessions");

                // save items
                for (TimeLineItem item : sleepTimeLineItems) {
                    TimeLineItemService.getInstance().saveItem(item);
                }

                // upload items to server
                TimeLineItemService.getInstance().uploadTimelineItemsToServer(sleepTimeLineItems);
            }
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Returns false without saving when duration or steps is empty; this path also closes the
     * screen through finishSaving. Types 1 and 4 are refused with an alert, and the screen stays
     * open. Otherwise it uploads the tagging and generates items only after the server responds.
     */
    private boolean saveManualInput() {
        if (TextUtils.isEmpty(durationEditText.getText()) || TextUtils.isEmpty(stepsEditText.getText())) {
            ToastUtils.debugShortToast(this, "Duration || step == null");
            finishSaving();
            return false;
        }

        String activityTagging = activityEditText.getText().toString();
        int taggingType = 0;
        // Text that is empty or not a number leaves taggingType at 0 and is otherwise ignored.
        try {
            taggingType = Integer.parseInt(activityTagging);
            if (taggingType == 1 || taggingType == 4) {
                DialogUtils.alert(this, "Warning", "We will not support activity type 1 or 4");
                return false;
            }
        } catch (Exception e) {

        }

        // Picker time in seconds after local midnight. For example, 14:30 adds 60 * (14 * 60 + 30)
        // = 52200 s to getStartTimeOfToday.
        final long startTime = getStartTimeOfToday() + 60 * (timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute());

        String s = durationEditText.getText().toString();
        // Non-numeric duration or step text throws NumberFormatException here, and this method
        // does not catch it.
        final int duration = Integer.parseInt(s);
        s = stepsEditText.getText().toString();
        final int steps = Integer.parseInt(s);

        final List<TripleTapTypeChanges> triplTapTypeChanged = new ArrayList<TripleTapTypeChanges>();
        // the type change is placed two minutes before the activity start
        TripleTapTypeChanges tripleTapTypeChanges = new TripleTapTypeChanges(startTime - 120L, taggingType);
        triplTapTypeChanged.add(tripleTapTypeChanges);

        // Today's goal supplies both the upload payload and its auto-sleep state; the single type
        // change is sent along with it.
        Goal todayGoal = GoalCalculationManager.getDefault().getTodayGoal(true);
        APIClient.DataAPI.uploadActivityTagging(todayGoal, new RequestListener<GoalRequest>() {

            @Override
            public void onResponse(GoalRequest object) {
                // Duration is checked only after the tagging upload succeeds, so a zero or
                // negative duration still sends the tagging and then closes the screen without
                // generating items.
                if (duration <= 0) {
                    ToastUtils.debugShortToast(ManualInputActivity.this, "duration <= 0 ");
                    finishSaving();
                    return;
                }

                // generate data
                List<TimeLineItem> timeLineItems = TimelineItemImporter.importManualInputData(startTime, steps, duration,
                        triplTapTypeChanged);

                // save items
                for (TimeLineItem timeLineItem : timeLineItems) {
                    // Each generated item is saved locally before the whole list is uploaded.
                    TimeLineItemService.getInstance().saveItem(timeLineItem);
                }

                // save items to server
                TimeLineItemService.getInstance().uploadTimelineItemsToServer(timeLineItems);

                finishSaving();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.debugShortToast(ManualInputActivity.this, "Network error");
                // On a network error no items are generated, but the screen still closes through
                // finishSaving.
                finishSaving();
            }

        }, todayGoal.getAutoSleepState(), tripleTapTypeChanges);

        // True only means the upload request was issued, not that any items were saved.
        return true;
    }

    private void setUpBigActivity() {
        bigActivity = new Activity();
        long unixTime = Calendar.getInstance().getTimeInMillis() / 1000;
        bigActivity.setStartTime(unixTime);
        bigActivity.setEndTime(unixTime + 60);
        bigActivity.setBipedalCount(0);
    }

    private void setUpViews() {
        // The picker uses 24-hour mode, so getCurrentHour gives 0 to 23 for the start-time sum in
        // saveManualInput.
        timePicker.setIs24HourView(true);

        cancelBtn.setOnClickListener(onClickOnBtnListener);
        saveBtn.setOnClickListener(onClickOnBtnListener);
        sleepBtn.setOnClickListener(onClickOnBtnListener);
        clearUserDataBtn.setOnClickListener(onClickOnBtnListener);
        triggerExceptionBtn.setOnClickListener(onClickOnBtnListener);
        memInfoBtn.setOnClickListener(onClickOnBtnListener);
        session1Btn.setOnClickListener(onClickOnBtnListener);
        startBgSync.setOnClickListener(onClickOnBtnListener);
        stopBgSync.setOnClickListener(onClickOnBtnListener);
        clearBgSync.setOnClickListener(onClickOnBtnListener);
        session5Btn.setOnClickListener(onClickOnBtnListener);
    }

    protected void clearBackgroundSyncHistory() {
        // Passes a name to reset, unlike the clear-user-data button, which calls reset with no
        // arguments.
        SharedPreferencesUtils.sharedInstance().reset("BackgroundSyncHistoryData");
    }

    /**
     * Local midnight of the current day in the default timezone, converted to Unix seconds.
     */
    public long getStartTimeOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis() / 1000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view field must be bound before setUpViews runs, because it calls
        // setOnClickListener on each one.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_input);
        activityService = ActivityService.getInstance();
        sleepCalculationManager = SleepCalculationManager.getDefault();

        timezoneEditText = (EditText) this.findViewById(R.id.manual_timezone_edit_text);
        timezoneEditText.setHint("Timezone in seconds");
        durationEditText = (EditText) this.findViewById(R.id.manual_duration_edit_text);
        stepsEditText = (EditText) this.findViewById(R.id.manual_steps_edit_text);
        saveBtn = (Button) findViewById(R.id.manual_save_btn);
        cancelBtn = (Button) findViewById(R.id.manual_cancel_btn);
        sleepBtn = (Button) findViewById(R.id.manual_sleep_btn);
        clearUserDataBtn = (Button) findViewById(R.id.manual_clear_user_data_btn);
        timePicker = (TimePicker) findViewById(R.id.manual_time_picker);
        triggerExceptionBtn = (Button) findViewById(R.id.manual_trigger_exception);
        memInfoBtn = (Button) findViewById(R.id.manual_mem_usage_btn);
        session1Btn = (Button) findViewById(R.id.manual_session_1);
        startBgSync = (Button) findViewById(R.id.start_background_sync);
        stopBgSync = (Button) findViewById(R.id.stop_background_sync);
        clearBgSync = (Button) findViewById(R.id.clear_background_sync_history);
        session5Btn = (Button) findViewById(R.id.manual_session_5);

        activityEditText = (EditText) this.findViewById(R.id.manual_activity_tagging_edit_text);

        setUpViews();
        setUpBigActivity();

    }

    @Override
    protected void onPause() {
        PrometheusBus.main.unregister(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause limits timeLineSyncEventHandle to the time
        // the screen is in the foreground.
        PrometheusBus.main.register(this);
        super.onResume();
    }

    /**
     * Takes an offset in seconds and compares it, times 1000, with each zone's raw offset in
     * milliseconds. The first ID in getAvailableIDs order wins. Example: 3600 matches the first
     * zone with a raw offset of 3,600,000 ms; raw offset leaves out daylight saving. It returns
     * false with no toast on empty input or no match, and false with a toast on non-integer input.
     */
    protected boolean saveTimezone() {
        String timezoneOffset = timezoneEditText.getText().toString();
        if (StringUtils.isEmpty(timezoneOffset)) {
            return false;
        }

        try {
            int offset = Integer.parseInt(timezoneOffset);
            String[] ids = TimeZone.getAvailableIDs();
            for (int i = 0; i < ids.length; i++) {
                if (TimeZone.getTimeZone(ids[i]).getRawOffset() == offset * 1000) {
                    String TimeZoneID = ids[i];
                    TestConfigManager.setSystemTimezone(TimeZoneID);
                    String text = "Change timezone to " + TimeZoneID + " offset " + offset;
                    ToastUtils.showToast(this, text);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "Timezone string is invalid");
            return false;
        }

        return false;
    }

    protected void startBackgroundSync() {
        BackgroundJobsHelper.startSchedulingBackgroundSyncing(this);
    }

    protected void stopBackgroundSync() {
        BackgroundJobsHelper.stopSchedulingBackgroundSyncing(this);
    }

    /**
     * Any TimeLineItemSyncFinishedEvent received while registered dismisses the progress dialog
     * and closes the screen, whichever action started the sync.
     */
    @Subscribe
    public void timeLineSyncEventHandle(TimeLineItemSyncFinishedEvent event) {
        DialogUtils.dismissProgress(this);
        finish();
    }

    /**
     * Runs mock sleep creation off the UI thread. onPostExecute runs on the UI thread, clears
     * sleepCreateTask so another run can start, and calls finishSaving whatever the result.
     */
    private class SleepCreateTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                createSleepTimelineItemForManualInput(START_OFFSET_ONE_HOUR);
            } catch (Exception e) {
                // The exception message is returned as the result; success returns an empty
                // string.
                return e.getMessage();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            sleepCreateTask = null;
            finishSaving();
        }

    }
}
