/*
 * Hosts the game's Cocos2d-x view and exposes static entry points for sound playback, daily alarms
 * and a launched-from-notification flag. onCreate stores the activity in a static field, reads the
 * FROM extra and hands lifecycle events to ObravanHelper. Each override forwards to the helper
 * after calling super. onNewIntent refreshes the notification flag when the running activity is
 * brought forward again. The static sound and alarm methods pass mActivity on, so they depend on
 * onCreate having run.
 */
package com.obravan.handal.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.obravan.lib.ObravanHelper;
import com.obravan.lib.ParseComHelper;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity{
	private final static boolean mDebugLog = false;
	private final static String mDebugLogTag = "[ObravanEducation]";
	
	private ObravanHelper mObraVanHelper = null;
	private Cocos2dxGLSurfaceView mOpenGLView = null;
	
	/**
	 * Static so the static methods can reach a Context without an instance; it holds the most
	 * recently created activity.
	 */
	private static Activity mActivity = null;
	
	/**
	 * True only when the launching or latest intent carried FROM=NOTIFICATION, the extra that
	 * ObravanAlarmManager.sendNotification puts on its intent.
	 */
	private static boolean isRunnedbyNotification = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset first so a normal launch after a notification launch reads false.
		isRunnedbyNotification = false;
		Intent intent = getIntent();
		
		String fromvalue = intent.getStringExtra("FROM");
		if(fromvalue != null && fromvalue.equals("NOTIFICATION"))
			isRunnedbyNotification = true;
		
		mActivity = this;
		
		if(isRunnedbyNotification){
			Log.i(mDebugLogTag, "> ***** [ObravanEducation] Activity Start from Notification ****");
		}else{
			Log.i(mDebugLogTag, "> ***** [ObravanEducation] Activity Start ****");
		}
	
		// Keeps the display on while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mObraVanHelper = new ObravanHelper(this, mDebugLog, false, false, false, true, false, mDebugLogTag);
		mObraVanHelper.onCreate(savedInstanceState);
		
		// mOpenGLView holds whatever onCreateView has stored by this point and is null if it has
		// not run yet.
		mObraVanHelper.setGLSurfaceView(mOpenGLView);

		Log.i(mDebugLogTag, "> ***** [ObravanEducation] Activity is created. ****");
    }
    
    

    @Override
    public void onNewIntent(Intent intent){
	    super.onNewIntent(intent);
	    
		// Same check as in onCreate, here for an intent delivered to the running activity, such as
		// the notification's reorder-to-front intent.
		isRunnedbyNotification = false;
		
		String fromvalue = intent.getStringExtra("FROM");
		if(fromvalue != null && fromvalue.equals("NOTIFICATION"))
			isRunnedbyNotification = true;
		
	    Log.i(mDebugLogTag, "> ***** onNewIntent: notification " + isRunnedbyNotification + " ****");
    }
    
    
    /**
     * Channels are chosen by package name. A package outside both groups gets no channels put, but
     * the installation is still saved and ParseComHelper is still initialized.
     */
    public void initParseComHelper(){
    	// Subscribe this installation to the push channels of the app
        ParseInstallation install = ParseInstallation.getCurrentInstallation();
        List<String> channels = new ArrayList<String>();
        
        if(getApplicationContext().getPackageName().equals("com.obravan.koreanhistory") || 
        		getApplicationContext().getPackageName().equals("com.obravan.koreanhistory.naver") || 
        		getApplicationContext().getPackageName().equals("com.obravan.koreanhistory.tstore")){
	        channels.add("koreanhistory");
	    	channels.add("push");
			channels.add("global");
	        install.put("channels", channels);
		}else if(getApplicationContext().getPackageName().equals("com.obravan.handal") || 
				getApplicationContext().getPackageName().equals("com.obravan.handal.naver") ||
				getApplicationContext().getPackageName().equals("com.obravan.handal.tstore")){
	        channels.add("dalin");
	        channels.add("push");
	        channels.add("global");
	        install.put("channels", channels);
		}
        
		install.saveInBackground();
    	
		ParseComHelper.init(this, mDebugLog, mDebugLogTag);		
    }
    
    
    /**
     * The subscription runs in the background and its callback only logs, so callers learn nothing
     * of a failure.
     */
    public void initPushNotification(){
    	ParsePush.subscribeInBackground("ppns", new SaveCallback() {
		  @Override
		  public void done(ParseException e) {
		    if (e == null) {
		      Log.d(mDebugLogTag, "> ***** successfully subscribed to the broadcast channel.");
		    } else {
		      Log.e(mDebugLogTag, "> ***** failed to subscribe for push", e);
		    }
		  }
		});
    }
    

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mObraVanHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		mObraVanHelper.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mObraVanHelper.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mObraVanHelper.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mObraVanHelper.onDestroy();
		mObraVanHelper = null;
		// Terminate the whole process once the activity is gone
		System.exit(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mObraVanHelper.onResume();
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mObraVanHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The view is kept so onCreate can pass it to the helper and getOpenGLView can return it.
		mOpenGLView = super.onCreateView();
		
		return mOpenGLView;
	}

	
	/**
	 * Each call makes a new player with no completion listener, so overlapping calls play at once
	 * on separate AudioTracks. The whole array is played from offset 0, whatever size says.
	 */
	public static void playBaleumSound(byte[] data, int size, int samples) {
		BaleumSoundPlayer player = new BaleumSoundPlayer(mActivity);
		player.setDataSource(data, 0, samples);
		player.play();
	}
	
	public static void cancelAllAlarms() {
		ObravanAlarmManager.cancelAllAlarms(mActivity);
	}
	
	/**
	 * hourlist is a comma-separated string of hours of the day, parsed by
	 * ObravanAlarmManager.getAlarmHourList. Returns false if storing or scheduling threw.
	 */
	public static boolean setAlarmValue(String hourlist, String title, String message) {
		return ObravanAlarmManager.setAlarmHourList(mActivity, hourlist, title, message);
	}
	
	public static String getAlarmList() {
		String result = "";
		
		// Example: stored "9, 21" yields [9, 21] and the result "9,21". No stored hours or an
		// unparsable entry gives null and so an empty string.
		int[] hourlist = ObravanAlarmManager.getAlarmHourList(mActivity);
		
		if(hourlist != null) {
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<hourlist.length; i++){
				if(i > 0)
					sb.append(",");
				sb.append(hourlist[i]);
			}
			result = sb.toString();
		}

		return result;
	}
	
	public static boolean isRunnedByNotification() {
		return isRunnedbyNotification;
	}
	
	/**
	 * Overwrites the flag; onCreate and onNewIntent set it again on the next launch or intent.
	 */
	public static void setRunnedByNotification(boolean value) {
		isRunnedbyNotification = value;
	}
	
	public Cocos2dxGLSurfaceView getOpenGLView() {
		return mOpenGLView;
	}
}
