/*
 * Generic holder for one value that subclasses read and write directly.
 */
package com.obladex.ble.util;

public class ValueHolder<T> {
	protected T value;

	public ValueHolder(T value) {
		this.value = value;
	}

}
