/*
 * Logging facade that sends each message both to FileLogService and to android.util.Log under the
 * same tag. The long overloads box the value and delegate to the Object overloads. The
 * two-argument e, w and i forms pass a null extra value, while two-argument d calls
 * FileLogService.d(tag, msg) directly.
 */
package com.obladex.prometheus.utils;

import com.obladex.prometheus.services.FileLogService;

public class Log {

    public static void d(String tag, String msg) {
        FileLogService.getInstance().d(tag, msg);
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, long first) {
        d(tag, msg, Long.valueOf(first));
    }

    public static void d(String tag, String msg, Object first) {
        FileLogService.getInstance().d(tag, msg, first);
        // The extra value is appended with no separator, and a null value adds nothing to the
        // logcat text.
        android.util.Log.d(tag, msg + (first == null ? "" : first.toString()));
    }

    public static void e(String tag, String msg) {
        e(tag, msg, (Object)null);
    }

    public static void e(String tag, String msg, long first) {
        e(tag, msg, Long.valueOf(first));
    }

    public static void e(String tag, String msg, Object first) {
        FileLogService.getInstance().e(tag, msg, first);
        android.util.Log.e(tag, msg + (first == null ? "" : first.toString()));
    }

    public static void w(String tag, String msg) {
        // A null literal cannot bind to the long overload, so this resolves to w(String, String,
        // Object).
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, long first) {
        w(tag, msg, Long.valueOf(first));
    }

    public static void w(String tag, String msg, Object first) {
        FileLogService.getInstance().w(tag, msg, first);
        android.util.Log.w(tag, msg + (first == null ? "" : first.toString()));
    }

    public static void i(String tag, String msg) {
        i(tag, msg, (Object)null);
    }

    public static void i(String tag, String msg, long first) {
        i(tag, msg, Long.valueOf(first));
    }

    public static void i(String tag, String msg, Object first) {
        FileLogService.getInstance().i(tag, msg, first);
        android.util.Log.i(tag, msg + (first == null ? "" : first.toString()));
    }
}
