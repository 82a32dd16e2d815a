/*
 * Static Base64 entry point that delegates to the Android codec in AltelixBase64Method. It
 * substitutes an empty JSON object, plain or encoded, when string input is null or empty, when
 * byte input is null, or when conversion fails.
 */
package com.altelix.android.altelix.json;

import android.util.Base64;

public final class AltelixBase64 {
	public static String decode(final String jsonString) {
		if (jsonString == null || jsonString.isEmpty())
			return "{}";

		return algorithm.decode(jsonString, "{}");
	}
	
	public static String encode(final String jsonString) {
		if (jsonString == null || jsonString.isEmpty())
			return failedBase64;
		
		return algorithm.encode(jsonString, failedBase64);
	}
	
	public static final String encode(final byte[] stream) {
		if (stream == null)
			return failedBase64;
		
		return algorithm.encode(stream, failedBase64);
	}
	
	private static final String failedBase64;
	private static final String charSet = "UTF-8";
	private static final AltelixBase64Method.AltelixBase64Type algorithm; 

	static
	{
		byte[] failedBytes = null;
		
		try {
			// always force UTF-8 character set
			failedBytes = "{}".getBytes(charSet);
		} catch (Exception e) {
			failedBytes = new byte[0];
			e.printStackTrace();
		}
		
		// Holds the Base64 of the UTF-8 bytes of "{}" without line breaks, or an empty string if
		// UTF-8 could not be used; the static block runs at class load, so this is set before any
		// method reads it.
		failedBase64 = Base64.encodeToString(failedBytes, Base64.NO_WRAP);
		
		algorithm = new AltelixBase64Method.AltelixBase64Android();
	}
}
