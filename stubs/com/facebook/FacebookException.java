/*
 * Stand-in for the Facebook SDK 3 FacebookException: Facebook's sign-in and graph service is not
 * rebuilt here; an error reported by the stand-in's dialogs.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    /**
     * Only this constructor; the SDK's class also takes a cause.
     */
    public FacebookException(String message) {
        super(message);
    }
}
