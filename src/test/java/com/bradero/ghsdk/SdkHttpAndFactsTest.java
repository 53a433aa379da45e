/*
 * Exercises the SDK's HTTP helper against a LocalServer, the Logger's level filter, and Util's
 * device and app queries under Robolectric. Each test starts from Game.reset() and a freshly
 * started GameActivity, initializes the SDK with an empty key and opens a new server. tearDown
 * silences the Logger and closes the server so neither carries into the next test.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.provider.Settings;

import com.bradero.Engine;
import com.bradero.Game;
import com.bradero.GameActivity;
import com.bradero.LocalServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkHttpAndFactsTest {
    private LocalServer server;
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        activity = Game.start().get();
        // An empty key is used, which SdkStartTest shows leaves in-app purchases unstarted.
        BradeRoSdk.sdkInitialize(activity, "");
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        // Drops the warn level that the logger test sets, so later tests start with logging off.
        Logger.setLogLevel(Types.LogLevel.kLogLevelNone);
        server.close();
    }

    /**
     * Reads an HttpResponse field by its name and returns it as Object, so callers compare it
     * boxed or cast it, as _data is cast to byte[].
     */
    private static Object field(HttpResponse response, String name) {
        return Game.get(HttpResponse.class, response, name);
    }

    @Test
    public void getPostAndHeadSendTheirRequestsAndReturnCodeDataAndHeaders() throws Exception {
        server.contentType = "application/json";
        server.response = "{\"ok\":true}".getBytes();
        HttpResponse get = Util.sendHttpRequest(server.url("/config"), "", Types.HttpMethod.kHttpGet.toInt(), "{\"X-Test\":\"g\"}", 5000);
        HttpResponse post = Util.sendHttpRequest(server.url("/event"), "{\"a\":\"Café\"}", Types.HttpMethod.kHttpPost.toInt(), "{\"X-Test\":\"p\"}", 5000);
        // The 204 applies only to the HEAD request below, because GET and POST have already been
        // answered with 200.
        server.status = 204;
        HttpResponse head = Util.sendHttpRequest(server.url("/ping"), "", Types.HttpMethod.kHttpHead.toInt(), "", -1);

        // Each recorded request reads as method, path, X-Test header and body. GET has no body,
        // and POST carries its accented text intact. HEAD was sent with an empty header string and
        // a -1 timeout, and it arrives with no X-Test header (null) and no body.
        assertEquals("[GET /config g , POST /event p {\"a\":\"Café\"}, HEAD /ping null ]", server.requests.toString());
        assertEquals(200, field(get, "_code"));
        assertEquals("{\"ok\":true}", new String((byte[]) field(get, "_data")));
        // The headers come back as a JSON object string, and the server's content type appears
        // under the exact key "Content-type".
        assertEquals("application/json", new JSONObject(get._getHeadersJSON()).getString("Content-type"));
        assertEquals(200, field(post, "_code"));
        assertEquals(204, field(head, "_code"));
    }

    @Test
    public void unknownMethodReturnsNullAndFailedConnectionCodeZeroWithoutData() throws Exception {
        // 7 is not among the Types.HttpMethod codes used here, and the helper answers it with null
        // instead of a response.
        assertNull(Util.sendHttpRequest(server.url("/"), "", 7, "", 5000));
        String closed = server.url("/");
        // Closing the server after taking its URL leaves an address whose connection fails.
        server.close();

        HttpResponse failed = Util.sendHttpRequest(closed, "", Types.HttpMethod.kHttpGet.toInt(), "", 5000);
        // A failed connection still gives a response object: code 0, null data and an empty
        // headers string rather than "{}".
        assertEquals(0, field(failed, "_code"));
        assertNull(field(failed, "_data"));
        assertEquals("", failed._getHeadersJSON());
    }

    @Test
    public void loggerPassesMessagesAtOrUnderTheLevelSet() {
        // Sent before any level is set, and the LoggerLog list below does not contain it.
        Logger.error("tag", "hidden before any level");
        Logger.setLogLevel(Types.LogLevel.kLogLevelWarn);
        // The engine receives this text with its percent sign doubled, as "100%%".
        Logger.error("tag", "100% broken");
        Logger.warn("tag", "careful");
        // Info is dropped at warn level. The expected list holds only the level 2 and level 3
        // entries, so a message passes when its level number is at or below the one set (warn is
        // 3).
        Logger.info("tag", "hidden");

        assertEquals(Types.LogLevel.kLogLevelWarn, Logger.getLogLevel());
        assertEquals("[LoggerSetLogLevel(3)]", Engine.named("LoggerSetLogLevel").toString());
        assertEquals("[LoggerLog(2,tag,100%% broken), LoggerLog(3,tag,careful)]", Engine.named("LoggerLog").toString());
    }

    @Test
    public void deviceAndAppFacts() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        Locale locale = Locale.getDefault();
        // France is the default locale only for the three locale checks, and finally restores the
        // old one so a failing assertion cannot leave later tests in French.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals("fr", Util.getCurrentLanguageCode());
            // The country code is expected in lower case, "fr", not the locale's "FR".
            assertEquals("fr", Util.getCurrentCountryCode());
            assertEquals("EUR", Util.getCurrentCurrency());
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("com.bradero", Util.getAppId());
        assertEquals("dev-1", Util.getDeviceId());
        assertEquals(Build.MODEL, Util.getDeviceModel());
        assertEquals(Build.BRAND, Util.getDeviceBrand());
        assertEquals(Build.VERSION.RELEASE, Util.getOsVersion());
        assertEquals("1", Util.getAppVersion());
        assertEquals("4.1.0", Util.getBradeRoSdkVersion());
        assertEquals("ANDROID", Util.getPlatform());
        assertEquals(AdvertisingIdClient.id, Util.getAdId());
    }
}
