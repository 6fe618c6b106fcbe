/*
 * Writes and lists files in a named private app directory, using the context from ContextProvider.
 * Both calls give up, with false or null, when no context is available.
 */
package com.evlaria.ble.obfuscated;

import android.content.Context;

import com.obladex.ble.util.SystemUtils;

import java.io.File;

public class AppDirs {

    public static boolean writeFile(String content, String dirName, String fileName) {
        Context context = ContextProvider.getContext();
        if (context == null) {
            return false;
        }
        return SystemUtils.writeFile(content, new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName));
    }

    public static File[] listFiles(String dirName) {
        Context context = ContextProvider.getContext();
        if (context == null) {
            return null;
        }
        // File.listFiles returns null on an I/O error and an empty array for an empty directory.
        return context.getDir(dirName, Context.MODE_PRIVATE).listFiles();
    }

}
