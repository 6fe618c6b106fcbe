/*
 * Gzips a text file into a given directory, picks a storage directory, and Base64-encodes bytes.
 * getCompressedFile streams the source line by line through a GZIP writer and returns the new
 * file. toBase64 returns encoded text with its final newline removed.
 */
package com.obladex.prometheus.utils;

import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public class ExternalFileUtils {
    /**
     * The file argument is the target directory. I/O failures while compressing are thrown to the
     * caller; failures on close are only printed.
     */
    public static File getCompressedFile(String sourceFilePath, File file, String fileName) throws IOException {

        // The output file is created, or overwritten, inside the given directory.
        File outFileZip = new File(file, fileName);
        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
//            Compress - begin
            writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outFileZip))));
            reader = new BufferedReader(new FileReader(sourceFilePath));
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }
            // Compress - end
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing the writer first flushes it and finishes the GZIP stream, writing its
            // trailer before the reader is released.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return outFileZip;
    }

    public static File getFilePathFromExternalStorage() {
        String status = Environment.getExternalStorageState();
        File sdDir;
        // Only MEDIA_REMOVED falls back to the system root directory. Every other state, mounted
        // or not, uses the shine subfolder of external storage, which is created when absent.
        if (status.equals(Environment.MEDIA_REMOVED)) {
            sdDir = Environment.getRootDirectory();
        } else {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shine");
            if (!file.exists()) {
                file.mkdirs();
            }
            sdDir = file;
        }
        return sdDir;
    }

    public static String toBase64(byte[] bytes) {
        // Example: 3 bytes encode to 4 characters plus the newline that Base64.DEFAULT appends, so
        // 4 characters are returned.
        String scoreToFW = new String(Base64.encode(bytes, Base64.DEFAULT));
        // Only the trailing "\n" is stripped. Any other line breaks in the encoded text are kept.
        if (scoreToFW.endsWith("\n")) {
            scoreToFW = scoreToFW.substring(0, scoreToFW.length() - 1);
        }
        return scoreToFW;
    }
}
