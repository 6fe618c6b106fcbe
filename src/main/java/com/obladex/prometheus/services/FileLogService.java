package com.obladex.prometheus.services;

import android.content.Context;

import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.ExternalFileUtils;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.PrometheusUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log file. Every utils.Log call lands here, also from static initialisers before
 * the application exists, so no method of this class throws: while the stream is closed an entry
 * is dropped. Each entry is one line of FileLog JSON. sendLogFile hands the log to the log source
 * (SUMOLOGIC_LOG_SOURCE) and the database dump to the upload path (S3_UPLOAD_PATH), under the
 * names the two create*FilePath methods gave to the support ticket.
 */
public class FileLogService {

    private static final String TAG = "FileLogService";
    private static final String LOG_FILE_NAME = "prometheus_log.txt";

    private static FileLogService sharedService;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
    private BufferedWriter writer;
    private String logFileName;
    private String dbFilePath;

    public static FileLogService getInstance() {
        synchronized (FileLogService.class) {
            if (sharedService == null) {
                sharedService = new FileLogService();
            }
            return sharedService;
        }
    }

    public void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public void d(String tag, String msg, Object value) {
        write(LogLevel.DEBUG, tag, msg, value);
    }

    public void i(String tag, String msg, Object value) {
        write(LogLevel.NOTICE, tag, msg, value);
    }

    public void w(String tag, String msg, Object value) {
        write(LogLevel.WARNING, tag, msg, value);
    }

    public void e(String tag, String msg, Object value) {
        write(LogLevel.FATAL, tag, msg, value);
    }

    /**
     * Opens the log file for appending; does nothing while it is open or before the application
     * context exists.
     */
    public synchronized void openStream() {
        if (writer != null) {
            return;
        }
        try {
            File file = getLogFile();
            if (file == null) {
                return;
            }
            writer = new BufferedWriter(new FileWriter(file, true));
        } catch (Throwable e) {
            android.util.Log.e(TAG, "Cannot open the log file", e);
            writer = null;
        }
    }

    public synchronized void closeStram() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (Throwable e) {
            android.util.Log.e(TAG, "Cannot close the log file", e);
        }
        writer = null;
    }

    /**
     * The name the log is sent under by the next sendLogFile.
     */
    public String createOurLogFilePath() {
        logFileName = buildFileName("log.gz");
        return logFileName;
    }

    /**
     * Where the next sendLogFile puts the database dump: the upload path plus a new name, or the
     * local dump when no upload path is set.
     */
    public String createOurDBFilePath() {
        String uploadPath = PrometheusConfig.s3UploadPath;
        if (StringUtils.isBlank(uploadPath)) {
            dbFilePath = new File(ExternalFileUtils.getFilePathFromExternalStorage(), DatabaseHelper.DB_FILE_NAME).getAbsolutePath();
        } else {
            dbFilePath = uploadPath + buildFileName("prometheus.db");
        }
        return dbFilePath;
    }

    /**
     * Flushes the log, then on a worker thread sends the compressed log to the log source and
     * uploads a fresh database dump. Failures are only logged to logcat.
     */
    public void sendLogFile() {
        if (logFileName == null) {
            createOurLogFilePath();
        }
        if (dbFilePath == null) {
            createOurDBFilePath();
        }
        final String logName = logFileName;
        final String dbPath = dbFilePath;
        flush();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendLog(logName);
                } catch (Throwable e) {
                    android.util.Log.e(TAG, "Sending the log file failed", e);
                }
                try {
                    sendDb(dbPath);
                } catch (Throwable e) {
                    android.util.Log.e(TAG, "Sending the database failed", e);
                }
            }
        }).start();
    }

    /**
     * Dumps the database to external storage and returns the copy.
     */
    public File createDbFile() throws IOException {
        Context context = PrometheusApplication.getContext();
        if (context == null || !DatabaseHelper.createDBFile(context)) {
            throw new IOException("Cannot dump the database");
        }
        return new File(ExternalFileUtils.getFilePathFromExternalStorage(), DatabaseHelper.DB_FILE_NAME);
    }

    private synchronized void write(LogLevel level, String tag, String msg, Object value) {
        if (writer == null) {
            return;
        }
        try {
            Date now = new Date();
            FileLog fileLog = new FileLog();
            fileLog.setLogLevel(level.toName());
            fileLog.setTag(tag);
            fileLog.setMessage(msg);
            fileLog.setLogValue(toLogValue(value));
            fileLog.setTimestamp(now.getTime() / 1000);
            fileLog.setTime(timeFormat.format(now));
            writer.write(PrometheusUtils.gson.toJson(fileLog));
            writer.newLine();
        } catch (Throwable e) {
            android.util.Log.e(TAG, "Cannot write the log file", e);
        }
    }

    /**
     * Numbers, booleans and strings are kept as they are; a throwable becomes its stack trace and
     * anything else its toString.
     */
    private static Object toLogValue(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Throwable) {
            return android.util.Log.getStackTraceString((Throwable) value);
        }
        return String.valueOf(value);
    }

    private synchronized void flush() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
        } catch (Throwable e) {
            android.util.Log.e(TAG, "Cannot flush the log file", e);
        }
    }

    private File getLogFile() {
        Context context = PrometheusApplication.getContext();
        if (context == null) {
            return null;
        }
        return new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    private String buildFileName(String suffix) {
        String userId = null;
        try {
            userId = UserX.getCurrentUserID();
        } catch (Throwable e) {
            android.util.Log.e(TAG, "Cannot read the user id", e);
        }
        SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return String.format("%s_%s_%s", StringUtils.defaultIfBlank(userId, "anonymous"), nameFormat.format(new Date()), suffix);
    }

    private void sendLog(String logName) throws IOException {
        String logSource = PrometheusConfig.sumologicLogSource;
        File logFile = getLogFile();
        if (StringUtils.isBlank(logSource) || logFile == null || !logFile.exists()) {
            return;
        }
        File compressed = ExternalFileUtils.getCompressedFile(logFile.getAbsolutePath(),
                ExternalFileUtils.getFilePathFromExternalStorage(), logName);
        HttpURLConnection connection = (HttpURLConnection) new URL(logSource).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("X-Sumo-Name", logName);
        send(connection, compressed);
    }

    private void sendDb(String dbPath) throws IOException {
        if (StringUtils.isBlank(PrometheusConfig.s3UploadPath) || !dbPath.startsWith(PrometheusConfig.s3UploadPath)) {
            return;
        }
        File dbFile = createDbFile();
        HttpURLConnection connection = (HttpURLConnection) new URL(dbPath).openConnection();
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        send(connection, dbFile);
    }

    private void send(HttpURLConnection connection, File file) throws IOException {
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode((int) file.length());
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            android.util.Log.d(TAG, String.format("Sent %s: %d", file.getName(), connection.getResponseCode()));
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
