/*
 * Single shared front for image loading: the first getInstance call picks a disk or memory
 * ImageCache through init() and wraps it in a Volley ImageLoader on the app's request queue.
 * getBitmap and putBitmap hash the key with createKey before passing it to the chosen cache, while
 * getImage and getImageLoader go through the ImageLoader. Before init() runs, mImageCache and
 * mImageLoader are null.
 */
package com.obladex.prometheus.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.core.PrometheusApi;

public class EvlariaImageCacheManager {
    public enum CacheType {
        DISK,
        MEMORY
    }
    
    /**
     * Passed as the memory cache's limit, which its sizeOf counts in bytes: 5120.
     */
    public static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;
    /**
     * 10 MiB, 10,485,760 bytes.
     */
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 100; // PNG is lossless so quality is ignored but must be provided
    
    private ImageCache mImageCache;
    private static volatile EvlariaImageCacheManager mInstance = null;
    private static final String TAG = "EvlariaImageCacheManager";
    private ImageLoader mImageLoader;

    /**
     * The first call fixes the cache type; later calls return the same instance whatever type they
     * pass.
     */
    public static EvlariaImageCacheManager getInstance(final CacheType cacheType) {
        if (mInstance == null) {
            mInstance = new EvlariaImageCacheManager(cacheType);
        }
        return mInstance;
    }
    
    private EvlariaImageCacheManager(final CacheType cacheType) {

        Log.d(TAG, "initialize EvlariaImageCacheManager");
        // A null cacheType matches neither branch, so init() is not called and later getBitmap or
        // putBitmap calls throw IllegalStateException.
        if (cacheType == CacheType.DISK) {
            // The package code path is passed as uniqueName, which the disk cache appends after
            // the cache directory and a separator.
            this.init(PrometheusApplication.getContext(),
                    PrometheusApplication.getInstance().getPackageCodePath(), DISK_IMAGECACHE_SIZE,
                    DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY, CacheType.DISK);
        } else if (cacheType == CacheType.MEMORY) {
            // EvlariaBitmapLruImageCache is itself a single instance, so this size applies only if
            // nothing created it earlier.
            this.init(PrometheusApplication.getContext(), PrometheusApplication
                    .getInstance().getPackageCodePath(), DEFAULT_MEM_CACHE_SIZE,
                    DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY,
                    CacheType.MEMORY);
        }
    }

    private String createKey(String key) {
        return String.valueOf(key.hashCode());
    }
    
    public Bitmap getBitmap(String url) {
        Bitmap b = null;
        try {
            // The disk cache hashes this hashed key once more; the memory cache uses it as given.
            b = mImageCache.getBitmap(createKey(url));
        } catch (NullPointerException e) {
            // Any NullPointerException thrown inside the call, including from a disk cache whose
            // open failed, surfaces as this exception.
            throw new IllegalStateException("Disk Cache Not initialized");
        }
        return b;
    }

    public void getImage(String url, ImageListener listener) {
        mImageLoader.get(url, listener);
    };    
    
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
    
    /**
     * Public, so a later call replaces both the cache and the loader; callers already holding the
     * old loader keep using the old cache.
     */
    public void init(Context context, String uniqueName, int cacheSize,
            Bitmap.CompressFormat compressFormat, int quality, CacheType cacheType) {

        switch (cacheType) {
            case DISK:
                mImageCache = new EvlariaDiskLruImageCache(context, uniqueName, cacheSize,
                        compressFormat, quality);
                break;
            case MEMORY:
                mImageCache = EvlariaBitmapLruImageCache.getInstance(cacheSize);
                break;
            default:
                mImageCache = EvlariaBitmapLruImageCache.getInstance(cacheSize);
                break;
        }
        
        // The loader is built only after mImageCache is set, since it reads and writes through
        // that cache.
        mImageLoader = new ImageLoader(PrometheusApi.getInstance().getRequestQueue(), mImageCache);
    }
    
    public void putBitmap(String key, Bitmap bitmap) {
        try {
            mImageCache.putBitmap(createKey(key), bitmap);
        } catch (NullPointerException e) {
            throw new IllegalStateException("Disk Cache Not initialized");
        }
    }
}
