/*
 * Tests UtilNativeHelper under Robolectric with two shadows in place. ShadowNative records the
 * helper's load callbacks as strings in a static list. ShadowFramedWebView makes WebView keep the
 * frame it is laid out to. setUp clears the static fields the helper fills, then builds a fresh
 * MainActivity, because statics outlive each test. The tests read the helper's results as started
 * intents, shown dialogs and WebView shadow state, always after idling the main looper so that
 * posted work has run.
 */
package com.obravan.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obravan.handal.lib.MainActivity;
import com.parse.ParseResetTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;

/**
 * These shadows apply to every test in the class; ShadowFramedWebView takes the place of
 * Robolectric's default WebView shadow.
 */
@Config(shadows = {UtilNativeHelperTest.ShadowNative.class, UtilNativeHelperTest.ShadowFramedWebView.class})
public class UtilNativeHelperTest extends ParseResetTest {
    // Each @Implementation replaces the helper method of the same static signature, so a callback
    // becomes an entry such as "start77" or "fail77|-2|no host" instead of running the real
    // method.
    @Implements(UtilNativeHelper.class)
    public static class ShadowNative {
        /**
         * Static and shared by all tests, which is why setUp clears it first.
         */
        static List<String> calls = new ArrayList<>();
        @Implementation protected static void nativeWebViewDidStartLoad(long p) { calls.add("start" + p); }
        @Implementation protected static void nativeWebViewDidFinishLoad(long p) { calls.add("finish" + p); }
        @Implementation protected static void nativeWebViewDidFailLoadWithError(long p, int e, String m) { calls.add("fail" + p + "|" + e + "|" + m); }
    }

