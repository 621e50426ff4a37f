/*
 * Stand-in for the Facebook SDK 3 WebDialog: Facebook's web dialogs are not rebuilt here. The
 * requests dialog sends, on the main thread, an app request from the signed-in user to the ids in
 * "to" through the in-memory graph (FakeGraph) and completes with its id ("request"), or with a
 * FacebookException when it cannot.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FakeGraph;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Runnable mAction;

    private WebDialog(Runnable action) {
        mAction = action;
    }

    public void show() {
        // Shows no dialog, unlike the SDK, which opens a web view where the user picks and
        // confirms.
        new Handler(Looper.getMainLooper()).post(mAction);
    }

    public static class RequestsDialogBuilder {
        private final Session mSession;
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            mSession = session;
            mParameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(new Runnable() {
                @Override
                public void run() {
                    Bundle values = new Bundle();
                    try {
                        values.putString("request", FakeGraph.sendRequest(mSession, mParameters));
                    } catch (FacebookException e) {
                        if (mListener != null) {
                            mListener.onComplete(null, e);
                        }
                        return;
                    }
                    if (mListener != null) {
                        mListener.onComplete(values, null);
                    }
                }
            });
        }
    }
}
