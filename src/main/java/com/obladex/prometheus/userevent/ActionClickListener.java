/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.obladex.prometheus.userevent;

public interface ActionClickListener {
	public void onActionClicked();
}
