package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.SaveCurrentAvatarEvent;
import com.obladex.prometheus.utils.ImageUtils;
import com.obladex.prometheus.utils.Log;

/**
 * Customized version of volley's NetworkImageView, which can also show a local
 * bitmap and caches the avatar of the current user
 *
 */
public class ShineNetworkImageView extends ImageView {
	private static final String TAG = "ShineNetworkImageView";

	/** The URL of the network image to load */
	private String mUrl;

	/**
	 * Resource ID of the image to be used as a placeholder until the network
	 * image is loaded.
	 */
	private int mDefaultImageId;

	/**
	 * Resource ID of the image to be used if the network response fails.
	 */
	private int mErrorImageId;

	/** Local copy of the ImageLoader. */
	private ImageLoader mImageLoader;

	/** Current ImageContainer. (either in-flight or finished) */
	private ImageContainer mImageContainer;

	/** To determine whether it is showing my avatar */
	private boolean mIsCurrentUser;

	/** Url under which the cropped avatar is cached */
	private String mCropUrl;

	/**
	 * Bitmap from setLocalImageBitmap; while mShowLocal is true, every layout pass shows it
	 * instead of the network image.
	 */
	private Bitmap mLocalBitmap;

	/**
	 * Set only when a non-null local bitmap is given and cleared only by setImageUrl. A later null
	 * local bitmap leaves it true, so layout then shows nothing.
	 */
	private boolean mShowLocal;

	public ShineNetworkImageView(Context context) {
		this(context, null);
	}

