/*
 * Base class for config replies; subclasses override the callbacks they expect, because any
 * callback not overridden throws UnsupportedOperationException when invoked.
 */
package com.evlaria.pebble;

public abstract class PebbleConfigHandler {
	
	public void onStepsAndPointsEventListener(int steps, int points) {
		throw new UnsupportedOperationException(
				"onStepsAndPointsEventListener not implemented");
	}

	public void onVersionEventListener(String version) {
		throw new UnsupportedOperationException(
				"onVersionEventListener not implemented");
	}
}
