/*
 * Stand-in for the Facebook SDK 3 FacebookOperationCanceledException: Facebook's sign-in and graph
 * service is not rebuilt here; the error of a dialog the user closed.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
