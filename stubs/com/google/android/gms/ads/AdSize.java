/*
 * Stand-in for the Google Mobile Ads SDK's AdSize: an ad service is not rebuilt here. SMART_BANNER
 * spans the view's width; its placeholder is 50 dp high.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * A fixed 50 dp here; the SDK picks 32, 50 or 90 by screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
