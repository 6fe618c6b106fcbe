package com.obladex.prometheus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obladex.ble.util.SystemUtils;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.services.ShakeFeedbackService;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers of the app: the Gson used for request bodies and JSON columns, today's day range,
 * and small text, view and network helpers.
 */
public class PrometheusUtils {

    private static final String TAG = "PrometheusUtils";

    /**
     * Only fields marked with @Expose are read and written, so DB-only fields and the fields that
     * request classes inherit from Volley stay out of the JSON.
     */
    public static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Today's local day range, from midnight to 23:59:59, in seconds.
     */
    public static DayRange TODAY;

    /**
     * The offset of today's zone, in seconds.
     */
    public static int CURRENT_TIMEZONE_OFFSET;

    // Slots in localised strings: %s, %d or the numbered %1$s, and %% for a percent sign.
    private static final Pattern FORMAT_SLOT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    static {
        resetTheCurrentDayValues();
    }

    /**
     * Recomputes TODAY and CURRENT_TIMEZONE_OFFSET from the clock and the default zone. Called at
     * midnight, on login and when the home screen comes back.
     */
    public static synchronized void resetTheCurrentDayValues() {
        DayRange today = DateUtil.getTimeIntervalSince1970(Calendar.getInstance());
        TODAY = today;
        CURRENT_TIMEZONE_OFFSET = today.timezoneOffset;
    }

    public static boolean isNetworkAvailable() {
        return SystemUtils.isNetworkAvailable(PrometheusApplication.getContext());
    }

    /**
     * Network check before a sync, link or firmware update: without a network the user is told
     * and false is returned.
     */
    public static boolean networkCheckForSyncing(Context context) {
        if (!isNetworkAvailable()) {
            DialogUtils.alertNetworkError(context);
            return false;
        }
        return true;
    }

    public static boolean isFloatEqual(float a, float b) {
        return Math.abs(a - b) < Constants.EPSILON;
    }