	public ShineNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShineNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the URL of the image that should be loaded into this view. Note that
	 * calling this will immediately either set the cached image (if available)
	 * or the default image specified by
	 * {@link ShineNetworkImageView#setDefaultImageResId(int)} on the view.
	 *
	 * NOTE: If applicable, {@link ShineNetworkImageView#setDefaultImageResId(int)}
	 * and {@link ShineNetworkImageView#setErrorImageResId(int)} should be called
	 * prior to calling this function.
	 *
	 * @param url
	 *            The URL that should be loaded into this ImageView.
	 * @param imageLoader
	 *            ImageLoader that will be used to make the request.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// From here on a URL wins over any earlier local bitmap.
		if (mShowLocal && mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
		mShowLocal = false;

		mUrl = url;
		mImageLoader = imageLoader;
		// The URL has potentially changed. See if we need to load it.
		loadImageIfNecessary(false);
	}

	/**
	 * Sets the default image resource ID to be used for this view until the
	 * attempt to load it completes.
	 */
	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	/**
	 * Sets the error image resource ID to be used for this view in the event
	 * that the image requested fails to load.
	 */
	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	/**
	 * Loads the image for the view if it isn't already loaded.
	 * @param isInLayoutPass True if this was invoked from a layout pass, false
	 *            otherwise.
	 */
	void loadImageIfNecessary(final boolean isInLayoutPass) {
		int width = getWidth();
		int height = getHeight();

		boolean wrapWidth = false, wrapHeight = false;
		if (getLayoutParams() != null) {
			wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		// if the view's bounds aren't known yet, hold off on loading the image.
		boolean isFullyWrapContent = wrapWidth && wrapHeight;
		// The load is retried from onLayout once a size is known.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		// if the URL to be loaded in this view is empty, cancel any old
		// requests and clear the
		// currently loaded image.
		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			setDefaultImageOrNull();
			return;
		}

		// if there was an old request in this view, check if it needs to be
		// canceled.
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			// The listener already bound to this container will deliver the result, whether the
			// request is in flight or finished.
			if (mImageContainer.getRequestUrl().equals(mUrl)) {
				// if the request is from the same URL, return.
				return;
			} else {
				// if there is a pre-existing request, cancel it if it's
				// fetching a
				// different URL.
				mImageContainer.cancelRequest();
				setDefaultImageOrNull();
			}
		}

		// The pre-existing content of this view didn't match the current URL.
		// Load the new image from the network.
		int maxWidth = wrapWidth ? 0 : width;
		int maxHeight = wrapHeight ? 0 : height;

		mImageContainer = mImageLoader.get(mUrl, new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// With no error image set, the placeholder or previous image stays on a failure.
				if (mErrorImageId != 0) {
					setImageResource(mErrorImageId);
				}
			}

			@Override
			public void onResponse(final ImageContainer response, boolean isImmediate) {
				// If this was an immediate response that was delivered
				// inside of a layout
				// pass do not set the image immediately as it will trigger a
				// requestLayout
				// inside of a layout. Instead, defer setting the image by
				// posting back to
				// the main thread.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							// The re-run passes false, so it sets the image directly instead of
							// posting again.
							onResponse(response, false);
						}
					});
					return;
				}

				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
				} else if (mDefaultImageId != 0) {
					setImageResource(mDefaultImageId);
				}
			}
		}, maxWidth, maxHeight);
	}

	private void setDefaultImageOrNull() {
		if (mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		} else {
			setImageBitmap(null);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the container makes the next layout start a fresh request, even for the same
		// URL.
		if (mImageContainer != null) {
			// If the view was bound to an image request, cancel it and clear
			// out the image from the view.
			mImageContainer.cancelRequest();
			setImageBitmap(null);
			// also clear out the container so we can reload the image if
			// necessary.
			mImageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout pass re-applies the local bitmap through setImageBitmap. That reprocesses it
		// and, for the current user, caches it again and posts another SaveCurrentAvatarEvent.
		if (mShowLocal) {
			setImageBitmap(mLocalBitmap);
		} else {
			loadImageIfNecessary(true);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Every non-null bitmap is processed before display, whether it comes from the loader, the
		// placeholder path or the local bitmap.
		Bitmap bitmap = bm;
		if (bitmap != null) {
			// process the bitmap before it is displayed
			bitmap = ImageUtils.processImage(bitmap);

			if (mIsCurrentUser) {
				// save it for future use
				EvlariaImageCacheManager cacheManager = EvlariaImageCacheManager
						.getInstance(EvlariaImageCacheManager.CacheType.MEMORY);

				// The cache key and the saved location are mCropUrl when it is set, otherwise the
				// image URL.
				if (mCropUrl != null) {
					cacheManager.putBitmap(mCropUrl, bitmap);

					SaveCurrentAvatarEvent saveEvent = new SaveCurrentAvatarEvent();
					saveEvent.setSaveLacation(mCropUrl);
					PrometheusBus.main.post(saveEvent);
					Log.i(TAG, "save the cropped avatar successfully");
				} else {
					cacheManager.putBitmap(mUrl, bitmap);

					SaveCurrentAvatarEvent saveEvent = new SaveCurrentAvatarEvent();
					saveEvent.setSaveLacation(mUrl);
					PrometheusBus.main.post(saveEvent);
					Log.i(TAG, "the mUrl is " + mUrl);
					Log.i(TAG, "save the circle avatar successfully");
				}
			}

		}
		super.setImageBitmap(bitmap);
	}

	public void setLocalImageBitmap(Bitmap bitmap) {
		// A null bitmap does not switch into local mode. requestLayout leads to onLayout, where
		// the bitmap is applied.
		if (bitmap != null) {
			mShowLocal = true;
		}

		mLocalBitmap = bitmap;
		requestLayout();
	}

	/**
	 * Set whether this view shows the avatar of the current user, whose
	 * bitmap then gets cached
	 *
	 * @param isCurrentUser
	 */
	public void setmIsCurrentUser(boolean isCurrentUser) {
		this.mIsCurrentUser = isCurrentUser;
	}

	/**
	 * If set, the bitmap is cached under this url instead of the image url
	 *
	 * @param url
	 */
	public void setmCropUrl(String url) {
		this.mCropUrl = url;
	}
}
