/*
 * Lets a holder adjust its scroll position and receive ScrollView scroll changes.
 */
package com.obladex.prometheus.story;

import android.widget.ScrollView;

public interface ScrollTabHolder {
	void adjustScroll(int scrollHeight, int heightHeight);
	void onScroll(ScrollView view, int l, int t, int oldl, int oldt);
}
