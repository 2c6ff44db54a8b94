/*
 * STAND-IN for the Xray core's gomobile binding (libXray), which can't be had here. It keeps the
 * calls that XrayEngineService makes: invoke reads the {apiVersion, method, payload} envelope;
 * runXray checks the config it is given (a tun inbound whose fd is the xray.tun.fd env value, at
 * least one outbound, the metrics tag routed when metrics is present) and refuses a second running
 * core; stopXray stops it. It moves no traffic. startBrowserDialer serves the dialer page on
 * 127.0.0.1 at a free port, to requests that carry the dialer's id as X-VBT-Browser-Key only.
 */
package libXray;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
                    success = !running && valid(new JSONObject(payload.getString("xrayJson")));
                    running |= success;
                }
                case "stopXray" -> {
                    success = running;
                    running = false;
                }
                default -> { }
            }
            return new JSONObject().put("success", success).toString();
        } catch (JSONException malformed) {
            return "{\"success\":false}";
        }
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
