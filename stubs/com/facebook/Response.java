/*
 * Stand-in for the Facebook SDK 3 Response: Facebook's graph service is not rebuilt here; the
 * answer of the in-memory graph (FakeGraph) to a Request: a graph object or an error.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(GraphObject graphObject, FacebookRequestError error) {
        mGraphObject = graphObject;
        mError = error;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
