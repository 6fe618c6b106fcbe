/*
 * Activity type info that keeps every base class default.
 */
package com.obladex.prometheus.tagging;

public class UnknownActivityInfo extends ActivityTypeInfo {
	public UnknownActivityInfo() {
		super();
	}
}
