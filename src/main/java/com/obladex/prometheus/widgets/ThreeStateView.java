/*
 * Shows an image that is either static or rotating, plus a badge overlay picked by a second state.
 * Construction inflates the layout, reads both states and three drawable ids from XML attributes,
 * and applies only the right state. The badge is applied only when a left-state setter is called,
 * so until then it keeps whatever visibility the layout gives it. The public setters store the new
 * state and re-render at once, and the getters return the stored integer.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.NotificationBadgeStateOptions;
import com.obladex.prometheus.enums.ThreeStateViewStateOptions;

public class ThreeStateView extends LinearLayout {

	private ImageView normalView;
	private ImageView animatingView;
	private FrameLayout badgeLayout;
	private ImageView badgeImageView;
	/**
	 * Compared only against ThreeStateViewStateOptions.NORMAL; every other value selects the
	 * rotating look.
	 */
	private int rightViewState;
	private int leftViewState;
	/**
	 * Shown on normalView in the normal state, while defaultDrawableId is shown there in every
	 * other state.
	 */
	private int normalStateDrawableId;
	private int defaultDrawableId;

	public ThreeStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		// Only the right state is rendered here, so the leftViewState read from XML has no effect
		// until a left-state setter runs.
		refreshRightViewState();
	}

	private void init(Context context, AttributeSet attrs) {
		// The TypedArray is recycled at the end of init, after the last attribute read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThreeStateView);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated children to this view, so the findViewById calls
		// below search them.
		inflater.inflate(R.layout.three_state_view_layout, this, true);

		normalView = (ImageView) findViewById(R.id.three_state_normal_view);
		animatingView = (ImageView) findViewById(R.id.three_state_animating_view);
		badgeLayout = (FrameLayout) findViewById(R.id.three_state_badge_layout);
		badgeImageView = (ImageView) findViewById(R.id.three_state_badge_view);

		// The defaults of 1 mean normal image and no badge, and a missing drawable gives resource
		// id 0.
		rightViewState = a.getInteger(R.styleable.ThreeStateView_rightViewState, ThreeStateViewStateOptions.NORMAL);
		leftViewState = a.getInteger(R.styleable.ThreeStateView_leftViewState, NotificationBadgeStateOptions.NORMAL);
		normalStateDrawableId = a.getResourceId(R.styleable.ThreeStateView_normalStateDrawable, 0);
		int animatingDrawableId = a.getResourceId(R.styleable.ThreeStateView_animatingDrawable, 0);
		defaultDrawableId = a.getResourceId(R.styleable.ThreeStateView_defaultDrawable, 0);

		// The animating drawable is set once here, and later state changes only toggle its
		// visibility and rotation.
		animatingView.setBackgroundResource(animatingDrawableId);

		a.recycle();
	}

	// Left state: 1 = no badge, 2 = low battery badge, 3 = OTA badge, anything else = unlinked badge.
	private void refreshLeftViewState() {
		switch (leftViewState) {
			case NotificationBadgeStateOptions.NORMAL:
				badgeLayout.setVisibility(View.GONE);
				break;
			case NotificationBadgeStateOptions.LOW_BATTERY:
				badgeLayout.setVisibility(View.VISIBLE);
				badgeImageView.setBackgroundResource(R.drawable.shine_badge_lowbattery);
				break;
			case NotificationBadgeStateOptions.HAVE_NEW_FIRMWARE:
				badgeLayout.setVisibility(View.VISIBLE);
				badgeImageView.setBackgroundResource(R.drawable.shine_badge_ota);
				break;
			default:
				badgeLayout.setVisibility(View.VISIBLE);
				badgeImageView.setBackgroundResource(R.drawable.shine_badge_unlinked);
				break;
		}
	}

	// Right state: 1 = normal image, anything else = animating.
	private void refreshRightViewState() {
		switch (rightViewState) {
			case ThreeStateViewStateOptions.NORMAL:
				normalView.setBackgroundResource(normalStateDrawableId);
				animatingView.setVisibility(View.GONE);
				stopAnimatingView();
				break;
			default:
				animatingView.setVisibility(View.VISIBLE);
				// While rotating, normalView swaps to defaultDrawableId and shows beneath the
				// visible animatingView.
				normalView.setBackgroundResource(defaultDrawableId);
				startAnimatingView();
				break;
		}
	}

	private void startAnimatingView() {
		// A new rotation is loaded and started on each call, so setting an animating state again
		// restarts it.
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_forever);
		animatingView.startAnimation(animation);
		// The drawing cache is on only while rotating, and stopAnimatingView turns it off again.
		animatingView.setDrawingCacheEnabled(true);
	}

	private void stopAnimatingView() {
		animatingView.clearAnimation();
		animatingView.setDrawingCacheEnabled(false);
	}

	public int getLeftViewState() {
		return leftViewState;
	}

	public int getRightViewState() {
		return rightViewState;
	}

	/**
	 * The flags are checked in a fixed priority. Manufacturing gives 4, which falls to the
	 * unlinked badge. Bluetooth off gives 1 no matter what else is set. With Bluetooth on,
	 * progressing beats low battery. For example, manufacturing false, Bluetooth true, progressing
	 * true and low battery true gives 3, the OTA badge.
	 */
	public void refreshLeftViewState(boolean isProgressing, boolean isManufacturing, boolean isLowBattery, boolean isBluetoothOpen) {
		// Get left view state.
		if (isManufacturing) {
			leftViewState = 4;
		} else {
			if (isBluetoothOpen) {
				if (isProgressing) {
					leftViewState = 3;
				} else {
					if (isLowBattery) {
						leftViewState = 2;
					} else {
						leftViewState = 1;
					}
				}
			} else {
				leftViewState = 1;
			}
		}

		// Refresh
		refreshLeftViewState();
	}

	/**
	 * Any integer is accepted, and values other than 1 to 3 show the unlinked badge.
	 */
	public void setLeftViewState(int state) {
		leftViewState = state;
		refreshLeftViewState();
	}

	public void setRightViewState(int state) {
		rightViewState = state;
		refreshRightViewState();
	}

}
