/*
 * Single-letter color codes for two device families, each kept in its own nested class that allows
 * no instances.
 */
package com.obladex.prometheus.enums;

public class DeviceColorCategory {

    private DeviceColorCategory() { // no instance is allowed

    }

    /**
     * Shine codes skip some letters: after A and B they run F to M, with no C, D, E or I.
     */
    public static class Shine {
        public final static char GREY = 'A';
        public final static char BLACK = 'B';
        public final static char RED = 'F';
        public final static char TOPAZ = 'G';
        public final static char CHAMPAGNE = 'H';
        public final static char STORM = 'J';
        public final static char CORAL = 'K';
        public final static char SEAGLASS = 'L';
        public final static char WINE = 'M';


        private Shine() {// no instance is allowed

        }
    }
	
	/**
	 * Flash reuses letters with other meanings: 'A' is black here but grey in Shine, so the family
	 * must be known to read a code.
	 */
	public static class Flash {

        public final static char BLACK = 'A';
        public final static char WHITE = 'B';
        public final static char RED = 'C';
        public final static char TEAL = 'D';
        public final static char PINK = 'E';
        public final static char GREEN = 'F';
        public final static char LIGHTBLUE = 'G';
		private Flash() {// no instance is allowed
			
		}
	}
}
