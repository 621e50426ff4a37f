/*
 * Checks against a running Parse server how the main activity's two Parse set-up calls store this
 * device's installation. Each test makes one call and waits until a query by the current
 * installation id returns a row. It then queries again and checks the row count, the device type
 * and the channels field.
 */
package com.obravan.handal.lib;

import static com.obravan.lib.ParseComHelperTest.idleUntil;
import static com.obravan.lib.ParseComHelperTest.rest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.parse.ParseInstallation;
import com.parse.ParseResetTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

/** The installation as the running parse-server (server/start.sh) holds it. */
public class MainActivityParseTest extends ParseResetTest {
    /**
     * A field initialiser, so JUnit builds a new activity for each test method; setup() takes it
     * through create, start and resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private JSONArray installationsOnServer() throws Exception {
        // A JSON where-clause on this device's installation id, URL-encoded so its quotes and
        // braces survive in the query string.
        String where = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        return new JSONObject(rest("GET", "installations?where=" + URLEncoder.encode(where, "UTF-8"), null))
                .getJSONArray("results");
    }

    @Test
    public void initParseComHelperSavesInstallationWithoutChannels() throws Exception {
        activity.initParseComHelper();
        idleUntil(() -> installationsOnServer().length() > 0);

        JSONArray found = installationsOnServer();
        assertEquals(1, found.length());
        assertEquals("android", found.getJSONObject(0).getString("deviceType"));
        // Without the push set-up the channels key must be absent, not merely empty.
        assertFalse(found.getJSONObject(0).has("channels"));
    }

    @Test
    public void initPushNotificationSubscribesToPpns() throws Exception {
        activity.initPushNotification();
        idleUntil(() -> installationsOnServer().length() > 0);

        JSONArray found = installationsOnServer();
        assertEquals(1, found.length());
        assertEquals("[\"ppns\"]", found.getJSONObject(0).getJSONArray("channels").toString());
    }
}