    /**
     * Local midnight of the given date.
     */
    public static Calendar getBeginningOfDate(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * A sleep duration such as "7h30m", the form the sleep cards shrink the units of.
     */
    public static String getSleepTime(int minutes) {
        return DateUtil.convertMinutesToHoursAndMinutesWithUnit(minutes);
    }

    /**
     * Fills the slots of format with args in order. The inserted values are bold when isBold is
     * set and take color when it is not 0.
     */
    public static CharSequence getFormatCharacters(String format, String[] args, boolean isBold, int color) {
        List<CharacterStyle> styles = new ArrayList<CharacterStyle>();
        if (isBold) {
            styles.add(new StyleSpan(Typeface.BOLD));
        }
        if (color != 0) {
            styles.add(new ForegroundColorSpan(color));
        }
        return fillSlots(format, args, styles.toArray(new CharacterStyle[styles.size()]));
    }

    /**
     * Fills the slots of format with args, each value carrying style, or bold when style is null.
     */
    public static Spannable buildTextSpans(String format, String[] args, CharacterStyle style) {
        return fillSlots(format, args, style != null ? style : new StyleSpan(Typeface.BOLD));
    }

    /**
     * The home card message with its value in bold.
     */
    public static SpannableString getHomeSpannableTextStyle(String message, String value) {
        return new SpannableString(fillSlots(message, new String[] {value}, new StyleSpan(Typeface.BOLD)));
    }

    private static SpannableStringBuilder fillSlots(String format, String[] args, CharacterStyle... styles) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (format == null) {
            return builder;
        }
        Matcher matcher = FORMAT_SLOT_PATTERN.matcher(format);
        int last = 0;
        int nextArg = 0;
        while (matcher.find()) {
            builder.append(format, last, matcher.start());
            last = matcher.end();
            if ("%".equals(matcher.group(2))) {
                builder.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : nextArg++;
            String value = (args != null && index >= 0 && index < args.length && args[index] != null) ? args[index] : "";
            int start = builder.length();
            builder.append(value);
            if (value.length() > 0) {
                for (CharacterStyle style : styles) {
                    builder.setSpan(CharacterStyle.wrap(style), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        builder.append(format, last, format.length());
        return builder;
    }

    /**
     * Grouped the way the current locale writes numbers, e.g. 12345 gives "12,345".
     */
    public static String convertNumber2Formed(int number) {
        return NumberFormat.getIntegerInstance().format(number);
    }

    /**
     * The age of an item in seconds as "now", "5m", "3h", "2d" or "4w", the same in every language.
     */
    public static String convertElapsedTimeToNonLocalizedString(long seconds) {
        if (seconds < 60) {
            return "now";
        } else if (seconds < DateUtil.SECONDS_OF_AN_HOUR) {
            return (seconds / 60) + "m";
        } else if (seconds < DateUtil.SECONDS_OF_A_DAY) {
            return (seconds / DateUtil.SECONDS_OF_AN_HOUR) + "h";
        } else if (seconds < 7L * DateUtil.SECONDS_OF_A_DAY) {
            return (seconds / DateUtil.SECONDS_OF_A_DAY) + "d";
        }
        return (seconds / (7L * DateUtil.SECONDS_OF_A_DAY)) + "w";
    }

    /**
     * "Last synced" text of the pedometer: the time for a sync today, the date and time before.
     * Empty when it never synced.
     */
    public static String getLastSyncedTimeString(Pedometer pedometer, Context context) {
        if (pedometer == null || pedometer.getLastSyncedTime() <= 0) {
            return "";
        }
        long syncTimestamp = pedometer.getLastSyncedTime();
        int timezoneOffset = DateUtil.getCurrentTimezoneOffset();
        SimpleDateFormat timeFormat = DateUtil.is24hFormat() ? DateUtil.DATE_FORMAT_24 : DateUtil.DATE_FORMAT;
        String syncTime = DateUtil.convertTimestampDateStringWithFormat(syncTimestamp, timezoneOffset, timeFormat)
                .toLowerCase(Locale.getDefault());
        if (!DateUtil.isInToday(syncTimestamp)) {
            syncTime = DateUtil.convertTimestampDateStringWithFormat(syncTimestamp, timezoneOffset, DateUtil.MMM_DD_FORMAT)
                    + " " + syncTime;
        }
        return String.format(context.getString(R.string.last_sync_time), syncTime);
    }

    public static void setTextCursorToTheEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * Hides the soft keyboard of view, or of the focused view of the activity when view is null.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        WidgetUtils.hideSoftKeyboard(activity, view != null ? view : activity.getCurrentFocus());
    }

    /**
     * A one-pixel divider across the width of its parent.
     */
    public static View getHorizontalLineView(Context context) {
        View line = new View(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        return line;
    }

    /**
     * Height of the screen below the status bar and the action bar, in pixels.
     */
    public static int getContentActivityHeight() {
        Context context = PrometheusApplication.getContext();
        Resources resources = context.getResources();
        int height = Constants.deviceHeight;
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            height -= resources.getDimensionPixelSize(statusBarId);
        }
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            height -= TypedValue.complexToDimensionPixelSize(value.data, resources.getDisplayMetrics());
        }
        return height;
    }

    public static int getSmallCardHeight() {
        return PrometheusApplication.getContext().getResources().getDimensionPixelSize(R.dimen.small_card_height);
    }

    public static void redirectToLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Status, message and body of a failed request, for the logs.
     */
    public static String parsingVolleyError(VolleyError error) {
        if (error == null) {
            return "no error";
        }
        StringBuilder builder = new StringBuilder(error.getClass().getSimpleName());
        if (error.getMessage() != null) {
            builder.append(": ").append(error.getMessage());
        }
        NetworkResponse response = error.networkResponse;
        if (response == null && error instanceof ShineRequestError) {
            response = ((ShineRequestError) error).customNetworkResponse;
        }
        if (response != null) {
            builder.append(", status code ").append(response.statusCode);
            if (response.data != null && response.data.length > 0) {
                builder.append(", body ").append(new String(response.data));
            }
        }
        return builder.toString();
    }

    /**
     * As parsingVolleyError, plus the server's meta code and message and its debug message.
     */
    public static String parsingShineRequestError(ShineRequestError error) {
        if (error == null) {
            return "no error";
        }
        StringBuilder builder = new StringBuilder(parsingVolleyError(error));
        if (error.errorMessage != null) {
            builder.append(", meta ").append(error.errorMessage.getCode()).append(" ").append(error.errorMessage.getMessage());
        }
        if (error.debugMsg != null) {
            builder.append(", debug message ").append(error.debugMsg);
        }
        return builder.toString();
    }

    /**
     * PNG bytes of the bitmap in Base64, for image uploads.
     */
    public static String Bitmap2StringBase64(Bitmap bitmap) {
        return ExternalFileUtils.toBase64(ImageUtils.decodeBitmap(bitmap));
    }

    /**
     * Downloads and decodes an image. Blocks, so it runs off the main thread; null on any failure.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "image download failed " + src, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A blurred copy of the bitmap: three passes of a box blur of the given radius along rows and
     * columns, which comes close to a Gaussian blur. Alpha is kept.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel over radius pixels on both sides along rows (or columns), clamping at
     * the edges, with a running sum per channel.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean alongRows) {
        int lines = alongRows ? h : w;
        int length = alongRows ? w : h;
        int step = alongRows ? 1 : w;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = alongRows ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + Math.min(Math.max(i, 0), length - 1) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int incoming = in[base + Math.min(i + radius + 1, length - 1) * step];
                int outgoing = in[base + Math.max(i - radius, 0) * step];
                a += (incoming >>> 24) - (outgoing >>> 24);
                r += ((incoming >> 16) & 0xff) - ((outgoing >> 16) & 0xff);
                g += ((incoming >> 8) & 0xff) - ((outgoing >> 8) & 0xff);
                b += (incoming & 0xff) - (outgoing & 0xff);
            }
        }
    }

    /**
     * Account and device details appended to feedback mails.
     */
    public static String buildDetailInfo() {
        return ShakeFeedbackService.buildDetailInfo();
    }

    /**
     * Form-encoded description of a support request: the issue tag, the serial number when it
     * is the problem, then the account and device details.
     */
    public static String getBodyZendesk(String tag, boolean hasInvalidSN, String serialNumber) {
        StringBuilder body = new StringBuilder("Issue: ").append(tag);
        if (hasInvalidSN) {
            body.append("\nSerial number: ").append(serialNumber);
        }
        body.append(buildDetailInfo());
        try {
            return URLEncoder.encode(body.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return body.toString();
        }
    }
}
