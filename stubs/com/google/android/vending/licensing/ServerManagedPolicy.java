// Stand-in for Google Play's licensing library (LVL), which no registry here serves: the policy
// handed to a LicenseChecker. The stand-in checker always refuses, so there is no answer to keep.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
