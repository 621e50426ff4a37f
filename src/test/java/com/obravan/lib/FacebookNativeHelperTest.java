/*
 * Runs the Facebook helper's static calls against the FakeGraph backend and records each native
 * callback as a string in ShadowFB.calls. setUp resets the backend and the active session, signs
 * in u0 with friend u1, and binds a helper to a new activity's GL view. login() opens a session
 * and clears the callbacks that opening produced. Tests queue several requests, idle the main
 * looper once and compare the whole trace, so both order and dropped duplicates count.
 */
package com.obravan.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.FakeGraph;
import com.facebook.Session;
import com.obravan.handal.lib.MainActivity;
import com.parse.ParseResetTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(shadows = FacebookNativeHelperTest.ShadowFB.class)
public class FacebookNativeHelperTest extends ParseResetTest {
    @Implements(FacebookNativeHelper.class)
    public static class ShadowFB {
        /**
         * Static and shared across tests, hence the clear in setUp; arguments are joined with no
         * separator, so 'state 10' is state 1, error 0 and an empty message.
         */
        static List<String> calls = new ArrayList<>();
        @Implementation protected static void nativeOnFBState(int s, int e, String m) { calls.add("state " + s + e + m); }
        @Implementation protected static void nativeOnFBUserInfo(int e, String m, String id, String n) { calls.add("info " + e + m + id + n); }
        @Implementation protected static void nativeOnFBFriendList(int e, String m, String d) { calls.add("friends " + e + m + d); }
        @Implementation protected static void nativeOnFBFriendScore(int e, String m, String d) { calls.add("scores " + e + m + d); }
        @Implementation protected static void nativeOnFBSendScore(int e, String m, int s) { calls.add("score " + e + m + s); }
        @Implementation protected static void nativeOnFBNewsFeed(int e, String m) { calls.add("feed " + e + m); }
        @Implementation protected static void nativeOnFBSendRequest(int e, String m, String id) { calls.add("send " + e + m + id); }
        @Implementation protected static void nativeOnFBUserRequests(int e, String m, String d) { calls.add("requests " + e + m + d); }
        @Implementation protected static void nativeOnFBRequestDeleted(int e, String m, String ids) { calls.add("deleted " + e + m + ids); }
    }

    /**
     * Field order matters because the tests compare whole JSON strings.
     */
    private static final String KIM = "{\"id\":\"u0\",\"name\":\"Kim\"}", LEE = "{\"id\":\"u1\",\"name\":\"Lee\"}";

    @Before
    public void setUp() {
        ShadowFB.calls.clear();
        FakeGraph.reset();
        // Clearing the active session keeps a login from an earlier test from carrying over.
        Session.setActiveSession(null);
        FakeGraph.signIn("u0", "Kim");
        FakeGraph.addFriend("u1", "Lee");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new ObravanHelper(activity, false, "[t]").setGLSurfaceView(activity.getOpenGLView());
        // Runs whatever the helper posted while being built before the test begins.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void login() {
        FacebookNativeHelper.openFacebookSession();
        idle();
        ShadowFB.calls.clear();
    }

    @Test
    public void loginWithPublishPermissionThenLogout() {
        assertFalse(FacebookNativeHelper.isLoggedIn());
        // Before login neither call produces a callback: the trace holds only the two states from
        // opening the session.
        FacebookNativeHelper.requestUserInfo();
        FacebookNativeHelper.logoutFacebook();
        FacebookNativeHelper.openFacebookSession();
        idle();
        assertEquals(Arrays.asList("state 10", "state 20"), ShadowFB.calls);
        assertTrue(FacebookNativeHelper.isLoggedIn());
        FacebookNativeHelper.logoutFacebook();
        idle();
        // Logout appends a third state entry after the two from opening.
        assertEquals("state 30", ShadowFB.calls.get(2));
        assertFalse(FacebookNativeHelper.isLoggedIn());
    }

    // Each kind asked twice at once: the second of a guarded kind is dropped.
    @Test
    public void userFriendsScoresAndFeed() {
        login();
        FakeGraph.setScore("u1", 50);
        FacebookNativeHelper.requestUserInfo();
        for (int i = 0; i < 2; i++) {
            FacebookNativeHelper.requestFriendList();
            FacebookNativeHelper.requestFriendScores();
            FacebookNativeHelper.sendUserScore("u0", 120);
        }
        FacebookNativeHelper.publishFeed("http://l", "http://p", "n", "c", "d", "hello");
        idle();
        // Asked again after idling, the scores include the 120 sent for u0, listed before Lee's
        // 50.
        FacebookNativeHelper.requestFriendScores();
        idle();
        String lee50 = "{\"score\":50,\"user\":" + LEE + "}";
        assertEquals(Arrays.asList("info 0u0Kim", "friends 0{\"data\":[" + LEE + "]}",
                "scores 0{\"data\":[" + lee50 + "]}", "score 0120", "feed 0",
                "scores 0{\"data\":[{\"score\":120,\"user\":" + KIM + "}," + lee50 + "]}"), ShadowFB.calls);
        assertEquals("hello", FakeGraph.getFeed().get(0).optString("message"));
    }

    @Test
    public void sendListAndDeleteAppRequests() throws Exception {
        login();
        FakeGraph.addFriend("u2", "Park");
        FakeGraph.addRequest("r1", "u1", "gift");
        // The comma-separated ids become the JSON 'to' array of the stored request, and the
        // callback carries the new request id after 'send 0'.
        FacebookNativeHelper.sendUserRequest("u1,u2", "hi", "life");
        for (int i = 0; i < 2; i++) {
            FacebookNativeHelper.requestUserRequests();
            FacebookNativeHelper.deleteUserRequests("r1,unknown");
        }
        idle();
        // substring(6) drops the six characters of 'send 0', leaving the request id.
        String sent = ShadowFB.calls.get(0);
        assertTrue(sent.startsWith("send 0"));
        assertEquals("[\"u1\",\"u2\"]", FakeGraph.getRequest(sent.substring(6)).getJSONArray("to").toString());
        // Only three entries, the send, one listing and one deletion, so the loop's second listing
        // and second deletion were dropped.
        assertEquals(3, ShadowFB.calls.size());
        // created_time is matched as any run of digits because its value is not fixed by the test.
        assertTrue(ShadowFB.calls.get(1).matches("requests 0\\{\"data\":\\[\\{\"sender_uid\":\"u1\",\"request_id\":\"r1\",\"data\":\"gift\",\"created_time\":\\d+}]}"));
        assertEquals("deleted 1r1", ShadowFB.calls.get(2));
        // r1 is gone from the backend even though the list also named an id it did not hold.
        assertNull(FakeGraph.getRequest("r1"));
    }
}
