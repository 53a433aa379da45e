package com.bradero;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An HTTP server on 127.0.0.1 for a test: it keeps each request as "METHOD uri X-Test-header body" and answers
 *  with the status, content type and bytes the test set. */
public class LocalServer implements AutoCloseable {
    /**
     * The list is synchronized because the handler adds to it on the server's thread while the
     * test reads it.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile int status = 200;
    public volatile String contentType = "text/plain";
    public volatile byte[] response = "ok".getBytes(StandardCharsets.UTF_8);
    /** The answer breaks off one byte short of the length it announced. */
    public volatile boolean cutShort;
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, so no fixed port can clash. url() reads the
        // chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 means no body, which is used for HEAD. With cutShort the announced
            // length is response.length + 1: for "ok" that is 3 while only 2 bytes are written. An
            // empty response, length 0, would switch to chunked encoding.
            exchange.sendResponseHeaders(status, head ? -1 : response.length + (cutShort ? 1 : 0));
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(response);
                }
            }
        });
        server.start();
    }

    /** Points the GDPR consent upload at this server, until it closes. */
    public LocalServer asConsentService() {
        // The property stays set until close() clears it.
        System.setProperty("bradero.consent.url", url("/playerprofile/consent/"));
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        System.clearProperty("bradero.consent.url");
        // stop(0) closes at once, without waiting for open exchanges.
        server.stop(0);
    }
}
