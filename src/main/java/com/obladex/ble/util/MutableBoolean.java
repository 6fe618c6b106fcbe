/*
 * Boolean holder whose value callers read and replace through primitive accessors.
 */
package com.obladex.ble.util;

public class MutableBoolean extends ValueHolder<Boolean> {
	public MutableBoolean(Boolean value) {
		super(value);
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean b) {
		value = b;
	}

}
