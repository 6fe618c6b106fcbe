package com.evlaria.pebblesdk;

/**
 * Both callbacks throw unless overridden. Override every callback whose request you send, or the
 * exception is raised inside the Pebble receiver.
 */
public abstract class PebbleConfigHandler {

    /**
     * Implement this if you implicitly registered callback by {@link com.evlaria.pebblesdk.PebbleController#requestVersion()} 
     * 
     * @param version Version of the watchface on your watch
     */
	public void onVersionEventListener(String version) {		
		throw new UnsupportedOperationException("onVersionEventListener not implemented");
	}
	
	/**
	 * Implement this if you implicitly called {@link PebbleController#registerConfigReceiver(PebbleConfigHandler callback)}
	 * @param steps
	 * @param points
	 */
	public void onStepsAndPointsEventListener(int steps, int points) {
		throw new UnsupportedOperationException("onStepsAndPointsEventListener not implemented");
	}
}
