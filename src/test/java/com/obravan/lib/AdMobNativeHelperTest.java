/*
 * Exercises the static AdMob helper calls for interstitial and bottom banners, with shadows that
 * write each native callback and each AdView pause or resume into one shared list. setUp builds
 * the main activity and binds a helper to its GL view before any static call. Steps idle the main
 * looper so the UI work the helper posts runs before the checks. Tests compare the whole list, so
 * both the order and the number of entries matter.
 */
package com.obravan.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdView;
import com.obravan.handal.lib.MainActivity;
import com.parse.ParseResetTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

@Config(shadows = {AdMobNativeHelperTest.ShadowAdMob.class, AdMobNativeHelperTest.ShadowAdView.class},
        instrumentedPackages = "com.google.android.gms.ads")
public class AdMobNativeHelperTest extends ParseResetTest {
    // Static, so setUp must clear it; callbacks are stored as error code and message joined by
    // '|', so a success with no message reads '0|'.
    static final List<String> calls = new ArrayList<>();

    @Implements(AdMobNativeHelper.class)
    public static class ShadowAdMob {
        @Implementation protected static void nativeOnReceivedFullBanner(int e, String m) { calls.add(e + "|" + m); }
        @Implementation protected static void nativeOnFullBannerClicked() { calls.add("clicked"); }
        @Implementation protected static void nativeOnFullBannerClosed() { calls.add("closed"); }
    }

    @Implements(AdView.class)
    public static class ShadowAdView extends ShadowViewGroup {
        @Implementation protected void pause() { calls.add("pause"); }
        @Implementation protected void resume() { calls.add("resume"); }
    }

    private MainActivity activity;
    private ObravanHelper helper;

    @Before
    public void setUp() {
        calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        helper = new ObravanHelper(activity, false, "[t]");
        helper.setGLSurfaceView(activity.getOpenGLView());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestFullBanner() {
        // An empty unit id still returns true but reports code 1001 through the callback; asking
        // again while a banner is loaded returns false and reports nothing.
        assertTrue(AdMobNativeHelper.requestFullBanner(""));
        idle();
        assertTrue(AdMobNativeHelper.requestFullBanner("ca-app-pub-1"));
        idle();
        assertFalse(AdMobNativeHelper.requestFullBanner("ca-app-pub-1"));
        assertEquals(List.of("1001|Invalid request", "0|"), calls);
    }

    @Test
    public void showFullBanner() {
        assertFalse(AdMobNativeHelper.showFullBanner());
        AdMobNativeHelper.requestFullBanner("ca-app-pub-1");
        idle();
        assertTrue(AdMobNativeHelper.showFullBanner());
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The click on the content's first child and this dismissal add 'clicked' and 'closed'
        // after the load's '0|'.
        ad.dismiss();
        idle();
        assertEquals(List.of("0|", "clicked", "closed"), calls);

        AdMobNativeHelper.requestFullBanner("ca-app-pub-1");
        idle();
        // Closing a loaded banner that was never shown discards it, so show has nothing to
        // display.
        AdMobNativeHelper.closeFullBanner();
        idle();
        assertFalse(AdMobNativeHelper.showFullBanner());
    }

    @Test
    public void showBanner() {
        AdMobNativeHelper.showBanner("", true);
        idle();
        // The GL view sits in a FrameLayout; index 1 holds the AdView from the empty-id call and
        // index 2 the one for the new unit id.
        FrameLayout layout = (FrameLayout) activity.getOpenGLView().getParent();
        AdView failed = (AdView) layout.getChildAt(1);
        // Clearing drops the failed banner's callbacks; the trace then reads resume on show,
        // pause, resume, then pause on hide, and the final onResume adds nothing because the
        // banner is hidden.
        calls.clear();
        AdMobNativeHelper.showBanner("ca-app-pub-2", true);
        idle();
        // Showing a banner for another unit id hides the earlier one.
        assertEquals(View.GONE, failed.getVisibility());
        AdView ad = (AdView) layout.getChildAt(2);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());

        helper.onPause();
        helper.onResume();
        AdMobNativeHelper.showBanner("ca-app-pub-2", false);
        idle();
        assertEquals(View.GONE, ad.getVisibility());
        helper.onResume();
        assertEquals(List.of("resume", "pause", "resume", "pause"), calls);

        // Destroying empties the AdView, seen as its child count falling from 1 to 0.
        AdMobNativeHelper.destroyBanner();
        idle();
        assertEquals(0, ad.getChildCount());
    }
}
