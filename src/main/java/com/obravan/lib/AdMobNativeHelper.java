/*
 * Manages one AdMob interstitial (called "full banner" here) and one bottom banner for a
 * GLSurfaceView game, with every public call that touches an ad posting its work to the Handler
 * created in init. Interstitial events go back to native code through queueEvent on the GL view,
 * so they run on the GL thread. init must run before any other call, and setGLSurfaceView before
 * showBanner or any interstitial callback, since both use those references. The mRequestFullBanner
 * flag tracks one outstanding interstitial. bInitAdView and mAdVisible decide when the banner is
 * rebuilt and shown.
 */
package com.obravan.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobNativeHelper {
	
	private static Activity mActivity = null;
	private static GLSurfaceView mGLSurfaceView = null;
	/**
	 * Bound to the looper of the thread that calls init; each underscore-prefixed method runs
	 * there when reached through its public counterpart.
	 */
	private static Handler mHandler = null;

	private static boolean mDebug = false;
	private static String mDebugLogTag = "[EBLog]";
	/**
	 * True from a successful request until the ad is shown, fails to load, is closed or destroyed;
	 * while true, requestFullBanner refuses and showFullBanner accepts.
	 */
	private static boolean mRequestFullBanner = false;
	
	private static InterstitialAd mInterstitialAd = null;

	private static boolean bInitAdView = false;
	/**
	 * Written on the caller's thread by showBanner, before the post runs, and read by onResume and
	 * the banner listener.
	 */
	private static boolean mAdVisible = false;
	private static AdView mAdView = null;
    

    /**
     * Resets the ad state but does not touch mAdVisible or mGLSurfaceView.
     */
    public static void init(Activity activity, boolean debug, String logTag) {
    	mActivity = activity;
    	mHandler = new Handler();
    	
		mDebug = debug;
		mDebugLogTag = logTag;
		mRequestFullBanner = false;
		bInitAdView = false;
		mInterstitialAd = null;
		mAdView = null;    	
    }
    
    public static void onPause() {
    	try {
			if ( mAdView != null) {
				mAdView.pause();
			}						
		}
		catch(Exception e) {
		}        	
    }
    
    /**
     * A banner hidden by showBanner(false) stays paused here.
     */
    public static void onResume() {
    	try {
	    	if ( mAdView != null ) {
				if ( mAdVisible ) {
					mAdView.resume();
				}
			}
	    	
		} catch (Exception e) {
		}
    }
    
    public static void onDestroy() {
    	try {
    		_destroyBanner();
    	}
		catch(Exception e) {
		}    	    	
    }
    
    public static void setGLSurfaceView(GLSurfaceView view) {
    	mGLSurfaceView = view;
    	
    }
    
    
    
    ////////////////////////////////////////////////////////////////////////////
    // full banner ad.
    ////////////////////////////////////////////////////////////////////////////
    public static boolean showFullBanner() {
    	final boolean bResult;
    	// True only means a show was posted; _showFullBanner still skips the show if the ad has
    	// not finished loading.
    	if ( mInterstitialAd != null &&
    			mRequestFullBanner ) {
    		mHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				_showFullBanner();				
    			}
    		});
    		bResult = true;
    	}
    	else {
    		bResult = false;
    	}
    	
    	return bResult;
    }
    
    public static void _showFullBanner() {
    	try {
			if (mInterstitialAd != null && 
					mInterstitialAd.isLoaded()) {
				
				mInterstitialAd.show();
				// Clearing the flag means a new requestFullBanner is needed before the next show.
				mRequestFullBanner = false;
			}
		}
		catch(Exception e) {
		}    	    	
    }
    
    public static void closeFullBanner() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_closeFullBanner();				
			}
		});
    }

    /**
     * Only drops the reference; mRequestFullBanner and the listener are left as they are.
     */
    public static void _closeFullBanner() {
    	try {
			if (mInterstitialAd != null ) {
				mInterstitialAd = null;
			}
		}
		catch(Exception e) {
		}    	    	
    }
    
    public static boolean requestFullBanner(final String admobID) {   	
    	if ( mRequestFullBanner ) {
    		// warning duplicated request.
    		ObravanHelper.printLog("> full banner is already requested.");
    	}
    	
    	final boolean bResult;
    	// The flag is set later on the Handler thread, so two calls made before it runs both post;
    	// _requestFullBanner discards the earlier ad, so they replace rather than stack.
    	if ( !mRequestFullBanner ) {
    		mHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				_requestFullBanner(admobID);  				
    			}
    		});
    		bResult = true;
    	}
    	else {
    		bResult = false;
    	}    		
    	return bResult;
    }
    
    public static void _requestFullBanner(String admobID) {
    	try {
    		// Detaching the old listener keeps a replaced interstitial from sending callbacks to
    		// native code.
    		destroyFullBanner();
    		
    		mInterstitialAd = new InterstitialAd(mActivity);
    		mInterstitialAd.setAdUnitId(admobID);
        	
            AdRequest adRequest = new AdRequest.Builder()
            									.build();
            
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(mInterstitialAdListener);
                 
            mRequestFullBanner = true;
            ObravanHelper.printLog("> full banner is requested.");
		}
		catch(Exception e) {
			ObravanHelper.printLog("> & requestFullBanner error" + e.getMessage() );

			// Failures thrown here reach native as 10000, apart from load errors, which arrive as
			// 1000 plus the SDK code.
			onReceivedFullBanner(10000, e.getMessage());
			
			destroyFullBanner();
		}    	    	
    }    

    public static void destroyFullBanner() {
    	try {
    		mRequestFullBanner = false;
			if ( mInterstitialAd != null ) {
				mInterstitialAd.setAdListener(null);
				mInterstitialAd = null;
			}
		}
		catch(Exception e) {
		}    	    	
    }
    

    private static AdListener mInterstitialAdListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			ObravanHelper.printLog("> received admob interstial ad");
			onReceivedFullBanner(0, "");
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			mRequestFullBanner = false;
			
			String errorReason ="" ;
			// This text is only logged; native code gets the text from getErrorReason.
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
			}
			
			String message = String.format( "onAdFailedToLoad (%s)", errorReason );
			ObravanHelper.printLog("> failed to receive full banner ad : " + message);
			// An SDK errorCode of 2, for example, reaches native as 1002.
			onReceivedFullBanner(1000+errorCode, getErrorReason(errorCode) );
		}
		
		@Override
		public void onAdOpened() {			
		}
		
		@Override
		public void onAdClosed() {
			ObravanHelper.printLog("> closed full banner.");
			// Clearing the flag lets the game request the next interstitial.
			mRequestFullBanner = false;
			onFullBannerClosed();
		}
		
		@Override
		public void onAdLeftApplication() {
			// Leaving the app from the interstitial is reported to native as a click.
			onFullBannerClicked();
		}
    };
    


    public static void showBanner(final String admobID, final boolean visible) {
    	mAdVisible = visible;
    	
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_showBanner(admobID, visible);				
			}
		});
    }
    
    public static void _showBanner(String admobID, boolean visible) {
    	// The AdView is built on the first visible request, and again after a load failure or close;
    	// a hidden first call creates nothing and later calls only toggle it.
    	if ( !bInitAdView && visible ) {
    		// An AdView left from a failed load or a close is destroyed before the new one is built.
    		_destroyBanner();
    		bInitAdView = true;
    	
			try {
	    		mAdView = new AdView(mActivity);
				mAdView.setAdSize(AdSize.SMART_BANNER);
				mAdView.setAdUnitId(admobID);
				
				// The banner is added to the GL view's parent, so that parent must be a
				// FrameLayout; otherwise the cast throws and the error is only logged.
				FrameLayout layout = (FrameLayout) mGLSurfaceView.getParent();
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT );
				// Full width, its own height, at the bottom, drawn over the GL view.
				params.gravity = Gravity.BOTTOM;
				mAdView.setLayoutParams(params);
				layout.addView(mAdView);

				mAdView.setAdListener( mBannerAdListener );
				
				AdRequest adRequest = new AdRequest.Builder()
													.build();
		    	mAdView.loadAd(adRequest);	    	
			}
			catch(Exception e) {
				ObravanHelper.printLog( "> AdView error : " + e.getMessage() );
			}
	    	ObravanHelper.printLog( "> AdView created");
    	}
    
    	try {    	
    		if ( mAdView != null ) {
				if ( visible ) {
					mAdView.setVisibility(View.VISIBLE);
					mAdView.resume();
				}
				else {
					mAdView.setVisibility(View.GONE);
					mAdView.pause();
				}
    		}
    	} catch (Exception e) {
    	}    	
    }
    
    public static void destroyBanner() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_destroyBanner();
			}
		});
    }
    
    public static void _destroyBanner() {
    	try {
        	// Guarded by mAdView, so an AdView is destroyed also after a load failure or close
        	// cleared bInitAdView; it stays attached, hidden.
        	if ( mAdView != null ) {
        		bInitAdView = false;
        		
        		mAdView.setVisibility(View.GONE);
        		mAdView.setAdListener(null);
	    		mAdView.destroy();
	    		mAdView = null;
        	}
		}
		catch(Exception e) {
			ObravanHelper.printLog( "> AdView destroy error : " + e.getMessage() );
		}    	    	
    }
    
    
    
    private static AdListener mBannerAdListener = new AdListener() {
		@Override
    	public void onAdLoaded() {
			ObravanHelper.printLog( "> received admob banner" );
				    	
	    	// If showBanner(false) came in while loading, the loaded banner stays hidden.
	    	if ( mAdVisible ) {
				mAdView.setVisibility(View.VISIBLE);
			}
		}
			    
		@Override
		public void onAdFailedToLoad(int errorCode) {
			// Clearing the flag lets the next visible showBanner replace this AdView with a new one.
			bInitAdView = false;

			String errorReason ="" ;
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
			}
			
			String message = String.format( "onAdFailedToLoad (%s)", errorReason );
			ObravanHelper.printLog("> failed to receive banner ad : " + message);
		}
			    
		@Override
		public void onAdOpened() {			
		}
			    
		@Override
		public void onAdClosed() {
			ObravanHelper.printLog("> closed banner." );
			bInitAdView = false;
		}
			    
		@Override
		public void onAdLeftApplication() {
		}
    };    
    
    
    
	/**
	 * Codes outside the four handled cases give an empty string.
	 */
	private static String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
	    return errorReason;
	}
	

    private static void onFullBannerClicked() {   	
    	// queueEvent runs the native call on the GL thread, not the Handler thread.
    	mGLSurfaceView.queueEvent(new Runnable() {
    		public void run() {    		
    			nativeOnFullBannerClicked();    			
    		}
    	});
    }
    
    private static void onFullBannerClosed() {   	
    	mGLSurfaceView.queueEvent(new Runnable() {
    		public void run() {    		
    			nativeOnFullBannerClosed();    			
    		}
    	});
    }
    
    private static void onReceivedFullBanner(final int errorcode, final String errormesg) {    	 
    	mGLSurfaceView.queueEvent(new Runnable() {
    		public void run() {    		
    			nativeOnReceivedFullBanner( errorcode, errormesg );    			
    		}
    	});
    }    
    
    
    // native function.
    private static native void nativeOnReceivedFullBanner(int errorcode, String errormesg);   
    private static native void nativeOnFullBannerClicked();
    private static native void nativeOnFullBannerClosed();
}
