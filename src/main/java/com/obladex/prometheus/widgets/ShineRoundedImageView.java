/*
 * Draws a Volley NetworkImageView's bitmap as a circle inside a solid circular border whose
 * thickness and colour are configurable. On the first draw after a new bitmap or URL, onDraw
 * copies the BitmapDrawable's bitmap and scales it to the largest circle that fits the view minus
 * the border. getCroppedBitmap masks it, and onDraw paints the border and the image itself. The
 * hasDrawed flag then sends later draws to the stock ImageView drawing until setImageBitmap or
 * setImageUrl resets it. Only the two constructors that take an AttributeSet read the border
 * attributes.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obladex.prometheus.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rounded imageview
 *
 */

public class ShineRoundedImageView extends NetworkImageView {

	private int mBorderThickness = 0;
	private Context mContext;
	private int mBorderColor = Color.WHITE;
	private Paint imgPaint;
	private Paint borderPaint;
	/**
	 * Set after a rounded frame is painted and cleared by setImageBitmap and setImageUrl; it
	 * selects which branch onDraw takes.
	 */
	private AtomicBoolean hasDrawed = new AtomicBoolean(false);

	/**
	 * Without an AttributeSet the border keeps its field defaults: zero thickness and white.
	 */
	public ShineRoundedImageView(Context context) {
		super(context);
		mContext = context;
		setUpBackgroundPaint();
		setUpImagePaint();
	}

	public ShineRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setCustomAttributes(attrs);
	}

	public ShineRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setCustomAttributes(attrs);
	}

	/**
	 * Reads the border thickness in pixels (default 0) and the border colour (default white).
	 */
	private void setCustomAttributes(AttributeSet attrs) {
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.Roundedimageview);
		mBorderThickness = a.getDimensionPixelSize(R.styleable.Roundedimageview_borderThickness, 0);
		mBorderColor = a.getColor(R.styleable.Roundedimageview_borderColor, mBorderColor);
		a.recycle();
		setUpBackgroundPaint();
		setUpImagePaint();
	}

	private void setUpBackgroundPaint() {
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setFilterBitmap(true);
		borderPaint.setDither(true);
		borderPaint.setColor(mBorderColor);
	}

	private void setUpImagePaint(){
        imgPaint = new Paint();
        imgPaint.setAntiAlias(true);
        imgPaint.setFilterBitmap(true);
        imgPaint.setDither(true);
        imgPaint.setColor(Color.parseColor("#BAB399"));
    }

	/**
	 * Scales the source to a square of side radius*2 unless it already has that size, so radius
	 * must be positive. A circle filled with imgPaint forms the mask, and drawing the bitmap in
	 * SRC_IN mode keeps only its pixels inside that circle, leaving the corners transparent.
	 */
	public Bitmap getCroppedBitmap(Bitmap srcBmp, int radius) {
        Bitmap sbmp;

        if(srcBmp.getWidth() != radius*2 || srcBmp.getHeight() != radius*2)
            sbmp = Bitmap.createScaledBitmap(srcBmp, radius*2, radius*2, false);
        else
            sbmp = srcBmp;
        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        imgPaint.setXfermode(null);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(sbmp.getWidth() / 2, sbmp.getHeight() / 2,
                sbmp.getWidth() / 2, imgPaint);
        imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, imgPaint);
        return output;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		if(hasDrawed.get()){
			super.onDraw(canvas);
		} else {
			Drawable drawable = getDrawable();

			if (drawable == null) {
				return;
			}

			if (getWidth() == 0 || getHeight() == 0) {
				return;
			}

			this.measure(0, 0);
			// Only BitmapDrawable content is rounded; any other drawable is left undrawn.
			if (!(drawable instanceof BitmapDrawable)) {
				return;
			}
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();

			if (b == null) {
				return;
			}

			// Works on a mutable ARGB_8888 copy, which is recycled after drawing; the drawable's
			// own bitmap is left untouched.
			Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);

			int w = getWidth(), h = getHeight();

			// With w=200, h=150 and a 5 px border, radius = 75 - 5 = 70: the border circle has
			// radius 75 at (100, 75) and the 140 px image is drawn at (30, 5).
			int radius = (w <= h ? w : h)/2 - mBorderThickness;
			Bitmap roundBitmap = getCroppedBitmap(bitmap, radius);
			canvas.drawCircle(w/2,
				h/2, radius + mBorderThickness,
				borderPaint);
			canvas.drawBitmap(roundBitmap, w/2-radius, h/2-radius, null);
			bitmap.recycle();
			hasDrawed.set(true);
		}
	}

	@Override
	public void setImageBitmap(Bitmap mBitmap) {
		super.setImageBitmap(mBitmap);
		hasDrawed.set(false);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		super.setImageUrl(url, imageLoader);
		hasDrawed.set(false);
	}
}
