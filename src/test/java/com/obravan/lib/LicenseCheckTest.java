/*
 * Covers the licence checks that ObravanHelper.requestLicensing runs for store types 1 and 2, the
 * dialog each outcome shows, and the cache kept in the EBLCPref preferences as LC and LCC. Checks
 * finish after the call returns, so request() clears the dialog record, starts a check and waits
 * for an alert. Tests then press the alert's button and check where that leads. Results are read
 * through isAllowedLicense and the activity's finishing state.
 */
package com.obravan.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.nhn.android.appstore.DrmAgentService;
import com.nhn.android.lclient.LicClient;
import com.obravan.handal.lib.MainActivity;
import com.parse.ParseResetTest;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LicenseCheckTest extends ParseResetTest {
    /**
     * cacheAndGraceRules stores its first 20 characters as LC, and a key sharing those 20
     * characters is answered from the cache.
     */
    private static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8-test-key";
    private static final String DRM_ACTION = "com.nhn.android.appstore.drmagent.service";

    private MainActivity activity;
    private Application app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep followed by an idle, about five seconds; the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog request(int store, String key, boolean force) throws InterruptedException {
        // Reset first so a dialog from an earlier request isn't taken for this one's.
        ShadowDialog.reset();
        ObravanHelper.requestLicensing(store, key, force);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void googleCheckIsRefusedAndFinishes() throws Exception {
        ObravanHelper.requestLicensing(1, KEY);
        shadowOf(Looper.getMainLooper()).idle();
        // The first shown dialog is the checking dialog; the result comes later as a separate
        // alert with the licensing_dontallow text.
        assertEquals("구매 내역 인증", shadowOf(ShadowDialog.getShownDialogs().get(0)).getTitle());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("구매 내역 확인", shadowOf(d).getTitle());
        assertEquals(activity.getString(R.string.licensing_dontallow), message(d));
        assertFalse(ObravanHelper.isAllowedLicense());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the refusal finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void naverCheckFetchesLibraryAndIsRefused() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.nhn.android.appstore", DrmAgentService.class.getName()),
                new DrmAgentService());
        AlertDialog d = request(2, "NAVER-APP-CODE", true);
        // The Naver check leaves a non-empty libarmik3.so in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "libarmik3.so").length() > 0);
        assertEquals("네이버 라이센스 체크에 실패했습니다.:"
                + LicClient.getResultMessage(activity, DrmAgentService.REFUSED), message(d));
        // After the answer the store connection is released: none is still bound and one is
        // unbound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(ObravanHelper.isAllowedLicense());
    }

    @Test
    public void naverNeedsLoginOrStore() throws Exception {
        // The store answers that no one is logged in.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.nhn.android.appstore", DrmAgentService.class.getName()),
                new DrmAgentService() {
                    @Override
                    public String checkLicense(String request) {
                        // This store result code switches the dialog to the login case, whose
                        // button starts an activity in the store's package.
                        return "15901";
                    }
                });
        AlertDialog d = request(2, "NAVER-APP-CODE", true);
        assertTrue(message(d).contains("로그인"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.nhn.android.appstore", login.getPackage());

        // The store is not installed.
        shadowOf(app).declareActionUnbindable(DRM_ACTION);
        // With the bind action unbindable the store counts as missing; the dialog's button opens
        // an ACTION_VIEW intent and another alert follows.
        d = request(2, "NAVER-APP-CODE", true);
        assertEquals("앱 실행을 위해서는 네이버 앱스토어설치가 필요합니다.", message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("설치 후"));
        assertFalse(ObravanHelper.isAllowedLicense());
    }

    @Test
    public void badRequestsShowTheirDialogs() throws Exception {
        // An empty key, an unknown type 3 and a check switched off each get their own alert, and
        // the licence is not allowed.
        assertTrue(message(request(1, "", true)).startsWith("key를 가져올 수 없었습니다."));
        assertEquals("라이센스 TYPE이 지정되지 않았습니다.", message(request(3, KEY, true)));
        // A helper built with all its boolean options false makes the next type 1 request report
        // the check as off.
        new ObravanHelper(activity, false, false, false, false, false, false, "[test]");
        assertTrue(message(request(1, KEY, true)).startsWith("구매 내역 체크 기능이 ON 되어 있지 않습니다."));
        assertFalse(ObravanHelper.isAllowedLicense());
    }

    @Test
    public void cacheAndGraceRules() throws Exception {
        // As a successful check leaves the preferences
        app.getSharedPreferences("EBLCPref", 0).edit()
                .putString("LC", KEY.substring(0, 20)).putInt("LCC", 10).commit();
        // Same first 20 characters as the stored LC, with a different ending.
        String sameStart = KEY.substring(0, 20) + "-other-end";
        // Each cached answer shows no dialog and lowers LCC by one, from 10 down to 1 over nine
        // requests.
        for (int count = 9; count > 0; count--) {
            ObravanHelper.requestLicensing(1, sameStart, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(count, app.getSharedPreferences("EBLCPref", 0).getInt("LCC", 0));
        }
        // Count 0 to -2: checked, refused, and let through
        for (int i = 0; i < 3; i++) {
            ShadowDialog.reset();
            ObravanHelper.requestLicensing(1, KEY, false);
            // Done once a dialog was shown and then closed with no alert after it.
            await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ObravanHelper.isAllowedLicense());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // Count -3: refused
        AlertDialog d = request(1, KEY, false);
        assertEquals(activity.getString(R.string.licensing_dontallow), message(d));
        assertFalse(ObravanHelper.isAllowedLicense());
    }
}
