// Stand-in for Google Play's licensing library (LVL), which no registry here serves: the answer
// a LicenseChecker gives to its caller.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
