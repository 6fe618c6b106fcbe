/*
 * A card whose footer is always a toggle control that expands or collapses the card. The builder
 * collects the toggle options and pins the footer layout to the toggle template. Its
 * customInitialize then runs the base init with that footer, initToggle, and finally setupViews,
 * in that order. The toggle's events reach the card's delegate together with the card and its tag.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.view.View;

import com.obladex.prometheus.R;

public class TogglableCardView extends AbstractCardView {

	static public class Builder extends AbstractCardView.Builder {

		protected boolean expanded;
		/**
		 * expandable and enabledToggle start true, while expanded starts false, the ints start at
		 * 0 and the texts start null.
		 */
		protected boolean expandable = true;
		protected int tintColor;
		protected String normalStateText;
		protected String expandedStateText;
		protected int toggleImageId;
		protected boolean enabledToggle = true;

		public Builder(Context context) {
			super(context);
		}

		@Override
		protected AbstractCardView newInstance() {
			return new TogglableCardView(context);
		}

		@Override
		protected void customInitialize(AbstractCardView cardView) {
			// Setting the field directly is the only way to set the footer, because the
			// idFooterLayout override below ignores its argument.
			idFooterLayout = R.layout.card_toggle_template;
			cardView.init(title, tintColor, idMainLayout, idExpandableLayout, idFooterLayout);
			((TogglableCardView) cardView).initToggle(normalStateText, expandedStateText, expanded, expandable, tintColor, toggleImageId, enabledToggle);
			((TogglableCardView) cardView).setupViews();
		}

		public TogglableCardView.Builder expanded(boolean expanded) {
			this.expanded = expanded;
			return this;
		}

		public TogglableCardView.Builder expandable(boolean expandable) {
			this.expandable = expandable;
			return this;
		}

		public TogglableCardView.Builder tintColor(int tintColor) {
			this.tintColor = tintColor;
			return this;
		}

		public TogglableCardView.Builder normalStateText(String normalStateText) {
			this.normalStateText = normalStateText;
			return this;
		}

		public TogglableCardView.Builder expandedStateText(String expandedStateText) {
			this.expandedStateText = expandedStateText;
			return this;
		}

		public TogglableCardView.Builder toggleImageId(int imageResId) {
			this.toggleImageId = imageResId;
			return this;
		}

		public TogglableCardView.Builder enabledToggle(boolean bool) {
			enabledToggle = bool;
			return this;
		}

		// The footer layout is fixed to the toggle template.
		@Override
		public AbstractCardView.Builder idFooterLayout(int id) {
			return this;
		}

	}

	/**
	 * Returned by isNoData, and this class leaves it false.
	 */
	protected boolean haveNoData = false;
	protected CardToggle cardToggle;
	/**
	 * Gates showExpandedView, and nothing here changes it from true.
	 */
	protected boolean togglable = true;

	public TogglableCardView(Context context) {
		super(context);
	}

	/**
	 * An empty hook run last in customInitialize, after the toggle is configured, for subclasses
	 * to set up their own views.
	 */
	protected void setupViews() {

	}

	protected void initToggle(String normalStateText, String expandedStateText, boolean isExpanded, boolean isExpandable, int tintColor, int toggleImageId, boolean enabledToggle) {
		cardToggle = (CardToggle) findViewById(R.id.card_toggle);
		if (enabledToggle) {
			cardToggle.setTintColor(tintColor);
			// The expanded-state text comes first and the normal-state text second.
			cardToggle.setToggleText(expandedStateText, normalStateText);
			cardToggle.setToggleState(isExpanded);
			cardToggle.setToggleImageId(toggleImageId);
			cardToggle.setTogglable(isExpandable);
			cardToggle.setListener(new CardToggle.ToggleEventListener() {

				@Override
				public void onStateChanged(boolean expand) {
					// State changes are forwarded only while the toggle is togglable, but clicks
					// below are forwarded regardless.
					if (delegate != null && cardToggle.isTogglable()) {
						delegate.onStateChanged(TogglableCardView.this, expand, tag);
					}
				}

				@Override
				public void onClick() {
					if (delegate != null) {
						delegate.onCardClick(TogglableCardView.this, tag);
					}
				}
			});
		} else {
			// A disabled toggle is hidden and gets no listener, so the delegate receives no toggle
			// events.
			cardToggle.setVisibility(View.GONE);
		}
	}

	public boolean isNoData() {
		return haveNoData;
	}

	public String getCardToggleText() {
		return cardToggle.getToggleText();
	}

	public void setCardToggleValue(String text, int tintColor, int toggleImageId) {
		cardToggle.setTintColor(tintColor);
		// The single-argument setToggleText is used here, unlike the two-text form in initToggle.
		cardToggle.setToggleText(text);
		cardToggle.setToggleImageId(toggleImageId);
	}

	public void showExpandedView(boolean show) {
		View expandableView = getExpandableView();
		// Does nothing when togglable is false or there is no expandable view. Otherwise it keeps
		// the toggle's state matched to the view's visibility.
		if (togglable && expandableView != null) {
			getExpandableView().setVisibility(show ? View.VISIBLE : View.GONE);
			cardToggle.setToggleState(show);
		}
	}
}
