/*
 * Stand-in for the Facebook SDK 3 RequestAsyncTask: Facebook's graph service is not rebuilt here;
 * execute() hands the requests to the in-memory graph (FakeGraph) later on the main thread, so a
 * request stays in flight until the main looper runs.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
    private final RequestBatch mBatch;

    public RequestAsyncTask(Request... requests) {
        this(new RequestBatch(requests));
    }

    RequestAsyncTask(RequestBatch batch) {
        mBatch = batch;
    }

    public RequestAsyncTask execute() {
        // Runs on the main looper, not an AsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mBatch.complete();
            }
        });
        return this;
    }
}
