/*
 * Stand-in for the Facebook SDK 3 FacebookRequestError: Facebook's graph service is not rebuilt
 * here; the error the in-memory graph (FakeGraph) gives a request it cannot serve.
 */
package com.facebook;

/**
 * Only a code and a message; the SDK's error carries more.
 */
public class FacebookRequestError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
