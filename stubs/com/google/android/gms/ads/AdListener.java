/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: an ad service is not rebuilt here. The ad
 * stand-ins in this package call these on the main thread; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
