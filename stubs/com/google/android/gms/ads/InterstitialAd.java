/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: an ad service is not rebuilt here, so no
 * ad is fetched. loadAd answers later on the main thread (the listener may be set after loadAd):
 * with an ad unit id the ad loads; without one it fails as an invalid request. show() shows one
 * full-screen solid placeholder and reports it opened; closing it (dismiss or back) reports closed,
 * a tap on it reports leaving the application.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void loadAd(AdRequest request) {
        mLoaded = false;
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
                mLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    /** An ad is shown once; a show before the load, or a second one, does nothing. */
    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View placeholder = new View(mContext);
        placeholder.setBackgroundColor(Color.DKGRAY);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdListener != null) {
                    mAdListener.onAdLeftApplication();
                }
            }
        });
        dialog.setContentView(placeholder);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
            }
        });
        dialog.show();
        if (mAdListener != null) {
            mAdListener.onAdOpened();
        }
    }
}
