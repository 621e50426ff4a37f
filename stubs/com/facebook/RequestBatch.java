/*
 * Stand-in for the Facebook SDK 3 RequestBatch: Facebook's graph service is not rebuilt here; the
 * requests are served in order by the in-memory graph (FakeGraph), then the batch callbacks run,
 * all on the main thread.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestBatch {
    public interface Callback {
        void onBatchCompleted(RequestBatch batch);
    }

    private final List<Request> mRequests = new ArrayList<Request>();
    private final List<Callback> mCallbacks = new ArrayList<Callback>();

    public RequestBatch(Request... requests) {
        mRequests.addAll(Arrays.asList(requests));
    }

    public boolean add(Request request) {
        return mRequests.add(request);
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public RequestAsyncTask executeAsync() {
        return new RequestAsyncTask(this).execute();
    }

    void complete() {
        for (Request request : mRequests) {
            request.complete();
        }
        for (Callback callback : mCallbacks) {
            callback.onBatchCompleted(this);
        }
    }
}
