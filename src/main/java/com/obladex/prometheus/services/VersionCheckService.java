/*
 * Gathers device and app identity once when the class loads, decides whether the phone can use
 * Bluetooth LE, and checks the installed app version against a remote JSON document.
 * attemptCheckAppVersion starts a VersionCheckTask on a thread pool. The task's background step
 * downloads and parses the JSON. Its main-thread step turns the latestversion and minversion
 * values into an AppVersionCheckEvent result through checkAppVersion and posts that event on the
 * main bus. The checkTask field is the shared guard: it is set when a check starts and cleared
 * when the check finishes, so this entry point runs one check at a time per instance.
 */
package com.obladex.prometheus.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.obladex.ble.setting.SDKSetting;
import com.obladex.ble.shine.ShineAdapter;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.event.AppVersionCheckEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.models.SyncLog;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.Version;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class VersionCheckService {

    public static final String TAG = "VersionCheckService";

    public static final String PRODUCTION_VERSION_CHECK_URL = "http://s3.amazonaws.com/shinestats/android_version.json";
    public static final String STAGING_VERSION_CHECK_URL = "http://s3.amazonaws.com/shinestats/staging/android_version.json";
    public static final String REDIRECT_GOOGLE_PLAY_URL = "http://redirect.vendor.example/shinegoogleplay";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile VersionCheckService service;
    private VersionCheckTask checkTask;
    public static String ANDROID_VERSION = null, PHONE_MODEL = null, PHONE_MANUFACTURER = null;
    public static int ANDROID_VERSION_SDK = 0;
    public static String USER_AGENT_INFO;

    static {
        // Runs once, at class load. The model and release are assigned before USER_AGENT_INFO
        // because getUserAgentInfo reads them. The block also needs PrometheusApplication's
        // context to exist by this time.
        ANDROID_VERSION = Build.VERSION.RELEASE;
        try {
            // The model bytes are decoded as UTF-8; if that encoding is rejected, the model falls
            // back to "unknown".
            PHONE_MODEL = new String(Build.MODEL.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            PHONE_MODEL = "unknown";
        }
        PHONE_MANUFACTURER = Build.MANUFACTURER;
        ANDROID_VERSION_SDK = Build.VERSION.SDK_INT;
        USER_AGENT_INFO = getUserAgentInfo();
        // Puts the app version into the SyncLog device-info map as soon as this class is loaded.
        SyncLog.deviceInfoHashMap.put("androidAppVersion", PrometheusConfig.appVersion);
    }

    public class VersionCheckTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            try {
                URL url = new URL(PRODUCTION_VERSION_CHECK_URL);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("connection", "close");
                urlConnection.connect();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String str = convertStreamToString(in);
                in.close();
                return new JSONObject(str);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared first so that a later attemptCheckAppVersion can start a new task.
            checkTask = null;
            AppVersionCheckEvent event = new AppVersionCheckEvent();
            if (jobj == null) {
                event.setResult(2);
            } else {
                String latestVersion = jobj.optString("latestversion");
                String minVersion = jobj.optString("minversion");
                checkAppVersion(event, latestVersion, minVersion);
            }
            PrometheusBus.main.post(event);
            super.onPostExecute(jobj);
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so the last line always ends with a
     * newline. An IOException part-way through returns the text read so far. The given stream is
     * closed in the finally block. No charset is passed, so the platform default is used.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    public static String getApplicationName(Context context) {
        // Reads the manifest label as a string resource ID, so the label must be declared as a
        // resource.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static VersionCheckService getInstance() {
        if (service == null) {
            synchronized (VersionCheckService.class) {
                if (service == null) {
                    service = new VersionCheckService();
                }
            }
        }
        return service;
    }

    public static String getUserAgentInfo() {
        // For example, app name X, version 1.2.0, model M1 and release 4.4 give
        // "Prometheus/Android##X;1.2.0;M1;Android 4.4".
        String userAgent = String.format("Prometheus/Android##%s;%s;%s;Android %s",
                getApplicationName(PrometheusApplication.getContext()), PrometheusConfig.appVersion, PHONE_MODEL, ANDROID_VERSION);
        return userAgent;
    }

    @TargetApi(18)
    public static boolean hasBTLEAndOSSupport(Context context) {
        String userID = UserX.getCurrentUserID();
        // The SDK is set up with the current user's ID before the adapter is requested. If no
        // adapter is returned, the method answers false.
        SDKSetting.setUp(PrometheusApplication.getContext(), userID);
        ShineAdapter adp = ShineAdapter.getDefaultAdapter(context);
        if (adp != null) {
            // The manufacturer match is case-sensitive on one lowercase name. For that
            // manufacturer, API levels below 18 return true without checking the LE feature. Every
            // other manufacturer needs API 18 or higher plus FEATURE_BLUETOOTH_LE.
            if (PHONE_MANUFACTURER != null && PHONE_MANUFACTURER.indexOf("samsung") >= 0) {
                if (ANDROID_VERSION_SDK < 18)
                    return true;
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                    return true;
            } else if (ANDROID_VERSION_SDK >= 18 && context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return true;
        }
        return false;
    }

    // check the app version
    public void attemptCheckAppVersion() {
        // The guard holds from the task's start until onPostExecute clears it, so repeated calls
        // during a check do nothing. THREAD_POOL_EXECUTOR keeps the task from queueing behind
        // serially executed AsyncTasks.
        if (checkTask == null) {
            checkTask = new VersionCheckTask();
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Compares the current version with the latest and then the minimum. At or above latest gives
     * 2; below latest but at or above minimum gives 1; below minimum gives 0.
     */
    public void checkAppVersion(AppVersionCheckEvent event, String latestVersion, String minVersion) {
        try {
            Version lv = Version.parse(latestVersion);
            Version mv = Version.parse(minVersion);
            Version cv = Version.parse(PrometheusConfig.appVersion);
            if (cv.compareTo(lv) >= 0) {
                event.setResult(2);
                return;
            }
            if (cv.compareTo(mv) >= 0) {
                event.setResult(1);
                return;
            }
            event.setResult(0);
        } catch (Exception e) {
            e.printStackTrace();
            event.setResult(2);
        }
    }

    /**
     * Checks whether the phone's OS version is supported.
     */
    @TargetApi(17)
    public boolean checkPhonePlatform() {
        // API level 16 and below are rejected; 17 and above are accepted.
        if (ANDROID_VERSION_SDK < 17) {
            return false;
        }
        return true;
    }

}
