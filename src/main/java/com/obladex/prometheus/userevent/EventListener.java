/*
 * Callback pair that receives an int event id on show and on dismiss.
 */
package com.obladex.prometheus.userevent;

public interface EventListener {
	public void onShow(int event);
	public void onDismiss(int event);
}
