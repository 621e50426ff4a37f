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

@Config(shadows = GoogleNativeHelperTest.ShadowObravanHelper.class)
public class GoogleNativeHelperTest extends ParseResetTest {
    @Implements(ObravanHelper.class)
    public static class ShadowObravanHelper {
        static final List<String> calls = new ArrayList<>();
        @Implementation protected void onSignInSucceeded() { calls.add("ok"); }
        @Implementation protected void onSignInFailed() { calls.add("failed"); }
    }

    @Test
    public void beginUserInitiatedSignIn() {
        ShadowObravanHelper.calls.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObravanHelper helper = new ObravanHelper(activity, false, "[t]");
        helper.onCreate(null);
        helper.setGLSurfaceView(activity.getOpenGLView());

        GamesSignIn.setNextSignIn(GamesSignIn.SIGN_IN_FAILS);
        GoogleNativeHelper.beginUserInitiatedSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleNativeHelper.beginUserInitiatedSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        // signed in before: the activity's stop and start sign in again
        helper.onStop();
        helper.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed", "ok", "ok"), ShadowObravanHelper.calls);
    }
}
