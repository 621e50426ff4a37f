/*
 * Checks the order of native sign-in callbacks from the Google games helper: a forced failure, a
 * user-started success, then the sign-in that a stop and start of the helper repeats once the user
 * has signed in.
 */
package com.obravan.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.android.gms.games.GamesSignIn;
import com.obravan.handal.lib.MainActivity;
import com.parse.ParseResetTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = GoogleNativeHelperTest.ShadowGoogle.class)
public class GoogleNativeHelperTest extends ParseResetTest {
    @Implements(GoogleNativeHelper.class)
    public static class ShadowGoogle {
        /**
         * Each callback is stored as error, message, player id and photo URL joined by '|'.
         */
        static final List<String> calls = new ArrayList<>();
        @Implementation protected static void nativeOnGSSign(int e, String m, String id, String url) {
            calls.add(e + "|" + m + "|" + id + "|" + url);
        }
    }

    @Test
    public void beginUserInitiatedSignIn() {
        ShadowGoogle.calls.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObravanHelper helper = new ObravanHelper(activity, false, "[t]");
        helper.onCreate(null);
        helper.setGLSurfaceView(activity.getOpenGLView());

        // Only the next attempt fails, giving code 1 with an empty id and URL; the second attempt
        // succeeds with an empty message.
        GamesSignIn.setNextSignIn(GamesSignIn.SIGN_IN_FAILS);
        GoogleNativeHelper.beginUserInitiatedSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleNativeHelper.beginUserInitiatedSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        // signed in before: the activity's stop and start sign in again
        helper.onStop();
        helper.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        // Expected twice, once from the explicit sign-in and once from the restart.
        String signedIn = "0||" + GamesSignIn.PLAYER_ID + "|" + GamesSignIn.PLAYER_PHOTO_URL;
        assertEquals(List.of("1|로그인에 실패했습니다.||", signedIn, signedIn), ShadowGoogle.calls);
    }
}
