// Stand-in for Google Play's licensing library (LVL), which no registry here serves: a licence
// server that always refuses. checkAccess answers dontAllow with the not-licensed reason from
// another thread, as the real client answers from its own; after onDestroy it answers no more.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	// The not-licensed reason of the licensing library's policy
	private static final int NOT_LICENSED = 0x0231;

	private volatile boolean mDestroyed = false;

	/**
	 * The arguments are ignored; the library checks answers against the key.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				if (!mDestroyed) {
					callback.dontAllow(NOT_LICENSED);
				}
			}
		}).start();
	}

	public void onDestroy() {
		mDestroyed = true;
	}
}
