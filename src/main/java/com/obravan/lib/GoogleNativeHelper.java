/*
 * Lets native code start a user-initiated Google sign-in and receive its result. The start call is
 * posted to a Handler created in init and handed to the GameHelper, and onGSSign queues the result
 * onto the GLSurfaceView's render thread for the native callback. init must run before the start
 * call, and setGLSurfaceView before any result arrives.
 */
package com.obravan.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.obravan.lib.googleservices.ext.GameHelper;

/**
 * 구글 연동 및 이벤트 Helper
 */
public class GoogleNativeHelper {
	
	/** Activity Instance */
    private static Activity mActivity = null;
    /** GLSurfaceView Instance */
    private static GLSurfaceView mGLSurfaceView = null;
    /** Handler */
    private static Handler mHandler = null;
    /** Debug Flag */
    private static boolean mDebug = false;
    /** Debug Log Tag */
    private static String mDebugLogTag = "[EBLib]";
    
    /** 게임헬퍼 */
    private static GameHelper mGameHelper = null;
    
    /**
     * Initialize
     * @param activity
     * @param gamehelper
     * @param debug
     * @param logTag
     */
    public static void init(Activity activity, GameHelper gamehelper, boolean debug, String logTag) {
    	mDebug = debug;
    	mDebugLogTag = logTag;
    	mActivity = activity;
    	// The Handler binds to the Looper of the thread calling init; beginUserInitiatedSignIn
    	// posts to it and throws NullPointerException if called before init.
    	mHandler = new Handler();
    	    	
    	mGameHelper = gamehelper;
    }
    
    /**
     * GLSurfaceView
     * @param view
     */
    public static void setGLSurfaceView (GLSurfaceView view) {
    	mGLSurfaceView = view;
    }
    
    /**
     * beginUserInitiatedSignIn
     */
    public static void beginUserInitiatedSignIn() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_beginUserInitiatedSignIn();
			}
    	});
    }
    
    /**
     * _beginUserInitiatedSignIn
     */
    public static void _beginUserInitiatedSignIn() {
    	try {
    		// An exception from the GameHelper is caught and only a debug message is printed, so
    		// no result reaches native code for that attempt.
    		mGameHelper.beginUserInitiatedSignIn();
		} catch (Exception e) {
			ObravanHelper.printDebug("beginUserInitiatedSignIn");
		}
    }
    
    /** 로그인 결과 콜백 */
    public static void onGSSign (final int error, final String errormessage, final String playerId, final String photoUrl) {
    	try {
			// Queued on the GL render thread; if no view has been set, the exception is swallowed
			// and the result is dropped.
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnGSSign(error, errormessage, playerId, photoUrl);
				}
			});
		} catch (Exception e) {

		}
    }
    
    private native static void nativeOnGSScores(int error, String errormessage, String leaderboardId, String playerId, int rank, int score, String data);
    private native static void nativeOnGSSendScore(int error, String errormessage, String leaderboardId, int score);
    private native static void  nativeOnGSSign(int error, String errormessage, String playerId, String photoUrl);
}
