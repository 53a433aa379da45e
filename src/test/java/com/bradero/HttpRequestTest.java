/*
 * Sends requests through HttpRequest.sendHttpRequest to a LocalServer and checks both what the
 * server recorded and the nativeReceiveData call that gives the engine the request id, status code
 * and body. Each test waits with Game.await for the expected number of answers before asserting.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        Game.start();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void getReachesTheServerAndItsAnswerTheEngine() {
        server.response = "hello".getBytes();
        // Headers come as name=value lines split by newlines; the server records only X-Test, and
        // the empty body leaves a trailing space in the recorded entry.
        HttpRequest.sendHttpRequest(7, server.url("/scores?top=3"), "GET", "X-Test=one\nAccept=text/plain", "");

        Game.await(() -> !Engine.named("nativeReceiveData").isEmpty());
        assertEquals("[nativeReceiveData(7,200,hello)]", Engine.named("nativeReceiveData").toString());
        assertEquals("[GET /scores?top=3 one ]", server.requests.toString());

        HttpRequest.sendHttpRequest(8, server.url("/news"), "GET", "", "");
        Game.await(() -> Engine.named("nativeReceiveData").size() == 2);
        // With an empty header string, X-Test is absent and the server records null.
        assertEquals("[GET /scores?top=3 one , GET /news null ]", server.requests.toString());
        assertEquals("nativeReceiveData(8,200,hello)", Engine.named("nativeReceiveData").get(1));
    }

    @Test
    public void postPutAndDeleteSendTheJsonBody() {
        server.status = 201;
        String[] methods = {"POST", "PUT", "DELETE"};
        for (int i = 0; i < methods.length; i++) {
            HttpRequest.sendHttpRequest(i, server.url("/save"), methods[i], "X-Test=" + i, "{\"level\":" + i + "}");
        }

        Game.await(() -> Engine.named("nativeReceiveData").size() == 3);
        assertEquals(3, server.requests.size());
        for (int i = 0; i < methods.length; i++) {
            // Checked with contains, so the order in which the three requests are handled does not
            // matter; each body reaches the server and the 201 answer with the server's default ok
            // body reaches the engine.
            assertEquals(true, server.requests.contains(methods[i] + " /save " + i + " {\"level\":" + i + "}"));
            assertEquals(true, Engine.calls.contains("nativeReceiveData(" + i + ",201,ok)"));
        }
    }

    @Test
    public void badHeaderLineOrFailedConnectionGivesCodeZeroAndNoData() throws Exception {
        HttpRequest.sendHttpRequest(1, server.url("/"), "GET", "no-equals-sign", "");
        String closed = server.url("/");
        server.close();
        HttpRequest.sendHttpRequest(2, closed, "GET", "X-Test=a", "");

        Game.await(() -> Engine.named("nativeReceiveData").size() == 2);
        // A header line without = and a refused connection both end with status 0 and null data,
        // and the bad header stops request 1 before it reaches the server.
        assertEquals("[nativeReceiveData(1,0,null), nativeReceiveData(2,0,null)]", Engine.named("nativeReceiveData").toString());
        assertEquals(0, server.requests.size());
    }

    @Test
    public void answerThatBreaksOffGivesCodeZeroAndNoData() {
        // cutShort makes the server announce one byte more than it sends, so the read breaks off.
        server.cutShort = true;
        HttpRequest.sendHttpRequest(3, server.url("/"), "GET", "X-Test=a", "");

        Game.await(() -> !Engine.named("nativeReceiveData").isEmpty());
        assertEquals("[nativeReceiveData(3,0,null)]", Engine.named("nativeReceiveData").toString());
    }
}
