/*
 * Stand-in for Google Play games services sign-in: a sign-in service is not rebuilt here. connect
 * answers later on the main thread: the player is signed in, unless a test has set the next
 * sign-in to fail or to be cancelled by the player. The signed-in player is a plain one.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

public class GamesSignIn {
    public static final int SIGN_IN_SUCCEEDS = 0;
    public static final int SIGN_IN_FAILS = 1;
    public static final int SIGN_IN_CANCELLED = 2;
    public static final String PLAYER_ID = "player-1";
    public static final String PLAYER_PHOTO_URL = "content://com.google.android.gms.games/player-1.png";

    private static int sNextSignIn = SIGN_IN_SUCCEEDS;

    public interface Callbacks {
        void onConnected();

        /** cancelled: the player turned the sign-in down; otherwise it failed. */
        void onConnectionFailed(boolean cancelled);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected = false;

    /** For tests: the outcome of the next connect only; later ones succeed again. */
    public static void setNextSignIn(int outcome) {
        sNextSignIn = outcome;
    }

    public void connect(final Callbacks callbacks) {
        final int outcome = sNextSignIn;
        sNextSignIn = SIGN_IN_SUCCEEDS;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnected = outcome == SIGN_IN_SUCCEEDS;
                if (mConnected) {
                    callbacks.onConnected();
                } else {
                    callbacks.onConnectionFailed(outcome == SIGN_IN_CANCELLED);
                }
            }
        });
    }

    /** Also drops an answer still pending. */
    public void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        mConnected = false;
    }

    /** The signed-in player's id, or null when no player is signed in. */
    public String getPlayerId() {
        return mConnected ? PLAYER_ID : null;
    }

    /** The signed-in player's photo URL, or null when no player is signed in. */
    public String getPlayerPhotoUrl() {
        return mConnected ? PLAYER_PHOTO_URL : null;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
