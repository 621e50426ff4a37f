/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper: Facebook's sign-in service is not rebuilt
 * here. onCreate makes a session active if none is; the stand-in Session signs in without a login
 * activity, so the other lifecycle calls have nothing to hand on.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity mActivity;

    /**
     * The callback is ignored here; the SDK passes it the active session's state changes.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session.Builder(mActivity).build());
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
