/*
 * Sets up and ties together the platform services a native game uses: Facebook's UI lifecycle
 * helper, Google game services sign-in, in-app billing, AdMob and a license checker, each switched
 * on by a constructor flag. The constructor stores all configuration in static fields, builds the
 * needed helpers and calls each enabled native helper's init. The hosting Activity then forwards
 * its lifecycle calls and onActivityResult, and these are passed only to the enabled services.
 * Licensing requests are posted to a Handler made in the constructor. Google sign-in results come
 * back through the GameHelperListener callbacks and go on to GoogleNativeHelper.
 */
package com.obravan.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.obravan.lib.googleservices.ext.GameHelper;
import com.facebook.UiLifecycleHelper;

public class ObravanHelper 
	implements GameHelper.GameHelperListener
{
	/**
	 * AdMobNativeHelper and others log through printLog, so their messages use this tag.
	 */
	static public boolean mIsDebugLog = false;
	static public String mLogTag = "[EBLog]";
	
	private static UiLifecycleHelper uiHelper = null;
	private static Activity mActivity = null;

	private static GameHelper mGameHelper = null;
	private static LicenseCheckHelper mLicenseCheckHelper = null;	

	private static boolean mUseFacebook = false;
	private static boolean mUseGoogleGame = false;
	private static boolean mUseInAppBilling = false;
	private static boolean mUseAdmob = false;
	private static boolean mUseLicenseChecker = false;	
	
	private static Handler mHandler = null;

	/**
	 * Enables all five services.
	 */
	public ObravanHelper(Activity activity, boolean bDebugLog, String logTag) {
		this( 
				activity, 		
				true,	//use facebook 
				true,	// use google game
				true,	// use inapp billing
				true,	//use admob
				true,	//use license checker
				bDebugLog, logTag);		
	}
	
	public ObravanHelper(
			Activity activity,
			boolean bUseFacebook,
			boolean bUseGoogleGame,
			boolean bUseInAppBilling,
			boolean bUseAdmob,
			boolean bUseLicenseCheck,			
			boolean bDebugLog, String logTag) {				
		
		// State is static, so a second instance overwrites the first one's settings for every
		// caller.
		mActivity = activity;
		mIsDebugLog = bDebugLog;
		mLogTag = logTag;
		
		mUseFacebook = bUseFacebook;
		mUseGoogleGame = bUseGoogleGame;
		mUseInAppBilling = bUseInAppBilling;
		mUseAdmob = bUseAdmob;
		mUseLicenseChecker = bUseLicenseCheck;
		
		mHandler = new Handler();
		
		if ( bUseFacebook )
		{
			// facebook
			uiHelper = new UiLifecycleHelper(mActivity, null);			
		}
		
		if ( bUseLicenseCheck )
		{
			// license checker
			mLicenseCheckHelper = new LicenseCheckHelper( 
						mActivity,
						mIsDebugLog,
						mLogTag );
		}
		
		if ( bUseGoogleGame ) {
			// games services
			mGameHelper = new GameHelper(mActivity, 15);
			mGameHelper.enableDebugLog( mIsDebugLog );
		}

        // Initialized whatever the flags are, unlike the other native helpers.
        UtilNativeHelper.init(
			mActivity,
			mIsDebugLog, mLogTag );		
		if ( bUseFacebook ) {
			FacebookNativeHelper.init(
				mActivity,
				mIsDebugLog, mLogTag );
		}
		if ( bUseGoogleGame ) {
			GoogleNativeHelper.init(
				mActivity,
				mGameHelper,
				mIsDebugLog, mLogTag );
		}
		if ( bUseInAppBilling ) {
			InAppBillingNativeHelper.init(
				mActivity,
				mIsDebugLog, mLogTag );
		}
		if ( bUseAdmob ) {
			AdMobNativeHelper.init(
				mActivity,
				mIsDebugLog, mLogTag );
		}
	}
	
	/**
	 * Always forces the check.
	 */
	static public void requestLicensing( final int store, final String key ) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				_requestLicensing(store, key, true);				
			}
		});
	}
	
	static public void requestLicensing( final int store, final String key, final boolean force ) {
		printLog( "> request licensing force:" + force );

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				_requestLicensing(store, key, force);				
			}
		});
	}	
	
	/* is allowed license. */
	static public boolean isAllowedLicense() {
		// False when the license checker was not enabled in the constructor.
		if ( mLicenseCheckHelper != null ) {
			return mLicenseCheckHelper.isAllowedLicense();
		}
		else {
			return false;
		}
	}
	
	static private void _requestLicensing( int store, String key, boolean force ) {
		if ( mUseLicenseChecker ) {
			// Only an empty key is rejected here; a null key still goes on to checkLicense.
			if ( !"".equals(key) ) {
				mLicenseCheckHelper.checkLicense( store, key, force );
			}
			else {
				LicenseCheckHelper.showErrorDialog(
					mActivity, 
					"알림", 
					"key를 가져올 수 없었습니다. 함수가 구현되어 있는지 확인하세요.", 
					true );				
			}
		} 
		else {
			// With the checker disabled, only an error dialog is shown and no check happens.
			LicenseCheckHelper.showErrorDialog(
					mActivity, 
					"알림", 
					"구매 내역 체크 기능이 ON 되어 있지 않습니다.\nHelper인자의 구매내역 기능을 true로 설정하세요.", 
					true );			
		}
	}
	
    // message box
    public void showMessageBox(String title, String sMessage) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(sMessage);
		builder.setCancelable(true);
		builder.setPositiveButton( "확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
    }

	// setter.
	public void setGLSurfaceView(GLSurfaceView glsurfaceView) {
		UtilNativeHelper.setGLSurfaceView(glsurfaceView);
		if ( mUseFacebook ) {
			FacebookNativeHelper.setGLSurfaceView(glsurfaceView);
		}
		if ( mUseGoogleGame ) {
			GoogleNativeHelper.setGLSurfaceView(glsurfaceView);
		}
		if ( mUseInAppBilling ) {
			InAppBillingNativeHelper.setGLSurfaceView(glsurfaceView);
		}
		if ( mUseAdmob ) {
			AdMobNativeHelper.setGLSurfaceView(glsurfaceView);
		}
	}
	

	// ================================================================================
	// Game Activity lifecycle.
	// ================================================================================
    public void onCreate(Bundle savedInstanceState) {
		if ( mUseFacebook ) {
			uiHelper.onCreate(savedInstanceState);
		}
		// setup is given this object as listener, so onSignInFailed and onSignInSucceeded below
		// receive its results.
		if ( mUseGoogleGame ) {
			// The helper registers itself as listener; the callbacks below hand sign-in results
			// to the game.
			mGameHelper.setup(this);
		}
		
		printLog( "> **** Obravan Manager created. ****" );
    }
    
    public void onSaveInstanceState(Bundle outState) {
		if ( mUseFacebook ) {
			uiHelper.onSaveInstanceState(outState);
		}
    }
    
	public void onStart() {
		if ( mUseGoogleGame ) {
			mGameHelper.onStart(mActivity);
		}
	}
	
	public void onStop()
	{
		if ( mUseGoogleGame ) {
			mGameHelper.onStop();
		}
	}

	public void onPause()
	{
		if ( mUseFacebook ) {
			uiHelper.onPause();
		}
		if ( mUseAdmob ) {
			AdMobNativeHelper.onPause();
		}		
	}
	
	public void onDestroy()
	{
		printLog( "> ############ ObravanHelper Destory ############## " );
		
		if ( mUseFacebook ) {
			uiHelper.onDestroy();
		}
		if ( mUseInAppBilling ) {
			// Errors from closing billing are swallowed so the remaining services are still shut
			// down.
			try {
				InAppBillingNativeHelper.closeInAppBilling();
			}
			catch(Exception e) {				
			}
		}
		if ( mUseLicenseChecker ) {
			// mLicenseCheckHelper exists whenever this flag is set, since both come from the same
			// constructor argument.
			mLicenseCheckHelper.close();
		}
		if ( mUseAdmob ) {
			AdMobNativeHelper.onDestroy();
		}
	}

	public void onResume()
	{
		if ( mUseFacebook ) {
			uiHelper.onResume();
		}
		if ( mUseAdmob ) {
			AdMobNativeHelper.onResume();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if ( mUseFacebook ) {
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
		if ( mUseGoogleGame ) {
			mGameHelper.onActivityResult(requestCode, resultCode, data);
		}
		if ( mUseInAppBilling ) {
			try {
				InAppBillingNativeHelper.onActivityResult( requestCode, resultCode, data );
			}
			catch(Exception e) {				
			}
		}
	}
	


	@Override
	public void onSignInFailed() {		
		// Failure reports code 1 with a message and empty player id and photo URL.
		GoogleNativeHelper.onGSSign(1, "로그인에 실패했습니다.", "", "");
	}

	@Override
	public void onSignInSucceeded() {		
		// Success reports code 0 with the signed-in player's id and photo URL.
		GoogleNativeHelper.onGSSign(0, "", mGameHelper.getPlayerId(), mGameHelper.getPlayerPhotoUrl());
	}

	// ================================================================================
	// Logging
	// ================================================================================	
	public static void printDebug(final String log) {
		// Debug output is written only when debug logging was enabled in the constructor, while
		// printLog always writes at info level.
		if ( mIsDebugLog ) {
			Log.d( mLogTag, log );
		}
	}
	
	public static void printLog(final String log) {
		Log.i(mLogTag, log);
	}

}
