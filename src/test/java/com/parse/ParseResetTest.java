package com.parse;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of every test: Robolectric makes ObravanApplication anew for each test, which initializes
 * Parse, while Parse's state outlives the test; so it is reset after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ParseResetTest {
    /**
     * Runs after a failing test too, so no Parse state reaches the next one.
     */
    @After
    public void resetParse() {
        // Robolectric grants no ACCESS_NETWORK_STATE, so the queue holds no listener to remove.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
