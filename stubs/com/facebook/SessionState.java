/*
 * Stand-in for the Facebook SDK 3 SessionState: Facebook's sign-in service is not rebuilt here;
 * the states the stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
    /**
     * No CREATED_TOKEN_LOADED here, unlike the SDK, as no token is cached.
     */
    CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
