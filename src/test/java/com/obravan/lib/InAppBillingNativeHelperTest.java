/*
 * Drives the in-app billing helper against a billing service object bound in-process through
 * Robolectric, with an RSA key pair made per test so purchase data can be signed and checked.
 * setUp adds three products and registers the service, and setup() initialises billing with the
 * public key and can list products. buy() starts a purchase, can edit and re-sign the returned
 * data, and feeds it back through the activity's onActivityResult. Native callbacks collect in
 * Natives.calls, and next() waits for them and removes them one at a time in arrival order.
 */
package com.obravan.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.obravan.handal.lib.MainActivity;
import com.parse.ParseResetTest;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = InAppBillingNativeHelperTest.Natives.class)
public class InAppBillingNativeHelperTest extends ParseResetTest {
    @Implements(InAppBillingNativeHelper.class)
    public static class Natives {
        /**
         * Purchase entries leave out the message, so they read code|restored flag|data; list and
         * consumed keep the message, and restored keeps only the code.
         */
        static final List<String> calls = new ArrayList<>();
        @Implementation protected static void nativeOnSetupFinished(int e, String m) { calls.add("setup " + e + "|" + m); }
        @Implementation protected static void nativeOnStoreKitProductItems(int e, String m, String d) { calls.add("list " + e + "|" + m + "|" + d); }
        @Implementation protected static void nativeOnProductPurchased(int e, String m, boolean r, String d) { calls.add("buy " + e + "|" + r + "|" + d); }
        @Implementation protected static void nativeOnRestored(int e, String m) { calls.add("restored " + e); }
        @Implementation protected static void nativeOnProductConsumed(int e, String m, String id) { calls.add("consumed " + e + "|" + m + "|" + id); }
    }

    private MainActivity activity;
    private Application app;
    private KeyPair keys;
    private InAppBillingServiceStandIn store;

    @Before
    public void setUp() throws Exception {
        Natives.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        new ObravanHelper(activity, false, "[t]").setGLSurfaceView(activity.getOpenGLView());
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        // A new RSA pair per test: the public half reaches initInAppBilling as Base64 of its X.509
        // encoding and the private half goes to the store.
        keys = gen.generateKeyPair();
        store = new InAppBillingServiceStandIn(app, keys.getPrivate());
        // Prices are in micros: 2990000 becomes price_number 2.99 and 3000000 becomes 3 in the
        // product list.
        store.addProduct("a", "Apple", "Red", "$2.99", "USD", 2990000);
        store.addProduct("b", "Bean", "Green", "KRW 3", "KRW", 3000000);
        store.addProduct("c", "Corn", "Gold", "$1.50", "USD", 1500000);
        // Binding to the Play Store billing component now returns this store.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()), store);
    }

