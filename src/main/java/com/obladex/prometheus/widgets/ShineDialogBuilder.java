/*
 * Builds a custom dialog view from a layout, adds one button per title in a weighted row or
 * column, and wraps the view in a BoundedDialog sized from dimension resources. Button taps come
 * back to this builder, which finds the button's index by matching its text against the titles. It
 * then passes the text view, the index and the caller-set tag to a delegate. The delegate defaults
 * to the context when the context implements the callback, and setDelegate can replace it. Setters
 * change the views directly and return the builder for chaining.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShineDialogBuilder implements View.OnClickListener {

	public interface OnClickOnShineDialog {
		public void onClick(TextView v, int index, int tag);
	}

	/**
	 * Button indexes follow the order of the titles passed in, so index 0 is the first title.
	 */
	public static final int POSITIVE_INDEX = 1;
	public static final int NEGATIVE_INDEX = 0;
	/**
	 * In dp; setupButtonLayout converts it to pixels using the display density.
	 */
	private static final int DEFAULT_BUTTON_HEIGHT = 48;
	private TextView dialogTitle;
	private TextView dialogMessage;
	private View dialogDivider;

	private View dialogView; 
	private OnClickOnShineDialog  delegate;

	/**
	 * Null until the first button is added, so it stays null when there are no titles.
	 */
	private List<TextView> buttonViews;
	private String[] buttonTitles;
	private Context context;
	private int tag;

	public ShineDialogBuilder(Context context, String... buttonTitles) {
		initialize(context, LinearLayout.HORIZONTAL, buttonTitles);
	}

	public ShineDialogBuilder(Context context, int orientation, String[] buttonTitles) {
		initialize(context, orientation, buttonTitles);
	}

	private void initialize(Context context, int orientation, String[] buttonTitles) {

		this.context = context;
		dialogView = View.inflate(context, R.layout.dialog_custom, null);

		dialogTitle = (TextView)dialogView.findViewById(R.id.dialog_title_tv);
		dialogDivider = dialogView.findViewById(R.id.dialog_divider);
		dialogTitle.setVisibility(View.GONE);
		dialogDivider.setVisibility(View.GONE);

		dialogMessage = (TextView)dialogView.findViewById(R.id.dialog_message_tv);

		// A context that implements the callback becomes the delegate by default.
		if (context instanceof OnClickOnShineDialog) {
			delegate = (OnClickOnShineDialog) context;
		}

		setupButtonLayout(context, orientation, buttonTitles);
	}

	private void setupButtonLayout(Context context, int orientation, String[] buttonTitles) {
		this.buttonTitles = buttonTitles;

		// A null array counts as zero buttons. For example, three titles stacked vertically at
		// 48dp on a density-2.0 screen give 96px buttons and a 288px panel.
		int count = buttonTitles != null ? buttonTitles.length : 0;
		float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BUTTON_HEIGHT, context.getResources().getDisplayMetrics());
		// vertical layouts stack the buttons, so the panel grows with the count
		float layoutHeight = orientation == LinearLayout.HORIZONTAL ? height : count * height;

		LinearLayout buttonPanel = ((LinearLayout)dialogView.findViewById(R.id.dialog_buttons_layout));
		buttonPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)layoutHeight));
		buttonPanel.setOrientation(orientation);
		buttonPanel.setWeightSum(count);

		for (int i = 0; i < count; i++) {
			TextView buttonTV = (TextView) View.inflate(context, R.layout.dialog_textview_template, null);
			LinearLayout.LayoutParams params;
			if (orientation == LinearLayout.HORIZONTAL) {
				// Horizontal buttons get width 0 and weight 1 so they share the row equally;
				// vertical ones get height 0 so they share the panel's height equally.
				params = new LinearLayout.LayoutParams(0, (int)height);
			} else {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			}
			params.weight = 1;
			buttonTV.setLayoutParams(params);
			buttonTV.setText(this.buttonTitles[i]);
			buttonPanel.addView(buttonTV);
			buttonTV.setOnClickListener(ShineDialogBuilder.this);

			if (buttonViews == null) {
				buttonViews = new ArrayList<TextView>();
			}
			buttonViews.add(buttonTV);
		}
	}

	public BoundedDialog create() {
		Resources res = context.getResources();
		int maxWidth = (int)res.getDimension(R.dimen.linear_layout_max_width);
		int margin = (int)res.getDimension(R.dimen.margin2);
		return new BoundedDialog(context, getDialogView(), maxWidth, margin);
	}

	public AlertDialogWrapper createWrapper() {

		BoundedDialog dialog = create();
		return new AlertDialogWrapper(dialog, getDialogView());
	}

	/**
	 * Returns the first title equal to the text, so duplicate titles all map to the lowest index;
	 * returns -1 for empty text, no titles or no match.
	 */
	protected int findTextViewIndex(CharSequence text) {
		if (buttonTitles != null && !TextUtils.isEmpty(text)) {
			for (int i = 0; i < buttonTitles.length; i++) {
				String currentTag = buttonTitles[i];
				if (!TextUtils.isEmpty(currentTag) && currentTag.equals(text.toString())) {
					return i;
				}
			}
		}
		return -1;
	}

	public Context getContext() {
		return context;
	}

	public View getDialogView() {
		return dialogView;
	}

	public int getTag() {
		return tag;
	}

	@Override
	public void onClick(View v) {
		if (delegate != null && v instanceof TextView) {
			TextView buttonTV = (TextView) v;
			int index = findTextViewIndex(buttonTV.getText());
			// A tap is not reported when the button's text matches no title.
			if (index != -1) {
				delegate.onClick(buttonTV, index, tag);
			}
		}

	}

	/**
	 * An index past the last button is ignored. A disabled button is drawn grey, and an enabled
	 * one black.
	 */
	public ShineDialogBuilder setButtonEnabled(int index, boolean enabled) {
		if (buttonViews == null || buttonViews.size() < index + 1) {
			return this;
		}
		
		buttonViews.get(index).setEnabled(enabled);
		if (enabled) {
			buttonViews.get(index).setTextColor(context.getResources().getColor(R.color.black));
		} else {
			buttonViews.get(index).setTextColor(context.getResources().getColor(R.color.light_grey));
		}
		return this;
	}

	/**
	 * Adds to the custom panel without removing anything already there, so repeated calls stack
	 * views in the frame.
	 */
	public ShineDialogBuilder setCustomView(int resourceId, Context context) {
		View customView = View.inflate(context, resourceId, null);
		FrameLayout customPanel = (FrameLayout)dialogView.findViewById(R.id.dialog_custom_panel);
		customPanel.addView(customView);
		return this;
	}

	public ShineDialogBuilder setCustomView(View customView) {
		FrameLayout customPanel = (FrameLayout)dialogView.findViewById(R.id.dialog_custom_panel);
		customPanel.addView(customView);
		return this;
	}

	public ShineDialogBuilder setDelegate(Object delegate) {
		// Objects that do not implement the callback, and null, leave the current delegate in
		// place.
		if (delegate instanceof OnClickOnShineDialog && delegate != null) {
			this.delegate = (OnClickOnShineDialog) delegate;
		}
		return this;
	}

	public ShineDialogBuilder setMessage(int resId) {
		dialogMessage.setVisibility(View.VISIBLE);
		dialogMessage.setText(resId);
		return this;
	}

	public ShineDialogBuilder setMessage(CharSequence message) {
		// Blank text, including whitespace only, hides the message; the resource-id variant always
		// shows it.
		if (StringUtils.isBlank(message)) {
			dialogMessage.setVisibility(View.GONE);
		} else {
			dialogMessage.setVisibility(View.VISIBLE);
		}
		dialogMessage.setText(message);
		return this;
	}

	public ShineDialogBuilder setTag(int tag) {
		this.tag = tag;
		return this;
	}

	public ShineDialogBuilder setTitle(int resId) {
		return  setTitle(getContext().getString(resId));
	}

	public ShineDialogBuilder setTitle(CharSequence title) {

		// A null or empty title leaves the title and divider as they were, which is hidden unless
		// a title was set earlier.
		if (title != null && !"".equals(title)) {

			dialogTitle.setText(title);
			dialogTitle.setVisibility(View.VISIBLE);
			dialogDivider.setVisibility(View.VISIBLE);

		}
		return this;
	}
}
