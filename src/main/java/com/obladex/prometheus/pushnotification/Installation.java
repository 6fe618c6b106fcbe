/*
 * Gives each app installation a stable identifier. The first request writes a random UUID to a
 * file in the app's private files directory. Later requests read that file and cache its text in a
 * static field. id() holds the class lock across the check, the write and the read, so concurrent
 * first callers all get one value. Any I/O failure is rethrown as a RuntimeException.
 */
package com.obladex.prometheus.pushnotification;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation
{
    private static String id = null;
    private static final String INSTALLATION = "INSTALLATION";

    public static String id(Context context)
    {
        synchronized (Installation.class)
        {
            if (id == null)
            {
                File installation = new File (context.getFilesDir(), INSTALLATION);
                try
                {
                    // The file is written only when it is absent, so later runs read back the UUID
                    // stored on the first run instead of making a new one.
                    if (!installation.exists()) writeInstallationFile(installation);
                    id = readInstallationFile (installation);
                } catch (Exception e)
                {
                    throw new RuntimeException (e);
                }
            }
            return id;
        }
    }

    private static String readInstallationFile (File installation) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile (installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully (bytes);
        f.close();
        // Decodes with the platform default charset, the same one getBytes() used when writing; a
        // UUID string is plain ASCII, so it reads back unchanged.
        return new String (bytes);
    }

    private static void writeInstallationFile (File installation)
            throws IOException
    {
        FileOutputStream out = new FileOutputStream (installation);
        String id = UUID.randomUUID().toString();
        out.write (id.getBytes());
        out.close();
    }
}
