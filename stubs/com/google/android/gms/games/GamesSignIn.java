/*
 * Stand-in for Google Play games services sign-in: a sign-in service is not rebuilt here. connect
 * answers later on the main thread: the player is signed in, unless a test has set the next
 * sign-in to fail or to be cancelled by the player.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

public class GamesSignIn {
    public static final int SIGN_IN_SUCCEEDS = 0;
    public static final int SIGN_IN_FAILS = 1;
    public static final int SIGN_IN_CANCELLED = 2;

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

    public boolean isConnected() {
        return mConnected;
    }
}
