/*
 * Callback through which an asynchronous license check hands back its result code.
 */
package com.nhn.android.lclient;

public interface LicenseCheckListener
{
	public void onLicenseCheckCompleted(int licenseCheckResult);
}
