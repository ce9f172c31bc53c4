package com.belraria.nova.installer.recoverytool;

/**
 * Stands where the decoder of the config's hidden Approval* values belongs. Those values are kept
 * hidden from readers of this code, so no decoder is written here: decode gives null, which
 * MainFlasher treats as a value that failed to decode and drops. The shipped config has no
 * Approval* keys.
 */
public class Base64 {
	/**
	 * The input is ignored and null is always returned.
	 */
	public static byte[] decode(byte[] encoded) {
		return null;
	}
}
