/*
 * Checks that the app's remote config brings back values from a running Parse server. The test
 * first writes a fresh "welcome" value straight through the server's REST API with the master key.
 * It then starts MainActivity, initializes the helper and calls loadConfig. Next it pumps the main
 * looper until that value is readable through getConfigString. Finally it checks that an unknown
 * key reads as null.
 */
package com.obravan.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obravan.handal.lib.MainActivity;
import com.parse.ParseResetTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Remote config against the running parse-server (server/start.sh). */
public class ParseComHelperTest extends ParseResetTest {

    /** A request to the server's REST API with its master key; returns the answer's body. */
    public static String rest(String method, String path, String body) throws Exception {
        // Each call opens its own connection, with the path appended to the server's parse mount;
        // for example, "config" reaches the config endpoint that the PUT below writes.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "obravan-handal");
        c.setRequestProperty("X-Parse-Master-Key", "obravan-handal-master");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // HttpURLConnection.getInputStream throws an IOException for an error status, so a
        // rejected request fails the test instead of returning an error body.
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, so a condition that already holds costs no
        // wait. After 100 rounds of 100 ms the method returns quietly, so callers must still
        // assert the outcome themselves.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void loadConfigGivesServerValuesAndNullForMissingKey() throws Exception {
        // The nanoTime suffix makes the value differ from whatever an earlier run left on the
        // server, so a stale config can't pass the assertion.
        String value = "v" + System.nanoTime();
        rest("PUT", "config", "{\"params\":{\"welcome\":\"" + value + "\"}}");
        Robolectric.buildActivity(MainActivity.class).setup().get().initParseComHelper();

        ParseComHelper.loadConfig();
        // The fetched config is awaited by polling, which lets main-looper tasks run between
        // checks.
        idleUntil(() -> value.equals(ParseComHelper.getConfigString("welcome")));

        assertEquals(value, ParseComHelper.getConfigString("welcome"));
        // ParseConfig.getString gives null for a key the config lacks
        assertNull(ParseComHelper.getConfigString("absent" + System.nanoTime()));
    }
}
