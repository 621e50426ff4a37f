/*
 * Stand-in for the Facebook SDK 3 SessionDefaultAudience: Facebook's sign-in service is not
 * rebuilt here; the audience the app asks for.
 */
package com.facebook;

public enum SessionDefaultAudience {
    /**
     * Only FRIENDS here; the SDK also has NONE, ONLY_ME and EVERYONE.
     */
    FRIENDS
}
