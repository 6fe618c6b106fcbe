/*
 * Firmware metadata comes from FirmwareRequest callbacks. Binaries are written by a worker thread
 * per version, and the static checks read only latestFirmware and the files on disk. start() leads
 * to latestFirmwareListener, which either reports the kept file at once or calls download. The
 * download's worker then reports its result code through sendMessage to whatever handler
 * setDownloadFirmwareHandler set last. downloadSpecialFirmware takes the same download path with
 * reporting off. The static checks therefore answer from whatever the last accepted metadata left
 * in latestFirmware.
 */
package com.obladex.prometheus.services;

import android.content.Context;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.DownloadFirmwareMessageOptions;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.ShineDeviceWrapper;
import com.obladex.prometheus.models.ShineFirmware;
import com.obladex.prometheus.request.FirmwareRequest;
import com.obladex.prometheus.services.syncing.dsn.DSNFixHelper;
import com.obladex.prometheus.utils.InternalFileUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.TestConfigManager;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the latest firmware of the current model: its metadata from the backend in latestFirmware,
 * and the binary, checked against the MD5 checksum of the metadata, as one file per version in
 * the app's files folder. The outcome of start() reaches the handler as a
 * DownloadFirmwareMessageOptions code. The special firmware of the serial number fix is kept the
 * same way, without messages.
 */
public class FirmwareDownloadService {

    private static final String TAG = "FirmwareDownloadService";
    /**
     * Subfolder of the app's files folder holding one .bin file per version; getFirmwareFile
     * creates it when it is first needed.
     */
    private static final String FIRMWARE_FOLDER = "firmwares";

    /**
     * Empty until the first metadata arrives; never null.
     */
    public static ShineFirmware latestFirmware = new ShineFirmware();

    /**
     * Created lazily under the class lock in sharedInstance().
     */
    private static FirmwareDownloadService sharedInstance;

    /**
     * Read once into a local in sendMessage, so a concurrent change between the null check and the
     * send cannot hit a null handler.
     */
    private Handler downloadFirmwareHandler;
    /**
     * Versions with a download in flight. Listener callbacks add to it and worker threads remove
     * from it, so every access synchronizes on the set itself.
     */
    private final Set<String> downloadingVersions = new HashSet<String>();

    public static FirmwareDownloadService sharedInstance() {
        synchronized (FirmwareDownloadService.class) {
            if (sharedInstance == null) {
                sharedInstance = new FirmwareDownloadService();
            }
            return sharedInstance;
        }
    }

    public void setDownloadFirmwareHandler(Handler handler) {
        this.downloadFirmwareHandler = handler;
    }

    /**
     * Asks the backend for the latest firmware of the model, then downloads it unless the file of
     * that version is already kept.
     */
    public void start(String modelNumber) {
        // Nothing reaches the handler from here; the outcome comes later through
        // latestFirmwareListener.
        FirmwareRequest.getLatestRequest(latestFirmwareListener, modelNumber).execute();
    }

    public void downloadSpecialFirmware() {
        String version = DSNFixHelper.getSpecialFirmwareVersion();
        // Skips the request when no special version is configured or its file already exists and
        // is non-empty.
        if (StringUtils.isEmpty(version) || isFirmwareReady(version)) {
            return;
        }
        FirmwareRequest.getSpecificRequest(version, specialFirmwareListener).execute();
    }