    private String next() throws InterruptedException {
        // Up to 250 rounds of an idle followed by a 20 ms sleep, about five seconds, since some
        // answers come from other threads; 'none' means nothing arrived in time.
        for (int i = 0; i < 250 && Natives.calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Natives.calls.isEmpty()) Thread.sleep(20);
        }
        // Removing the head keeps the reads in arrival order.
        return Natives.calls.isEmpty() ? "none" : Natives.calls.remove(0);
    }

    private void setup(String skus) throws Exception {
        InAppBillingNativeHelper.initInAppBilling(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        assertEquals("setup 0|", next());
        if (skus != null) {
            assertTrue(InAppBillingNativeHelper.requestProductList(skus));
            assertTrue(next().startsWith("list 0|"));
        }
    }

    // Runs the game's purchase; the buy screen's answer, changed by the test or not, goes back as the result.
    private String buy(String sku, String payload, boolean resign) throws Exception {
        assertTrue(InAppBillingNativeHelper.purchaseProduct(sku));
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the purchase started carries the store's purchase data and signature, and it
        // is handed back as the result.
        Intent answer = shadowOf(app).getNextStartedActivity();
        String data = answer.getStringExtra("INAPP_PURCHASE_DATA");
        if (payload != null) {
            // The default developer payload is 'EBPurchase'; swapping it without re-signing leaves
            // a signature that no longer matches.
            answer.putExtra("INAPP_PURCHASE_DATA", data = data.replace("EBPurchase", payload));
        }
        if (resign) {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(keys.getPrivate());
            s.update(data.getBytes("UTF-8"));
            answer.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(s.sign()));
        }
        // The request code is taken from the helper's last intent-sender request so its result
        // handling accepts it.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, answer);
        return next();
    }

    @Test
    public void setupSucceedsOrGivesTheErrorAndCallsBeforeItAreRefused() throws Exception {
        // Before initInAppBilling each of these calls is refused with false.
        assertFalse(InAppBillingNativeHelper.requestProductList("a"));
        assertFalse(InAppBillingNativeHelper.restorePurchase());
        assertFalse(InAppBillingNativeHelper.purchaseProduct("a"));
        assertFalse(InAppBillingNativeHelper.consumeProduct("a"));
        setup(null);
        // With the bind action unbindable, a second init reports code 3.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        InAppBillingNativeHelper.initInAppBilling("key");
        assertEquals("setup 3|Billing service unavailable on device.", next());
    }

    @Test
    public void productListDescribesEachProductAndASecondQueryIsRefused() throws Exception {
        setup(null);
        assertTrue(InAppBillingNativeHelper.requestProductList("a,b"));
        assertFalse(InAppBillingNativeHelper.requestProductList("a"));
        assertFalse(InAppBillingNativeHelper.restorePurchase());
        assertEquals("list 0||{\"data\":["
                + "{\"type\":\"inapp\",\"productid\":\"a\",\"title\":\"Apple\",\"desc\":\"Red\",\"price\":\"$2.99\",\"currency\":\"USD\",\"price_number\":\"2.99\",\"purchased\":false},"
                + "{\"type\":\"inapp\",\"productid\":\"b\",\"title\":\"Bean\",\"desc\":\"Green\",\"price\":\"KRW 3\",\"currency\":\"KRW\",\"price_number\":\"3\",\"purchased\":false}]}", next());
    }

    @Test
    public void purchaseIsCancelledUnlessPaidAndItsSignatureAndPayloadAreChecked() throws Exception {
        setup("a,b,c");
        // An unpaid product is answered with code 5 and no data.
        assertEquals("buy 5|false|", buy("a", null, false));
        store.setPaid("a");
        store.setPaid("b");
        store.setPaid("c");
        // Limited to three parts so any '|' inside the JSON data stays in the last part.
        String[] paid = buy("a", null, false).split("\\|", 3);
        assertEquals("buy 0|false", paid[0] + "|" + paid[1]);
        JSONObject p = new JSONObject(paid[2]);
        // purchase_data is the raw purchase JSON in URL-safe Base64; its fields must equal the
        // flattened purchase_* values.
        JSONObject data = new JSONObject(new String(Base64.getUrlDecoder().decode(p.getString("purchase_data")), "UTF-8"));
        assertEquals("a|true|EBPurchase", p.getString("productid") + "|" + p.getBoolean("purchased") + "|" + p.getString("purchase_playload"));
        assertEquals(data.getString("orderId") + data.getString("purchaseToken") + data.getString("packageName") + data.getLong("purchaseTime"),
                p.getString("purchase_orderid") + p.getString("purchase_token") + p.getString("purchase_packagename") + p.getString("purchase_time"));
        // An edited payload with the old signature gives -1003; re-signed, the signature holds and
        // the payload mismatch gives 10000.
        assertEquals("buy -1003|false|", buy("b", "Other", false));
        assertEquals("buy 10000|false|", buy("c", "Other", true));
    }

    @Test
    public void restoreReportsEachOwnedProductThenFinishes() throws Exception {
        setup(null);
        assertTrue(InAppBillingNativeHelper.restorePurchase());
        // With nothing owned, restore only reports that it finished, with code 10.
        assertEquals("restored 10", next());
        setup("a");
        store.setPaid("a");
        assertTrue(buy("a", null, false).startsWith("buy 0|false|"));
        assertTrue(InAppBillingNativeHelper.restorePurchase());
        // The owned product comes back as a purchase entry flagged restored, before the finishing
        // code 0.
        String restored = next();
        assertTrue(restored, restored.startsWith("buy 0|true|{\"type\":\"inapp\",\"productid\":\"a\"") && restored.contains("\"purchased\":true"));
        assertEquals("restored 0", next());
    }

    @Test
    public void consumeReleasesAnOwnedProductOnly() throws Exception {
        setup("a,b");
        store.setPaid("a");
        assertTrue(buy("a", null, false).startsWith("buy 0|false|"));
        // A listed product that was never bought is refused at once.
        assertFalse(InAppBillingNativeHelper.consumeProduct("b"));
        assertTrue(InAppBillingNativeHelper.consumeProduct("a"));
        assertEquals("consumed 0||a", next());
        assertTrue(InAppBillingNativeHelper.restorePurchase());
        // Once consumed, the product is no longer owned, so restore again finishes with 10 and no
        // purchase entry.
        assertEquals("restored 10", next());
    }
}
