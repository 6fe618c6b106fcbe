/*
 * Bitmap helpers: converting between Drawable and Bitmap, encoding to PNG bytes, clipping to a
 * centred circle or rounded rectangle, rotating, and copying pixels through a memory-mapped
 * temporary file on external storage. rotateImage and copyBitmap recycle their input, so callers
 * must not use the source bitmap afterwards.
 */
package com.obladex.prometheus.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ImageUtils {
    private static final String TMP_IMAGE_CACHE_FILE = "tmp_cache.txt";
    private static final float RADIUS_FACTOR = 2f;

    public static Bitmap convertToBitmapFromDrawable(Drawable drawable) {
        // A BitmapDrawable hands back its own backing bitmap. Other drawables are rendered onto a
        // new ARGB_8888 bitmap at their intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap
                    .createBitmap(drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
    }

    /**
     * Encodes the bitmap as lossless PNG and returns the bytes. Android's PNG encoder ignores the
     * quality value.
     */
    public static byte[] decodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Draws a centred circle on a canvas the same size as the input, leaving the rest transparent.
     * For 300x200, length is 200, radius is 100, left is 50 and top is 0, so the rectangle from
     * 50,0 to 250,200 becomes a circle.
     */
    public static Bitmap processImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int length = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Bitmap avatar = bitmap;

        // The shader has no matrix, so the pixels under the circle come from the same coordinates
        // in the source, which is its centre region.
        BitmapShader bitmapShader = new BitmapShader(avatar, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        float radius = length / RADIUS_FACTOR;

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setShader(bitmapShader);
        float left = (w - length) / RADIUS_FACTOR;
        float top = (h - length) / RADIUS_FACTOR;
        RectF r = new RectF(left, top, w - left, h - top);
        canvas.drawRoundRect(r, radius, radius, paint);
        return output;
    }

    /**
     * Rounds the corners of the whole bitmap using a radius in pixels, and keeps the original
     * size.
     */
    public static Bitmap processImage(Bitmap originalBmp, int radius) {
        Bitmap output = Bitmap.createBitmap(originalBmp.getWidth(), originalBmp.getHeight(), Config.ARGB_8888);

        BitmapShader bitmapShader = new BitmapShader(originalBmp, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setShader(bitmapShader);
        RectF r = new RectF(0, 0, originalBmp.getWidth(), originalBmp.getHeight());
        canvas.drawRoundRect(r, radius, radius, paint);
        return output;
    }

    public static Bitmap rotateImage(Bitmap bmp, int degrees) {
        Matrix mtx = new Matrix();
        mtx.postRotate(degrees);
        Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
        // The source is recycled once the rotated copy exists, so it must not be drawn again.
        bmp.recycle();
        return newBmp;
    }

    public static Drawable covertToDrawableFromBitmap(Bitmap bitmap, Resources resources) {
        return new BitmapDrawable(resources, bitmap);
    }


    /**
     * Round-trips the pixels through a file mapping sized at 4 bytes per pixel, matching the
     * ARGB_8888 result. The same temporary file is reused on every call and is not deleted. The
     * original bitmap is recycled.
     */
    public static Bitmap copyBitmap(Bitmap oriBitmap) throws IOException {
        RandomAccessFile tmpCache = new RandomAccessFile(new File(ExternalFileUtils.getFilePathFromExternalStorage(), TMP_IMAGE_CACHE_FILE), "rw");
        try {

        int imageHeight = oriBitmap.getHeight();
        int imageWidth = oriBitmap.getWidth();
        FileChannel chan = tmpCache.getChannel();
        MappedByteBuffer mappedBuf = chan.map(FileChannel.MapMode.READ_WRITE, 0, 4 * imageWidth * imageHeight);
        oriBitmap.copyPixelsToBuffer(mappedBuf);
        oriBitmap.recycle();
        Bitmap result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        // copyPixelsToBuffer advances the buffer position, so it is reset before reading back.
        // Otherwise the read would start at the end of the data.
        mappedBuf.position(0);
        result.copyPixelsFromBuffer(mappedBuf);

        chan.close();

        return result;
        } finally {
            // Closing the RandomAccessFile also closes its channel, which covers the path where an
            // exception skips chan.close().
            tmpCache.close();
        }
    }

}
