package com.obladex.ble.util;

/**
 * Computes a checksum of a byte sequence using the native CRCCalculator library.
 */
public class CRCCalculator {

	static {
		// The native library must load before crc can be called.
		System.loadLibrary("CRCCalculator");
	}

	/**
	 * compute the checksum of an array of bytes
	 * @param crc crc
	 * @param data data
	 * 
	 * @return crc
	 */
	private native int crc(long crc, byte[] data);

	/**
	 * compute the checksum for an array of bytes
	 *  @param seed code checksum is computed
	 * @param data byte[] array to checksum
	 *
	 * @return value of the checksum
	 */
	public static long checksum(long seed, byte[] data) {
		// The native int result is widened to long with sign extension, so a result with the top
		// bit set comes back negative.
		return new CRCCalculator().crc(seed, data);
	}
}
