/*
 * Disk image cache for Volley's ImageLoader, built on DiskLruCache in a subdirectory of the app's
 * cache directory. Keys are replaced by the decimal string of their hashCode, so keys with equal
 * hashes share one entry. getBitmap decodes the entry's single stream, and putBitmap compresses
 * the bitmap into an editor and commits only when compression reports success. If opening the
 * cache fails, mDiskCache stays null and later reads and writes throw NullPointerException.
 */
package com.obladex.prometheus.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EvlariaDiskLruImageCache implements ImageCache {
    /**
     * Passed to DiskLruCache.open, which discards stored entries when this number changes;
     * VALUE_COUNT 1 means each entry holds one stream at index 0.
     */
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;
    private static final String TAG = "DiskLruImageCache";
    private static int IO_BUFFER_SIZE = 8 * 1024;

    private DiskLruCache mDiskCache;
    private CompressFormat mCompressFormat = CompressFormat.JPEG;
    private int mCompressQuality = 70;    
    
    public EvlariaDiskLruImageCache(
            Context context,
            String uniqueName, 
            int diskCacheSize, 
            CompressFormat compressFormat,
            int quality) {
        try {
            final File diskCacheDir = getDiskCacheDir(context, uniqueName);
            // diskCacheSize is the byte limit DiskLruCache keeps by evicting least recently used
            // entries.
            mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize);
            mCompressFormat = compressFormat;
            mCompressQuality = quality;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }    
    
    private String createKey(String key)
    {
        // Gives digits with an optional leading minus, which DiskLruCache accepts as a key
        // whatever characters the URL holds.
        return String.valueOf(key.hashCode());
    }
    
    private File getDiskCacheDir(Context context, String uniqueName) {
        final String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }
    
    
    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
            throws IOException, FileNotFoundException {
        
        OutputStream out = null;
        try {
            // Stream index 0 is the only one, matching VALUE_COUNT; finally closes it even when
            // compress throws.
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }  
    
    @Override
    public Bitmap getBitmap(String url) {
        Snapshot snapshot = null;
        Bitmap bitmap = null;
        
        try {
            snapshot = mDiskCache.get((createKey(url)));
            // A missing entry returns null; finally still runs but has no snapshot to close.
            if (snapshot == null) {
               return null;  
            }
            final InputStream is = snapshot.getInputStream(0);
            if (is != null) {
                final BufferedInputStream buffIn =
                    new BufferedInputStream(is, IO_BUFFER_SIZE);
                // decodeStream gives null for data it cannot decode, so the caller sees a miss.
                bitmap = BitmapFactory.decodeStream(buffIn); 
            }   
        } catch (IOException e) {
            Log.e(TAG, "IO error when read image from file cache", e);
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        Log.d(TAG, bitmap == null ? "" : "image read from disk " + url);

        return bitmap;
    }
    
    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(createKey(key));
            // edit() gives null while the same entry is already being edited, and this write is
            // then skipped.
            if (editor == null) {
                return;
            }
            
            if (writeBitmapToFile(bitmap, editor)) {
                mDiskCache.flush();
                editor.commit();
                Log.d(TAG, "image is saved on disk cache " + key);
            } else {
                // Aborting drops the partial write, so the entry keeps its earlier value or stays
                // absent.
                editor.abort();
                Log.d(TAG, "error happened when save image to disk cache:" + key);
            }
        } catch (IOException e) {
            Log.d(TAG, "error happened when save image to disk cache:" + key, e);
            // On an IO failure the open edit is aborted so the entry can be edited again; an error
            // during abort is ignored.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        } 
    }
}
