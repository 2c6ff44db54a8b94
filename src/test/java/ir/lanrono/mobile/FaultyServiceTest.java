package ir.lanrono.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Api's and SpeedTest's checks against a service that misbehaves: this test plays the service on
 * 127.0.0.1:443 itself (in its own JVM, so no stand-in listens there), one reply a path.
 */
@RunWith(RobolectricTestRunner.class)
public class FaultyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Path to {status, body}; a null body sends none. */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    private HttpsServer server;

    @Before
    public void serve() throws Exception {
        // Reads the same keystore file that StandIn.start hands to the service process, so the app
        // meets the same certificate either way.
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream input = new FileInputStream("target/stand-in/server.jks")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        // The JVM's first provider here is Conscrypt, which the app's side of the handshake uses too.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        // The server side only needs key managers; the null trust managers and random source fall
        // back to the provider's defaults.
        tls.init(managers.getKeyManagers(), null, null);
        // A previous test's server or another process may still hold port 443, so binding is
        // retried: attempts 0 to 50 with 200 ms sleeps, about 10 s in all, before the 51st
        // BindException is rethrown.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 10);
            } catch (java.net.BindException busy) {
                if (attempt == 50) throw busy;
                Thread.sleep(200);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // The request body is read to its end before any reply, so a client that is still
            // sending, as the upload step does, is fully read first.
            exchange.getRequestBody().readAllBytes();
            // A path with no reply set gets 404 with no body.
            Object[] reply = replies.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, null});
            // A byte[] body is sent unchanged, which the download replies need; any other object
            // is sent as the UTF-8 bytes of its toString.
            byte[] body = reply[1] == null ? null : reply[1] instanceof byte[] ? (byte[]) reply[1]
                    : reply[1].toString().getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body at all, while 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders((int) reply[0], body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (body != null) output.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 closes the socket at once, so the next test's serve can bind the port
        // again.
        server.stop(0);
    }

    /**
     * A second call for the same path replaces the earlier reply, which the tests use to change
     * one step at a time.
     */
    private void reply(String path, int status, Object body) {
        replies.put(path, new Object[]{status, body});
    }

    @Test
    public void apiTellsBodilessOversizeAndMalformedReplies() throws Exception {
        // A 502 with no body must become a RequestError that keeps the HTTP status and carries the
        // message transport_failure.
        reply("/api/v1/mobile/status", 502, null);
        Api.RequestError bodiless = assertThrows(Api.RequestError.class, () -> new Api(app).status());
        assertEquals(502, bodiless.status);
        assertEquals("transport_failure", bodiless.getMessage());
        // With its JSON wrapper this body is 16,413 bytes and must be refused as invalid_response,
        // while the 16,013-byte body below must parse, so Api's limit lies between the two.
        reply("/api/v1/mobile/status", 200, "{\"status\":\"" + "a".repeat(16_400) + "\"}");
        assertEquals("invalid_response", assertThrows(Api.RequestError.class, () -> new Api(app).status()).getMessage());
        reply("/api/v1/mobile/status", 200, "{\"status\":\"" + "a".repeat(16_000) + "\"}");
        assertEquals(16_000, new Api(app).status().getString("status").length());
        // An error status with a non-JSON body surfaces as the parser's JSONException, not as a
        // RequestError.
        reply("/api/v1/mobile/status", 500, "<html>");
        assertThrows(JSONException.class, () -> new Api(app).status());
    }

    /**
     * run is called on the test thread and the list is read after it returns; sample callbacks are
     * left out so that only ping, complete and failure are recorded.
     */
    private List<String> speedTest() {
        List<String> events = new ArrayList<>();
        new SpeedTest(new Api(app), new SpeedTest.Listener() {
            public void sample(boolean uploading, double megabits) { }
            public void ping(long medianMs, long jitterMs) { events.add("ping"); }
            public void complete(double download, double upload) { events.add("complete"); }
            public void failure(int status) { events.add("failure " + status); }
        }).run();
        return events;
    }

    @Test
    public void speedTestChecksItsSizeAndWhatWasMoved() throws Exception {
        String root = "/api/v1/mobile/speed-test/";
        // A refused start must report its HTTP status and nothing else, with no ping before it.
        reply(root + "start", 403, "{\"error\":\"forbidden\"}");
        assertEquals(List.of("failure 403"), speedTest());
        // A declared size of 0 and one of 16 MiB + 1 (16,777,217 bytes) must each be refused
        // before any ping, reported as a failure with status 0.
        for (int size : new int[]{0, 16 * 1024 * 1024 + 1}) {
            reply(root + "start", 200, "{\"ticket\":\"t\",\"bytes\":" + size + "}");
            assertEquals(List.of("failure 0"), speedTest());
        }
        // From here start promises 1000 bytes; a 999-byte download comes after a successful ping
        // but must still fail with status 0.
        reply(root + "start", 200, "{\"ticket\":\"t\",\"bytes\":1000}");
        reply(root + "ping", 200, null);
        reply(root + "download", 200, new byte[999]);
        assertEquals(List.of("ping", "failure 0"), speedTest());
        reply(root + "download", 200, new byte[1000]);
        // The download now matches, but the upload reply says the service got only 999 bytes,
        // which must fail too.
        reply(root + "upload", 200, "{\"bytes\":999}");
        assertEquals(List.of("ping", "failure 0"), speedTest());
        // With both counts equal to the promised 1000 bytes, the run ends in complete.
        reply(root + "upload", 200, "{\"bytes\":1000}");
        assertEquals(List.of("ping", "complete"), speedTest());
    }
}