    // A real WebView's provider sets its frame through View.setFrame; Robolectric's provider doesn't.
    @Implements(WebView.class)
    public static class ShadowFramedWebView extends ShadowWebView {
        @RealObject WebView real;
        @Implementation protected boolean setFrame(int l, int t, int r, int b) { return reflector(Frame.class, real).setFrame(l, t, r, b); }
    }
    @ForType(View.class) interface Frame { @Direct boolean setFrame(int l, int t, int r, int b); }

    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowNative.calls.clear();
        // The helper's static list still holds views from earlier tests until it is cleared here.
        UtilNativeHelper.mSystemWebViewList.clear();
        // Nulling these fields makes the helper work each value out again from the new activity,
        // instead of returning what an earlier test stored.
        for (String f : new String[] {"mDeviceID", "mCountryCode", "mDatabasePath"})
            ReflectionHelpers.setStaticField(UtilNativeHelper.class, f, null);
        // Reset so that exitApp can show its confirmation again in this test.
        ReflectionHelpers.setStaticField(UtilNativeHelper.class, "mExitConfirmDialogShowed", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // With Robolectric's paused looper, posted tasks run only when the looper is idled; idle()
        // runs every task that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Idling first lets any startActivity call posted to the main thread happen before the
        // next started intent is taken.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deviceAndAppInfo() {
        // ANDROID_ID is set before getDeviceID is first called; setUp cleared the helper's stored
        // value, so the id is read afresh.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Locale saved = Locale.getDefault();
        // The default locale is restored in finally, so later tests see the usual default even if
        // the assertion fails.
        Locale.setDefault(Locale.KOREA);
        try {
            assertEquals("KR", UtilNativeHelper.getCountryCode());
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("com.obravan.handal.spacing.lite", UtilNativeHelper.getApplicationID());
        assertEquals("1.0", UtilNativeHelper.getAppVersion());
        assertEquals("a1b2c3", UtilNativeHelper.getDeviceID());
        String db = UtilNativeHelper.getDatabasePath("game.db");
        assertEquals(activity.getDatabasePath("game.db").getAbsolutePath(), db);
        // The path from the first call is kept: asking for "other.db" afterwards still gives the
        // path built for "game.db".
        assertEquals(db, UtilNativeHelper.getDatabasePath("other.db"));
        assertEquals("Android 15", UtilNativeHelper.getOSName());
        assertEquals(Build.MODEL, UtilNativeHelper.getDeviceName());
    }

    @Test
    public void outsideLinks() {
        UtilNativeHelper.openURL("http://obravan.com/a");
        assertEquals(Uri.parse("http://obravan.com/a"), started().getData());
        for (int store = 0; store <= 3; store++) {
            UtilNativeHelper.openStore("com.x", store);
            // started() consumes one intent per call, so open and review come in the same order as
            // the two helper calls.
            Intent open = started();
            UtilNativeHelper.gotoReview("com.x", store);
            Intent review = started();
            if (store == UtilNativeHelper.kAndroidTargetStoreNone) {
                assertNull(open);
            } else if (store == UtilNativeHelper.kAndroidTargetStoreTStore) {
                assertEquals("com.skt.skaf.A000Z00040.A000Z00040", open.getComponent().getClassName());
                assertEquals("PRODUCT_VIEW/com.x/0", new String(open.getByteArrayExtra("com.skt.skaf.COL.URI")));
                assertEquals("PRODUCT_VIEW/com.x/0/REVIEW", new String(review.getByteArrayExtra("com.skt.skaf.COL.URI")));
            } else {
                String uri = store == 1 ? "market://details?id=com.x" : "appstore://store?packageName=com.x";
                assertEquals(uri, open.getDataString());
                assertEquals(uri, review.getDataString());
            }
        }

        // With checkActivities(true), startActivity throws when no activity resolves the intent.
        // Since only the https page is registered for a browser, the intent that does start
        // carries that page's URI. Checking is switched off again afterwards.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/obravan"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        UtilNativeHelper.gotoFacebookPage("123", "obravan");
        Intent fb = started();
        assertEquals(web.getData(), fb.getData());
        shadowOf(activity.getApplication()).checkActivities(false);

        UtilNativeHelper.openMail("a@x.com,b@x.com", "", "Hi", "Body");
        // The started intent carries the mail intent under EXTRA_INTENT.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"a@x.com", "b@x.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Comma-separated addresses are split into an array, while an empty cc string leaves
        // EXTRA_CC out altogether.
        assertFalse(mail.hasExtra(Intent.EXTRA_CC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        UtilNativeHelper.openMail("a@x.com", "c@x.com,d@x.com", "Hi", "Body");
        mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"c@x.com", "d@x.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    }

    @Test
    public void exitConfirmationOnceAndMessageBox() {
        UtilNativeHelper.exitApp();
        UtilNativeHelper.exitApp();
        idle();
        // Only one dialog shows for the two exitApp calls, because of the confirmation flag that
        // setUp reset.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // The helper lives in a private field of the activity, so it is read by reflection.
        ObravanHelper helper = ReflectionHelpers.getField(activity, "mObraVanHelper");
        helper.showMessageBox("Title", "Message");
        ShadowAlertDialog box = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Title", box.getTitle());
        assertEquals("Message", box.getMessage());
    }

    private static int createOnGameThread() throws Exception {
        // The call runs on its own thread, as a game thread would. The loop below idles the main
        // looper while the task is pending, so work the call posts to the main thread can run
        // before it returns.
        FutureTask<Integer> task = new FutureTask<>(() -> UtilNativeHelper.createSystemWebView(77L));
        new Thread(task).start();
        // The loop allows up to 500 rounds of 10 ms. The final idle runs anything posted as the
        // task finished, and get's 5 s timeout fails the test instead of hanging.
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void systemWebViewLifecycle() throws Exception {
        int id = createOnGameThread();
        WebView view = UtilNativeHelper.mSystemWebViewList.get(id);
        // The web view is added to the same parent as the GL view.
        assertSame(activity.getOpenGLView().getParent(), view.getParent());
        assertEquals(0xffffffff, shadowOf(view).getBackgroundColor());

        UtilNativeHelper.setSystemWebViewLoadUrl(id, "http://obravan.com/");
        idle();
        assertEquals("http://obravan.com/", shadowOf(view).getLastLoadedUrl());
        UtilNativeHelper.setSystemWebViewJavaScript(id, "javascript:go()");
        UtilNativeHelper.setSystemWebViewLoadHTMLString(id, "<p>hi</p>", "http://base/");
        // Worked numbers: size 300.9 by 200 at position 50.7, 10 gives the frame 50, 10, 350, 210.
        // The floats are cut down to 300 and 50, so right is 50 + 300 and bottom is 10 + 200.
        UtilNativeHelper.setSystemWebViewSize(id, 300.9f, 200f);
        UtilNativeHelper.setSystemWebViewPosition(id, 50.7f, 10f);
        UtilNativeHelper.setSystemWebViewBackgroundColor(id, 0xff00ff00);
        idle();
        assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());
        assertEquals("<p>hi</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals("http://base/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(Arrays.asList(50, 10, 350, 210), Arrays.asList(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
        assertEquals(0xff00ff00, shadowOf(view).getBackgroundColor());
        UtilNativeHelper.setSystemWebViewVisible(id, false);
        idle();
        assertEquals(View.GONE, view.getVisibility());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client's callbacks are called directly; each reaches the shadowed helper method
        // tagged with the 77 passed at creation.
        client.onPageStarted(view, "u", null);
        client.onPageFinished(view, "u");
        client.onReceivedError(view, -2, "no host", "u");
        idle();
        assertEquals(Arrays.asList("start77", "finish77", "fail77|-2|no host"), ShadowNative.calls);

        UtilNativeHelper.removeSystemWebView(id);
        idle();
        assertNull(view.getParent());
        // After removal, the next view created receives the same id again.
        assertEquals(id, createOnGameThread());
        // The removed view's client no longer reports anything, so the call count stays at 3.
        client.onPageFinished(view, "u");
        idle();
        assertEquals(3, ShadowNative.calls.size());

        ReflectionHelpers.setStaticField(UtilNativeHelper.class, "mGLSurfaceView", null);
        // With the GL surface view field cleared, creating a web view gives -1.
        assertEquals(-1, createOnGameThread());
    }
}
