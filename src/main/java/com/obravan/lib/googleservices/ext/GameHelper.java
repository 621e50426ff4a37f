package com.obravan.lib.googleservices.ext;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.games.GamesSignIn;

/**
 * Signs the player in to Google Play games services and tells the one listener given to setup how
 * each sign-in ended. A player who has signed in is signed in again on every onStart, until a
 * sign-in is cancelled; onStop disconnects.
 */
public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private static final String TAG = "GameHelper";
	private static final String PREFS_NAME = "GameHelper";
	private static final String KEY_SIGNED_IN = "signedIn";

	private Activity mActivity = null;
	private GameHelperListener mListener = null;
	private boolean mDebugLog = false;
	private boolean mConnecting = false;
	private final GamesSignIn mSignIn = new GamesSignIn();

	/**
	 * clientsToUse picks the games APIs to sign in to; the sign-in covers them all at once, so it
	 * is not kept.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public void onStart(Activity activity) {
		// Kept so preferences are read through the activity that is running now.
		mActivity = activity;
		// A successful sign-in sets this flag, and only a cancelled one clears it.
		if ( getPrefs().getBoolean(KEY_SIGNED_IN, false) ) {
			debugLog("signing in again on start");
			connect();
		}
	}

	public void onStop() {
		// Cleared so a later connect isn't blocked if this sign-in never answered.
		mConnecting = false;
		mSignIn.disconnect();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The sign-in starts no screen of its own, so no result belongs to this helper.
	}

	/** The signed-in player's id, or null when no player is signed in. */
	public String getPlayerId() {
		return mSignIn.getPlayerId();
	}

	/** The signed-in player's photo URL, or null when no player is signed in. */
	public String getPlayerPhotoUrl() {
		return mSignIn.getPlayerPhotoUrl();
	}

	public void beginUserInitiatedSignIn() {
		// An existing connection is reported as success straight away instead of signing in again.
		if ( mSignIn.isConnected() ) {
			debugLog("already signed in");
			if ( mListener != null ) {
				mListener.onSignInSucceeded();
			}
			return;
		}
		connect();
	}

	private void connect() {
		// One sign-in at a time; its answer goes to the listener once.
		if ( mConnecting ) {
			return;
		}
		mConnecting = true;
		mSignIn.connect(new GamesSignIn.Callbacks() {
			@Override
			public void onConnected() {
				mConnecting = false;
				debugLog("signed in");
				// Remembered so later onStart calls sign in without the player asking.
				getPrefs().edit().putBoolean(KEY_SIGNED_IN, true).apply();
				if ( mListener != null ) {
					mListener.onSignInSucceeded();
				}
			}

			@Override
			public void onConnectionFailed(boolean cancelled) {
				mConnecting = false;
				debugLog(cancelled ? "sign-in cancelled" : "sign-in failed");
				// A player who turned the sign-in down is not signed in again on start; a failed
				// sign-in is tried again then.
				if ( cancelled ) {
					getPrefs().edit().putBoolean(KEY_SIGNED_IN, false).apply();
				}
				if ( mListener != null ) {
					mListener.onSignInFailed();
				}
			}
		});
	}

	private SharedPreferences getPrefs() {
		// Needs the activity from the constructor or onStart; MODE_PRIVATE keeps the file to this
		// app.
		return mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	private void debugLog(String message) {
		if ( mDebugLog ) {
			Log.d(TAG, message);
		}
	}
}
