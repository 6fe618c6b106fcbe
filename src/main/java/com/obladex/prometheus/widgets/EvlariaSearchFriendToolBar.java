/*
 * A toolbar that inflates the friend-search layout into itself and exposes its title and
 * SearchView. The search field is given a username hint and kept expanded, and the framework's
 * magnifier icon is shrunk to zero size.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class EvlariaSearchFriendToolBar extends Toolbar {
	private SearchView mSearchView;
	private TextView mToolbarTitle;
	private boolean isShowSearchView;

	public EvlariaSearchFriendToolBar(final Context context) {
		super(context);
		init(context, null);
	}

	public EvlariaSearchFriendToolBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void assignViews() {
		mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		mSearchView = (SearchView) findViewById(R.id.searchView1);
		mSearchView.setQueryHint(getResources().getString(R.string.search_by_username));
		// With false, the field shows as an open text box instead of collapsing to an icon.
		mSearchView.setIconifiedByDefault(false);
		// Hide search icon

		final int searchPlateId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
		final ImageView searchPlateView = (ImageView) mSearchView.findViewById(searchPlateId);
		if (searchPlateView != null) {
			// Zero width and height make the icon take no space while it stays in the hierarchy.
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
			searchPlateView.setLayoutParams(params);
		}

	}

	private void init(final Context context, final AttributeSet attrs) {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.toolbar_actionbar_searchfriend, this, true);
		assignViews();
	}

	public SearchView getSearchView() {
		return mSearchView;
	}

	public TextView getmToolbarTitle() {
		return mToolbarTitle;
	}

}
