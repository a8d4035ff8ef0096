/*
 * Draws random bytes from one shared SecureRandom and encodes them as Base64. nextTxId swaps '/'
 * for '_' and '+' for '-' so the result can appear in a file name. With the default of 30 bytes
 * the text is 40 characters with no padding, because 30 is a multiple of 3.
 */
package com.lge.clip.util;

import java.security.SecureRandom;
import java.util.Base64;

public class SecureRandomGenerator {
	private static final String STR_PLUS = "+";
	private static final String STR_PLUS_REPLACER = "-";
	private static final String SEP_FILE_REPLACER = "_";
	private SecureRandomGenerator(){
        // utility class
    }
	private static SecureRandom sr = new SecureRandom();
	private static int sDefaultByteLength = 30;

	/**
	 * Affects later calls to nextBase64() and nextTxId().
	 */
	public static void setDefaultByteLength(int defaultByteLength) {
	    sDefaultByteLength = defaultByteLength;
	}

	public static byte[] nextBytes(int byteLength) {
		byte[] bytes = new byte[byteLength];
		sr.nextBytes(bytes);
		return bytes;
	}

	public static String nextBase64(int byteLength) {
		return Base64.getEncoder().encodeToString(nextBytes(byteLength));
	}

	public static String nextBase64() {
		return nextBase64(sDefaultByteLength);
	}

	public static String nextTxId() {
		return nextBase64().replace("/", SEP_FILE_REPLACER).replace(STR_PLUS, STR_PLUS_REPLACER);
	}
}
