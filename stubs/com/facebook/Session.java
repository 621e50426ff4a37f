/*
 * Stand-in for the Facebook SDK 3 Session: Facebook's sign-in service is not rebuilt here. Opening
 * for read reports OPENING, then signs in the user that FakeGraph has signed in (none:
 * CLOSED_LOGIN_FAILED) with the asked permissions and reports OPENED; a publish request adds its
 * permissions and reports OPENED_TOKEN_UPDATED; closeAndClearTokenInformation reports CLOSED.
 * Callbacks come on the main thread. The application id is the manifest meta-data
 * com.facebook.sdk.ApplicationId, else FakeGraph.DEFAULT_APP_ID.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A Session keeps its state, permissions and callback per instance, while the active session is
 * one static slot; openForRead keeps the open request's callback, and report records each posted
 * state before passing it on.
 */
public class Session {
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SessionState mState = SessionState.CREATED;
    private List<String> mPermissions = new ArrayList<String>();
    private StatusCallback mCallback;

    Session(Context context) {
        mContext = context;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    public String getApplicationId() {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(APPLICATION_ID_PROPERTY) != null) {
                return String.valueOf(info.metaData.get(APPLICATION_ID_PROPERTY));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return FakeGraph.DEFAULT_APP_ID;
    }

    public void openForRead(final OpenRequest request) {
        mCallback = request.mCallback;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                report(SessionState.OPENING, null);
                if (FakeGraph.signedInUser() == null) {
                    report(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No user signed in to Facebook"));
                } else {
                    mPermissions = new ArrayList<String>(request.mPermissions);
                    report(SessionState.OPENED, null);
                }
            }
        });
    }

    public void requestNewPublishPermissions(final NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: the session is not open");
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String permission : request.mPermissions) {
                    if (!mPermissions.contains(permission)) {
                        mPermissions.add(permission);
                    }
                }
                report(SessionState.OPENED_TOKEN_UPDATED, null);
            }
        });
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mPermissions = new ArrayList<String>();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                report(SessionState.CLOSED, null);
            }
        });
    }

    private void report(SessionState state, Exception exception) {
        mState = state;
        if (mCallback != null) {
            mCallback.call(this, state, exception);
        }
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Session build() {
            return new Session(mContext);
        }
    }

    public static class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions = new ArrayList<String>();

        /**
         * The activity is ignored in this stub, unlike the SDK, which uses it to start the login.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        /**
         * The audience is ignored in this stub, unlike the SDK, which sends it with the login.
         */
        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = new ArrayList<String>(permissions);
        }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }
    }
}
