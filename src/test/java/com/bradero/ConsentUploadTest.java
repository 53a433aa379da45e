/*
 * Sends the GDPR choice to a LocalServer's consent endpoint once a player id is tracked. A given
 * consent is POSTed to /playerprofile/consent/<id> with consent and consentDate, and a refusal is
 * sent with optOutDate and no consent field. A successful post sets backendIsUpdated and a stored
 * sent flag. A failed post is retried on the main looper fifteen seconds later, which the test
 * reaches by advancing the looper's clock.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradero.gdpr.GDPRConsent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsentUploadTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        server = new LocalServer().asConsentService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static JSONObject body(String request) throws Exception {
        // The recorded request is raw text with its request line and headers first, so the JSON
        // body is cut from the first opening brace.
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    @Test
    public void consentIsPostedForThePlayerAndMarkedSent() throws Exception {
        // Game.consent sets up GDPRConsent itself, so the choice can be stored before the activity
        // exists.
        Game.consent();
        Game.start();

        GHActivity.trackCustomerUserId("player-7");
        Game.await(() -> GDPRConsent.getInstance().backendIsUpdated());

        String request = server.requests.get(0);
        assertTrue(request.startsWith("POST /playerprofile/consent/player-7 "));
        assertEquals(true, body(request).getBoolean("consent"));
        assertTrue(body(request).has("consentDate"));
        // The sent state persists in the gdpr_prefs preferences under gh_gdpr_consent_sent.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("gdpr_prefs", 0).getBoolean("gh_gdpr_consent_sent", false));
    }

    @Test
    public void refusalIsPostedAsOptOutAndAFailureRetriesAfterFifteenSeconds() throws Exception {
        Game.start();
        GDPRConsent.getInstance().setConsentGiven(false);
        // A 500 status makes the first post fail, which is what schedules the retry.
        server.status = 500;

        GHActivity.trackCustomerUserId("player-8");
        Game.await(() -> server.requests.size() == 1);
        JSONObject sent = body(server.requests.get(0));
        assertTrue(sent.has("optOutDate"));
        assertFalse(sent.has("consent"));

        server.status = 200;
        // Waits until the failure has put a delayed task on the main looper, so the idles below
        // advance that timer instead of running before it exists.
        Game.await(() -> ShadowLooper.getShadowMainLooper().getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        // Fourteen seconds must not be enough: the retry is due at fifteen, so there is still only
        // one request.
        ShadowLooper.idleMainLooper(14, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, server.requests.size());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Game.await(() -> GDPRConsent.getInstance().backendIsUpdated());
        assertEquals(2, server.requests.size());
    }
}
