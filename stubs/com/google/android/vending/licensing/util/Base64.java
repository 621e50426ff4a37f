// Stand-in for Google Play's licensing library (LVL), which no registry here serves: its Base64
// utility, handing on to java.util.Base64 (URL-safe alphabet, no line breaks).
package com.google.android.vending.licensing.util;

public class Base64 {

	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
		if (!doPadding) {
			encoder = encoder.withoutPadding();
		}
		return encoder.encodeToString(source);
	}
}
