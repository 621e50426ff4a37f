/*
 * Stand-in for the Facebook SDK 3 SessionLoginBehavior: Facebook's sign-in service is not rebuilt
 * here; the stand-in Session signs in the same way whatever the behaviour.
 */
package com.facebook;

public enum SessionLoginBehavior {
    /**
     * Only SSO_WITH_FALLBACK here; the SDK also has SSO_ONLY and SUPPRESS_SSO.
     */
    SSO_WITH_FALLBACK
}
