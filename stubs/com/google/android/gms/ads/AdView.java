/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView: an ad service is not rebuilt here, so no
 * ad is fetched. loadAd answers later on the main thread: with an ad unit id the banner loads and
 * shows one solid placeholder bar of the ad size's height; without one it fails as an invalid
 * request. destroy drops the placeholder and any answer still pending.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Here an unset ad unit id fails as an invalid request; the SDK's loadAd throws
                // IllegalStateException instead.
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    if (mAdListener != null) {
                        mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                removeAllViews();
                View placeholder = new View(getContext());
                placeholder.setBackgroundColor(Color.DKGRAY);
                int height = Math.round(mAdSize.heightDp * getResources().getDisplayMetrics().density);
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    /** The placeholder neither refreshes nor animates, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
