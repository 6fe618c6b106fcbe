/*
 * A row with a title, an optional summary, a bottom line and a check image that flips when the row
 * is clicked. Only the two-argument constructor inflates the layout and reads attributes. The
 * other two constructors leave the child views null until init is called. A click flips the flag,
 * swaps the image between the checked and unchecked drawables, and notifies the listener, while
 * setChecked changes the image without notifying.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class ToggleView extends LinearLayout implements View.OnClickListener {

	public interface OnToggleViewChangeListener {
		public void onCheckedChange(ToggleView view, boolean isChecked);
	}

	/**
	 * Read from attributes and null when absent, in which case refresh leaves the button with no
	 * image.
	 */
	private Drawable check;
	private Drawable uncheck;
	private boolean isChecked;
	private ImageView toggleButton;
	private TextView toggleTitle;
	private LinearLayout container;
	private TextView toggleSummary;
	/**
	 * Once checked, a check-once toggle ignores clicks, though setChecked can still clear it.
	 */
	private boolean isCheckOnce = false;
	private boolean isShowBottomLine = false;
	protected OnToggleViewChangeListener listener;
	private View line;

	public ToggleView(Context context) {
		super(context);
		isChecked = false;
		isCheckOnce = false;
		isShowBottomLine = false;
	}

	public ToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isChecked = false;
		isCheckOnce = false;
		isShowBottomLine = false;
		init(context, attrs);
	}

	public ToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		isChecked = false;
		isCheckOnce = false;
		isShowBottomLine = false;
	}

	private void refresh() {
		if (isChecked) {
			toggleButton.setImageDrawable(check);
		} else {
			toggleButton.setImageDrawable(uncheck);
		}
	}

	public void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleView);
		LayoutInflater.from(context).inflate(R.layout.widget_toggle_view, this);
		setupView(a);
		a.recycle();
		// The row registers itself as its own click listener, so a click anywhere on it toggles.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A check-once toggle cannot be unchecked by clicking.
		if (isChecked && isCheckOnce) {
			return;
		}
		isChecked = !isChecked;
		refresh();
		// The listener gets the new value after the image has already changed.
		postChangedEvent(isChecked);
	}

	protected void postChangedEvent(boolean isChecked) {
		if (listener != null) {
			listener.onCheckedChange(this, isChecked);
		}
	}

	public void setCheckOnce(boolean bl) {
		isCheckOnce = bl;
	}

	public void setChecked(boolean isChecked) {
		// Unlike onClick, this skips the check-once rule and sends no change event.
		this.isChecked = isChecked;
		refresh();
	}

	public void setOnToggleViewChangeListener(OnToggleViewChangeListener listener) {
		this.listener = listener;
	}

	public void setupView(TypedArray a) {
		container = (LinearLayout) findViewById(R.id.toggle_info);
		toggleButton = (ImageView) findViewById(R.id.toggle_button);
		toggleTitle = (TextView) findViewById(R.id.toggle_title);
		toggleSummary = (TextView) findViewById(R.id.toggle_summary);
		line = findViewById(R.id.button_line);
		// When absent, the title size is 17sp and the bottom line is shown.
		String title = a.getString(R.styleable.ToggleView_toggleTitle);
		toggleTitle.setText(title);
		// getDimension returns pixels, so the size is applied in pixel units. The 17sp default is
		// converted with the display metrics: a scaled density of 2 gives 34px.
		toggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.ToggleView_toggleTitleSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics())));
		showButtonLine(a.getBoolean(R.styleable.ToggleView_showBottomLine, true));
		String summary = a.getString(R.styleable.ToggleView_toggleSummary);
		// A missing summary removes the view from layout; a present one keeps the layout's own
		// visibility.
		if (summary == null) {
			toggleSummary.setVisibility(GONE);
		} else {
			toggleSummary.setText(summary);
		}
		check = a.getDrawable(R.styleable.ToggleView_checkedDrawable);
		uncheck = a.getDrawable(R.styleable.ToggleView_uncheckedDrawable);
		// isChecked is still false here, so the unchecked drawable is shown first.
		refresh();
	}

	public void showButtonLine(boolean bl) {
		line.setVisibility(bl ? View.VISIBLE : View.GONE);
	}
}
