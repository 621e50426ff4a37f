// Stand-in for Google Play's licensing library (LVL), which no registry here serves: the
// obfuscator a ServerManagedPolicy is built with. The stand-in policy keeps nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {

	/**
	 * The arguments are ignored; the library derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
	}
}
