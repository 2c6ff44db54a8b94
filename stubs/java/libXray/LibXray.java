/*
 * STAND-IN for the Xray core's gomobile binding (libXray), which can't be had here. It keeps the
 * calls that XrayEngineService makes: invoke reads the {apiVersion, method, payload} envelope;
 * runXray checks the config it is given (a tun inbound whose fd is the xray.tun.fd env value, at
 * least one outbound, the metrics tag routed when metrics is present), refuses a second running
 * core, and listens on each inbound whose listen is a Unix socket path. The one routed to the
 * metrics outbound answers GET /debug/vars (HTTP/1.0 200) with the bytes carried through the first
 * outbound, under its tag. Another dokodemo-door inbound carries each connection to its settings
 * address and port through the first outbound when that is http: a CONNECT with Basic credentials
 * to servers[0], over TLS with tlsSettings.serverName when security is tls (HTTP/1.1, no ALPN),
 * then relays both ways. A vless outbound carries nothing (its server and browser aren't here), so
 * such connections are closed, and the tun inbound moves nothing. stopXray closes the listeners.
 * startBrowserDialer serves the dialer page on 127.0.0.1 at a free port, to requests that carry the
 * dialer's id as X-VBT-Browser-Key only.
 */
package libXray;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    /** Called with each socket the core dials, so the app can keep it out of the tunnel. */
    public interface DialerController {
        boolean protectFd(long fd);
    }

    private static final String PAGE = "<!doctype html><html><head><title>VBT Browser Dialer</title></head>"
            + "<body><script>document.title = 'VBT Browser Dialer Ready';</script></body></html>";
    private static DialerController dialer, dns;
    private static boolean running;
    private static HttpServer browserDialer;
    private static final List<ServerSocketChannel> listeners = new ArrayList<>();
    /** Bytes carried through the first outbound since the core started. */
    private static final AtomicLong uplink = new AtomicLong(), downlink = new AtomicLong();

    private LibXray() {
    }

    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static synchronized void setDNS(DialerController controller, String server) {
        dns = controller;
    }

    public static synchronized void resetDNS() {
        dialer = dns = null;
    }

    public static synchronized String invoke(String request) {
        boolean success = false;
        try {
            JSONObject envelope = new JSONObject(request);
            JSONObject payload = envelope.getJSONObject("payload");
            switch (envelope.getString("method")) {
                case "runXray" -> {
                    JSONObject config = new JSONObject(payload.getString("xrayJson"));
                    success = !running && valid(config);
                    if (success) listen(config);
                    running |= success;
                }
                case "stopXray" -> {
                    success = running;
                    running = false;
                    closeListeners();
                }
                default -> { }
            }
            return new JSONObject().put("success", success).toString();
        } catch (JSONException | IOException failed) {
            closeListeners();
            return "{\"success\":false}";
        }
    }

    private static void listen(JSONObject config) throws JSONException, IOException {
        uplink.set(0);
        downlink.set(0);
        JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
        JSONObject metrics = config.optJSONObject("metrics");
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!inbound.optString("listen").startsWith("/")) continue;
            boolean counts = metrics != null && routed(config, inbound.optString("tag"), metrics.getString("tag"));
            ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                    .bind(UnixDomainSocketAddress.of(inbound.getString("listen")));
            listeners.add(listener);
            JSONObject target = inbound.getJSONObject("settings");
            new Thread(() -> {
                try {
                    while (true) {
                        SocketChannel client = listener.accept();
                        new Thread(() -> serve(client, counts, outbound, target)).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
        }
    }

    private static boolean routed(JSONObject config, String inbound, String outbound) throws JSONException {
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            JSONArray tags = rule.optJSONArray("inboundTag");
            for (int j = 0; tags != null && j < tags.length(); j++)
                if (outbound.equals(rule.optString("outboundTag")) && inbound.equals(tags.optString(j))) return true;
        }
        return false;
    }

    private static synchronized void closeListeners() {
        for (ServerSocketChannel listener : listeners) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
    }

    private static void serve(SocketChannel client, boolean counts, JSONObject outbound, JSONObject target) {
        try (client) {
            if (counts) {
                ByteBuffer request = ByteBuffer.allocate(4096);
                while (!new String(request.array(), 0, request.position(), StandardCharsets.US_ASCII).contains("\r\n\r\n")
                        && client.read(request) > 0) {
                }
                JSONObject counters = new JSONObject().put("uplink", uplink.get()).put("downlink", downlink.get());
                write(client, ByteBuffer.wrap(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n\r\n"
                        + new JSONObject().put("stats", new JSONObject().put("outbound",
                        new JSONObject().put(outbound.getString("tag"), counters)))).getBytes(StandardCharsets.US_ASCII)));
                return;
            }
            if (!"http".equals(outbound.optString("protocol"))) return;
            JSONObject server = outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
            JSONObject user = server.getJSONArray("users").getJSONObject(0);
            JSONObject stream = outbound.optJSONObject("streamSettings");
            Socket carrier = new Socket(server.getString("address"), server.getInt("port"));
            if (stream != null && "tls".equals(stream.optString("security"))) {
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(carrier,
                        stream.getJSONObject("tlsSettings").getString("serverName"), server.getInt("port"), true);
                SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                carrier = tls;
            }
            try (Socket upstream = carrier) {
                String destination = target.getString("address") + ":" + target.getInt("port");
                String credentials = user.getString("user") + ":" + user.getString("pass");
                upstream.getOutputStream().write(("CONNECT " + destination + " HTTP/1.1\r\nHost: " + destination
                        + "\r\nProxy-Authorization: Basic " + Base64.getEncoder().encodeToString(
                        credentials.getBytes(StandardCharsets.UTF_8)) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                InputStream input = upstream.getInputStream();
                String status = line(input);
                while (!line(input).isEmpty()) {
                }
                if (!status.matches("HTTP/1\\.[01] 200( .*)?")) return;
                new Thread(() -> {
                    try (upstream) {
                        ByteBuffer buffer = ByteBuffer.allocate(16384);
                        while (client.read(buffer) > 0) {
                            upstream.getOutputStream().write(buffer.array(), 0, buffer.position());
                            uplink.addAndGet(buffer.position());
                            buffer.clear();
                        }
                    } catch (IOException ended) {
                    }
                }).start();
                byte[] bytes = new byte[16384];
                for (int count; (count = input.read(bytes)) > 0; ) {
                    write(client, ByteBuffer.wrap(bytes, 0, count));
                    downlink.addAndGet(count);
                }
            }
        } catch (IOException | JSONException ended) {
        }
    }

    private static void write(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) channel.write(buffer);
    }

    /** One header line, read a byte at a time so that nothing past it is taken. */
    private static String line(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int next; (next = input.read()) != '\n'; ) {
            if (next < 0) throw new IOException("connection closed");
            if (next != '\r') line.append((char) next);
        }
        return line.toString();
    }

    private static boolean valid(JSONObject config) throws JSONException {
        String fd = config.getJSONObject("env").getString("xray.tun.fd");
        boolean tun = false;
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) tun |= "tun".equals(inbounds.getJSONObject(i).optString("protocol"));
        if (!fd.matches("[0-9]+") || !tun || config.getJSONArray("outbounds").length() == 0) return false;
        JSONObject metrics = config.optJSONObject("metrics");
        if (metrics == null) return true;
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            if (metrics.getString("tag").equals(rules.getJSONObject(i).optString("outboundTag"))) return true;
        }
        return false;
    }

    public static synchronized String startBrowserDialer(String id) throws IOException {
        if (browserDialer != null) browserDialer.stop(0);
        browserDialer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        browserDialer.createContext("/", exchange -> {
            boolean allowed = id.equals(exchange.getRequestHeaders().getFirst("X-VBT-Browser-Key"));
            byte[] body = allowed ? PAGE.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // The page may talk only to the placeholder origin, which the app swaps for the tunnel's.
            exchange.getResponseHeaders().set("Content-Security-Policy",
                    "default-src 'none'; script-src 'unsafe-inline'; connect-src https://service.example 'self'");
            exchange.sendResponseHeaders(allowed ? 200 : 403, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        browserDialer.start();
        return "http://127.0.0.1:" + browserDialer.getAddress().getPort() + "/";
    }

    public static synchronized void stopBrowserDialer() {
        if (browserDialer != null) browserDialer.stop(0);
        browserDialer = null;
    }
}
