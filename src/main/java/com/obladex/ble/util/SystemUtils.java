/*
 * Reads text from files and classpath resources, writes a string to a file, checks network
 * connectivity and reports the build manufacturer and model. The file and resource methods catch
 * their I/O errors and print stack traces instead of throwing, so callers see failure only as
 * partial text or a false return.
 */
package com.obladex.ble.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SystemUtils {

	public static String getVersion() {
		// Reads the bundled Version resource as text, with its final newline removed.
		return readResourceText("com/obladex/ble/Version");
	}

	/**
	 * Decodes with the platform default charset and returns whatever was read before any error, so
	 * a missing file yields an empty string.
	 */
	public static String readFile(File file) {
		StringBuffer text = new StringBuffer();
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file));
			char[] buf = new char[1024];
			int readCount;
			while ((readCount = reader.read(buf)) != -1) {
				text.append(buf, 0, readCount);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return text.toString();
	}

	private static String readResourceText(String resourceName) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				SystemUtils.class.getClassLoader().getResourceAsStream(resourceName)));
		StringBuffer text = new StringBuffer();
		try {
			String s = null;
			// readLine drops line endings, so each line is re-terminated with a newline and the
			// last one is trimmed afterwards.
			while ((s = reader.readLine()) != null) {
				text.append(s).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			text.deleteCharAt(text.length() - 1);
		}
		return text.toString();
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.isConnected()) {
			return true;
		}

		info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null && info.isConnected()) {
			return true;
		}

		info = connMgr.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        
		return false;
	}

	/**
	 * Overwrites the file with json in the platform default charset and returns true only if both
	 * the write and the close succeed.
	 */
	public static boolean writeFile(String json, File stateFile) {
		OutputStreamWriter writer = null;
		boolean written = false;
		try {
			if (!stateFile.exists()) {
				stateFile.createNewFile();
			}
			writer = new OutputStreamWriter(new FileOutputStream(stateFile));
			writer.write(json);
			written = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close can leave buffered text unflushed, so the earlier success is
					// withdrawn.
					written = false;
				}
			}
		}
		return written;
	}

	/**
	 * Joins manufacturer and model with an underscore; either missing value becomes "unknown".
	 */
	public static String getDeviceName() {
		String manufacturer = getManufacturer();
		String model = getModel();
		return manufacturer + "_" + model;
	}

	public static String getManufacturer() {
		String manufacturer = Build.MANUFACTURER;
		return (manufacturer != null) ? manufacturer : "unknown";
	}

	public static String getModel() {
		String model = Build.MODEL;
		return (model != null) ? model : "unknown";
	}
}
