/*
 * In-memory image cache for Volley's ImageLoader that holds bitmaps in two separate LRU maps. The
 * inherited map serves getBitmap and putBitmap and is sized in bytes through sizeOf, while
 * imageCaches serves addBitmapToCache, getBitmapFromMemCache and clearCache and keeps the default
 * size of one per entry, so its limit counts entries. A bitmap stored through one pair of methods
 * is not seen by the other, and clearCache leaves the inherited map untouched.
 */
package com.obladex.prometheus.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

public class EvlariaBitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {
    public static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    private static volatile EvlariaBitmapLruImageCache mInstance = null;
    private LruCache<String, Bitmap> imageCaches;

    /**
     * Only the first call's cacheSize takes effect; later calls return the existing instance
     * whatever size they pass.
     */
    public static EvlariaBitmapLruImageCache getInstance(int cacheSize) {
        if (mInstance == null) {
            mInstance = new EvlariaBitmapLruImageCache(cacheSize);
        }
        return mInstance;
    }
    
    private EvlariaBitmapLruImageCache(int cacheSize) {
        super(cacheSize);
        imageCaches = new LruCache<String, Bitmap>(cacheSize);
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null || imageCaches == null) {
            return;
        }
        imageCaches.put(data, bitmap);
    }

    public void clearCache() {
        if (imageCaches != null) {
            imageCaches.evictAll();
        }
    }
    
    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return imageCaches.get(url);
    }

    @Override
    public void putBitmap(String key, Bitmap value) {
        put(key, value);
    }
    
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // The cache size is measured in bytes rather than
        // number of items.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