    public void deleteFirmware(String version) {
        File file = getFirmwareFile(version);
        // A missing file or missing context is ignored silently; only a failed delete of an
        // existing file is logged.
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "Cannot delete firmware " + version);
        }
    }

    public static String getVersionNumber() {
        return latestFirmware.getVersionNumber();
    }

    /**
     * True when the latest version is known and differs from the device's.
     */
    public static boolean shouldUpgradeFirmware(String currentVersion) {
        String latestVersion = latestFirmware.getVersionNumber();
        // With either side empty the answer is false, so no upgrade is offered before metadata has
        // arrived.
        return StringUtils.isNotEmpty(latestVersion) && StringUtils.isNotEmpty(currentVersion)
                && !latestVersion.equals(currentVersion);
    }

    /**
     * True when the model is of the same family (Shine, Flash or Alps) as the latest firmware.
     */
    public static boolean isTheSameTypeOfFirmware(String modelNumber) {
        String latestModel = latestFirmware.getModelNumber();
        if (StringUtils.isEmpty(latestModel) || StringUtils.isEmpty(modelNumber)) {
            return false;
        }
        // Both family flags must agree. For example, two models that are neither Venus nor Alps
        // match each other.
        return ShineDeviceWrapper.isVenus(latestModel) == ShineDeviceWrapper.isVenus(modelNumber)
                && ShineDeviceWrapper.isAlps(latestModel) == ShineDeviceWrapper.isAlps(modelNumber);
    }

    public static boolean isFirmwareReady(String version) {
        File file = getFirmwareFile(version);
        // A zero-length file counts as not ready, so start() downloads that version again instead
        // of reporting it as checked.
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * Returns null when the file of that version is not kept or cannot be read.
     */
    public static byte[] getFirmwareData(String version) {
        if (!isFirmwareReady(version)) {
            return null;
        }
        try {
            // readAll closes the stream in its finally block, including when reading fails.
            return readAll(new FileInputStream(getFirmwareFile(version)));
        } catch (IOException e) {
            Log.e(TAG, "Cannot read firmware " + version, e);
            return null;
        }
    }

    /**
     * Whether the current tracker should be offered the latest firmware: OTA is enabled, the
     * tracker is not a watch and it runs another version of the same family, and the file is
     * ready.
     */
    public static boolean shouldOAD(Context context) {
        if (!TestConfigManager.isEnableOTA(context)) {
            return false;
        }
        Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();
        // The conditions are evaluated left to right, so the disk check in isFirmwareReady runs
        // only after the device and version checks pass.
        return !pedometer.isPebbleDevice()
                && shouldUpgradeFirmware(pedometer.getFirmwareRevisionString())
                && isTheSameTypeOfFirmware(pedometer.getDeviceModel())
                && isFirmwareReady(getVersionNumber());
    }

    private RequestListener<FirmwareRequest> latestFirmwareListener = new RequestListener<FirmwareRequest>() {
        @Override
        public void onResponse(FirmwareRequest response) {
            ShineFirmware firmware = response.exportShineFirmwareModel();
            // An empty version leaves latestFirmware unchanged, so metadata from an earlier
            // response stays in effect.
            if (StringUtils.isEmpty(firmware.getVersionNumber())) {
                Log.w(TAG, "No latest firmware");
                sendMessage(DownloadFirmwareMessageOptions.DOWNLOAD_FAILED);
                return;
            }
            latestFirmware = firmware;
            // The file for this version is already kept, so no network download happens and the
            // handler hears FIRMWARE_WAS_CHECKED.
            if (isFirmwareReady(firmware.getVersionNumber())) {
                sendMessage(DownloadFirmwareMessageOptions.FIRMWARE_WAS_CHECKED);
            } else {
                download(firmware, true);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Latest firmware request failed", error);
            sendMessage(DownloadFirmwareMessageOptions.NETWORK_ERROR);
        }
    };

    private RequestListener<FirmwareRequest> specialFirmwareListener = new RequestListener<FirmwareRequest>() {
        @Override
        public void onResponse(FirmwareRequest response) {
            ShineFirmware firmware = response.exportShineFirmwareModel();
            // Nothing is reported on this path; an empty version is simply ignored.
            if (StringUtils.isNotEmpty(firmware.getVersionNumber())) {
                download(firmware, false);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Special firmware request failed", error);
        }
    };

    /**
     * Downloads on a worker thread; a version already being downloaded is not started twice.
     */
    private void download(final ShineFirmware firmware, final boolean report) {
        final String version = firmware.getVersionNumber();
        synchronized (downloadingVersions) {
            // add returns false when the version is already present. The second caller then
            // returns quietly, sending no message even when report is true.
            if (!downloadingVersions.add(version)) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    result = downloadToFile(firmware);
                } finally {
                    synchronized (downloadingVersions) {
                        downloadingVersions.remove(version);
                    }
                }
                // report is false for the special firmware, so only start() downloads reach the
                // handler.
                if (report) {
                    sendMessage(result);
                }
            }
        }).start();
    }

    private int downloadToFile(ShineFirmware firmware) {
        String version = firmware.getVersionNumber();
        File file = getFirmwareFile(version);
        // A null file means the version is empty or the application context does not exist yet.
        if (file == null || StringUtils.isEmpty(firmware.getDownloadUrl())) {
            return DownloadFirmwareMessageOptions.DOWNLOAD_FAILED;
        }
        byte[] data;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(firmware.getDownloadUrl()).openConnection();
            try {
                // Any status other than 200 gives DOWNLOAD_FAILED without reading the body. An
                // IOException while connecting or reading gives NETWORK_ERROR instead.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Firmware download answered " + connection.getResponseCode());
                    return DownloadFirmwareMessageOptions.DOWNLOAD_FAILED;
                }
                data = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "Firmware download failed", e);
            return DownloadFirmwareMessageOptions.NETWORK_ERROR;
        }

        String checksum = firmware.getChecksum();
        // An empty body always fails, and a blank checksum skips the MD5 comparison. The
        // comparison trims whitespace and ignores case, so an upper-case checksum with a trailing
        // newline still matches.
        if (data.length == 0 || (StringUtils.isNotBlank(checksum) && !checksum.trim().equalsIgnoreCase(InternalFileUtils.getMD5String(data)))) {
            Log.w(TAG, "Firmware " + version + " does not match its checksum");
            return DownloadFirmwareMessageOptions.DOWNLOAD_FAILED;
        }

        // Writing to a .tmp sibling and then renaming means the final name only ever holds a
        // complete, checked file.
        File tmpFile = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmpFile);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // share the cleanup below.
            if (!tmpFile.renameTo(file)) {
                throw new IOException("Cannot rename " + tmpFile);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot save firmware " + version, e);
            tmpFile.delete();
            return DownloadFirmwareMessageOptions.DOWNLOAD_FAILED;
        }
        Log.d(TAG, "Firmware " + version + " downloaded");
        return DownloadFirmwareMessageOptions.DOWNLOAD_SUCCESS;
    }

    private void sendMessage(int what) {
        Handler handler = downloadFirmwareHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    private static File getFirmwareFile(String version) {
        Context context = PrometheusApplication.getContext();
        if (StringUtils.isEmpty(version) || context == null) {
            return null;
        }
        File folder = new File(context.getFilesDir(), FIRMWARE_FOLDER);
        if (!folder.exists()) {
            // The mkdirs result is not checked; a failure shows up later when the file is written.
            folder.mkdirs();
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // For example, version "1.2/3 b" is stored as "1.2_3_b.bin".
        return new File(folder, version.replaceAll("[^A-Za-z0-9._-]", "_") + ".bin");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks until end of stream, holding the whole body in memory before it
            // is checked and written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
