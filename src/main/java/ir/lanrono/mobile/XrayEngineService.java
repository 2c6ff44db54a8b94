/*
 * Runs a VPN whose traffic is carried by the embedded Xray core, driven over a Messenger by a
 * bound client. A START message hands a JSON profile to the single io thread. There, start
 * establishes the TUN interface, builds the Xray JSON config and launches the core, optionally
 * with a NaiveProxyProcess or a BrowserDialer in front of it. Readiness is either reported at once
 * or only after periodic probes through a private check socket succeed. Periodic tasks may also
 * push traffic counters to the client. STOP, revocation, destruction or a failed send all go
 * through stopEngine, which marks the service closed and queues finish on the same io thread.
 */
package ir.lanrono.mobile;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XrayEngineService extends VpnService {
    /**
     * The what codes shared with the client: START and STOP are received, and READY, FAILED and
     * TRAFFIC are sent back through the client's replyTo Messenger.
     */
    static final int START = 1;
    static final int STOP = 2;
    static final int READY = 3;
    static final int FAILED = 4;
    static final int TRAFFIC = 5;
    /**
     * Probe destination when the tunnel is not a CONNECT proxy; checkTraffic expects an HTTP 204
     * from it.
     */
    private static final String CHECK_HOST = "connectivitycheck.gstatic.com";
    /**
     * Probe destination for CONNECT transports; a probe passes only on a 308 whose Location is
     * https plus this host plus SERVER_CHECK_PATH.
     */
    private static final String SERVER_HOST = "tunnel-server.example";
    private static final String SERVER_CHECK_PATH = "/healthz";
    /**
     * Added with a /30 prefix, so the interface gets a four-address block.
     */
    static final String TUN_ADDRESS = "172.27.71.2";
    /**
     * Tag of the first outbound; withMetrics and readCounters both rely on it to find the tunnel's
     * counters under stats.outbound.
     */
    private static final String TUNNEL_TAG = "vbt-tunnel";

    /**
     * Single thread that serializes start, the probe and metrics tasks, and finish, so most
     * mutable fields are only touched from here.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Client messages are handled on the main looper and then handed to io, so they never block.
     */
    private final Messenger binder = new Messenger(new Handler(Looper.getMainLooper(), this::message));
    private Messenger callback;
    private ParcelFileDescriptor tun;
    private File metricsSocket;
    private File checkSocket;
    private boolean connectProxy;
    private NaiveProxyProcess naiveProxy;
    private boolean coreStarted;
    private boolean browserStarted;
    private boolean browserVerified;
    /**
     * Written from the BrowserDialer ready callback and read by checkTraffic on io, hence
     * volatile.
     */
    private volatile boolean browserReady;
    /**
     * Set once by stopEngine and checked from both threads; once true, START is ignored and no
     * more messages are sent.
     */
    private volatile boolean closed;
    private BrowserDialer browser;

    @Override
    public IBinder onBind(Intent intent) {
        // The system's VPN binding must get VpnService's own binder; every other binding gets the
        // Messenger used by the client.
        return VpnService.SERVICE_INTERFACE.equals(intent.getAction())
                ? super.onBind(intent) : binder.getBinder();
    }

    private boolean message(Message message) {
        if (message.what == START && !closed) {
            // Each START replaces the reply target, so later READY, FAILED and TRAFFIC messages go
            // to the most recent caller.
            callback = message.replyTo;
            String config = message.getData().getString("profile");
            boolean browserDialer = message.getData().getBoolean("browser");
            io.execute(() -> start(config, browserDialer));
        } else if (message.what == STOP) stopEngine();
        return true;
    }

    private void start(String config, boolean browserDialer) {
        // Makes a repeated START a no-op once the core is running or the service is closed.
        if (closed || coreStarted) return;
        try {
            JSONObject profile = new JSONObject(config);
            String transport = profile.optString("transport");
            String server = profile.getString("host");
            if (!ProtocolEngine.validHost(server)) throw new IOException("Invalid tunnel endpoint");
            connectProxy = ProtocolEngine.usesConnect(transport);
            boolean naive = ProtocolEngine.NAIVE_PROXY.equals(transport);
            // The CONNECT server name is resolved before the tunnel exists, so the lookup does not
            // go through the VPN; config later dials this address directly.
            InetAddress endpoint = connectProxy ? InetAddress.getByName(server) : null;
            // Browser-dialed and CONNECT tunnels must pass a live probe before READY; plain Xray
            // tunnels report READY as soon as the core starts.
            boolean verifyBridge = browserDialer || connectProxy;
            if (naive) naiveProxy = NaiveProxyProcess.start(this, profile, endpoint);
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("VBT · " + (connectProxy
                            ? ProtocolEngine.label(transport) : "Xray"))
                    .setMtu(1280).addAddress(TUN_ADDRESS, 30)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1").addDnsServer("1.0.0.1");
            // Excludes this app from the VPN so the browser dialer or the naive process reaches
            // the server outside the tunnel instead of looping into it.
            if (browserDialer || naive) builder.addDisallowedApplication(getPackageName());
            if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);
            tun = builder.establish();
            // establish returns null when VPN permission has not been granted; a STOP racing with
            // setup is treated as a failure too.
            if (tun == null || closed) throw new IOException("VPN permission unavailable");
            // Every socket the core dials is protected, so its own connections bypass the TUN
            // route that captures all traffic.
            LibXray.registerDialerController(fd -> protect((int) fd));
            if (!browserDialer && !connectProxy) LibXray.setDNS(fd -> protect((int) fd), "1.1.1.1:53");
            JSONObject xray = config(profile, tun.getFd(), endpoint, naiveProxy);
            String dialerId = browserDialer ? UUID.randomUUID().toString() : null;
            String dialerAddress = browserDialer ? LibXray.startBrowserDialer(dialerId) : null;
            // Recorded before startCore so that finish still stops the browser dialer if the core
            // fails to start.
            browserStarted = browserDialer;
            if (verifyBridge) {
                checkSocket = privateSocketPath("xcheck-");
                // Adds a dokodemo-door inbound on a private Unix socket that forwards every
                // connection to port 80 of the probe host through the tunnel; checkTraffic talks
                // to it.
                xray.getJSONArray("inbounds").put(new JSONObject()
                        .put("listen", checkSocket.getAbsolutePath())
                        .put("protocol", "dokodemo-door")
                        .put("settings", new JSONObject()
                                .put("address", connectProxy
                                        ? SERVER_HOST : CHECK_HOST)
                                .put("port", 80).put("network", "tcp")));
            }
            startCore(xray);
            // Set only after runXray succeeds; finish uses it to decide whether stopXray is
            // needed.
            coreStarted = true;
            if (closed) return;
            if (browserDialer) {
                // Reads the network that config chose for the first outbound, which is ws or xhttp
                // on this browser path, so the dialer knows the transport.
                boolean webSocket = "ws".equals(xray.getJSONArray("outbounds").getJSONObject(0)
                        .getJSONObject("streamSettings").getString("network"));
                main.post(() -> openBrowser(dialerAddress, dialerId, server, webSocket));
            }
            if (verifyBridge) {
                // Without a browser the bridge is usable at once; with one, probing waits until
                // the BrowserDialer ready callback sets browserReady.
                if (!browserDialer) browserReady = true;
                io.scheduleWithFixedDelay(this::checkTraffic, 1, 3, TimeUnit.SECONDS);
            } else send(READY);
            // metricsSocket is null when startCore had to fall back to the config without stats,
            // so no reporting is scheduled then.
            if (metricsSocket != null && !closed)
                io.scheduleWithFixedDelay(this::reportTraffic, 1, 1, TimeUnit.SECONDS);
        } catch (Exception | LinkageError ignore) {
            finish();
            send(FAILED);
        }
    }

    /**
     * Runs on the main thread via main.post; a STOP that arrived first makes it return without
     * creating a dialer.
     */
    private void openBrowser(String address, String dialerId, String server, boolean webSocket) {
        if (closed) return;
        try {
            browser = new BrowserDialer(this, address, dialerId, server, webSocket,
                    () -> browserReady = true, this::browserFailed);
        } catch (RuntimeException | LinkageError ignore) {
            browserFailed();
        }
    }

    private void browserFailed() {
        send(FAILED);
        stopEngine();
    }

    // Probes the tunnel through the check inbound until a known response comes back.
    private void checkTraffic() {
        // Once verified, later runs return at once; the fixed-delay task keeps firing every 3 s
        // until io is shut down.
        if (closed || !browserReady || browserVerified) return;
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(checkSocket.getAbsolutePath(),
                    LocalSocketAddress.Namespace.FILESYSTEM));
            socket.setSoTimeout(4000);
            String check = connectProxy ? SERVER_HOST : CHECK_HOST;
            String path = connectProxy ? SERVER_CHECK_PATH : "/generate_204";
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n"
                    + "Host: " + check + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.US_ASCII));
            String status = reader.readLine();
            // For a CONNECT tunnel, "HTTP/1.1 308 Permanent Redirect" with the expected Location
            // passes; a 200 or a redirect elsewhere does not. Otherwise only a 204 status line
            // passes.
            boolean verified = status != null && (connectProxy
                    ? status.matches("HTTP/1\\.[01] 308(?: .*)?") && hasServerRedirect(reader)
                    : status.matches("HTTP/1\\.[01] 204(?: .*)?"));
            // A failed or unexpected reply is silent; the next attempt comes 3 s later, so READY
            // waits until a probe succeeds.
            if (!verified) return;
            browserVerified = true;
            send(READY);
        } catch (IOException ignore) {
        }
    }

    private static boolean hasServerRedirect(BufferedReader reader) throws IOException {
        // Reads at most 32 header lines; a blank line ends the headers, so a missing Location
        // fails the check.
        for (int i = 0; i < 32; i++) {
            String line = reader.readLine();
            if (line == null || line.isEmpty()) return false;
            // Compares the header name without regard to case over its 9 characters, then compares
            // the trimmed value exactly.
            if (line.regionMatches(true, 0, "Location:", 0, 9))
                return ("https://" + SERVER_HOST + SERVER_CHECK_PATH)
                        .equals(line.substring(9).trim());
        }
        return false;
    }

    private File privateSocketPath(String prefix) throws IOException {
        // createTempFile reserves a unique name in the app's cache directory; the file is deleted
        // again so that Xray can create its socket at that free path.
        File path = File.createTempFile(prefix, ".sock", getCacheDir());
        if (!path.delete()) throw new IOException("Cannot prepare a private Xray socket");
        return path;
    }

    /**
     * Tries to start the core with metrics added; if building or running that config throws, the
     * socket is dropped and the same config is run unmodified.
     */
    private void startCore(JSONObject baseConfig) throws Exception {
        // The plain config is captured as a string first because withMetrics changes the JSON
        // object it is given.
        String withoutStats = baseConfig.toString();
        try {
            metricsSocket = privateSocketPath("xr-");
            JSONObject withStats = withMetrics(new JSONObject(withoutStats),
                    metricsSocket.getAbsolutePath());
            run("runXray", new JSONObject().put("xrayJson", withStats.toString()));
        } catch (Exception ignore) {
            removeMetricsSocket();
            run("runXray", new JSONObject().put("xrayJson", withoutStats));
        }
    }

    /**
     * Mutates and returns the given config: it tags the first outbound and adds a metrics inbound
     * on the given Unix socket, plus a routing rule sending that inbound to the metrics tag.
     */
    static JSONObject withMetrics(JSONObject config, String socket) throws Exception {
        config.getJSONArray("outbounds").getJSONObject(0)
                .put("tag", TUNNEL_TAG);
        config.getJSONArray("inbounds").put(new JSONObject().put("tag", "vbt-metrics-in")
                .put("listen", socket).put("protocol", "dokodemo-door")
                .put("settings", new JSONObject().put("address", "127.0.0.1")
                        .put("port", 1).put("network", "tcp")));
        JSONObject metricsRule = new JSONObject().put("type", "field")
                .put("inboundTag", new JSONArray().put("vbt-metrics-in"))
                .put("outboundTag", "vbt-metrics");
        // Existing routing rules are kept and the metrics rule is appended after them.
        JSONObject routing = config.optJSONObject("routing");
        if (routing == null) routing = new JSONObject();
        JSONArray rules = routing.optJSONArray("rules");
        if (rules == null) rules = new JSONArray();
        rules.put(metricsRule);
        return config
                .put("metrics", new JSONObject().put("tag", "vbt-metrics"))
                .put("routing", routing.put("rules", rules))
                .put("stats", new JSONObject())
                .put("policy", new JSONObject().put("system", new JSONObject()
                        .put("statsOutboundUplink", true)
                        .put("statsOutboundDownlink", true)));
    }

    private void reportTraffic() {
        if (closed || metricsSocket == null) return;
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(metricsSocket.getAbsolutePath(),
                    LocalSocketAddress.Namespace.FILESYSTEM));
            // The 400 ms timeout stays under the 1 s reporting period, so a stalled core cannot
            // stack up requests.
            socket.setSoTimeout(400);
            socket.getOutputStream().write((
                    "GET /debug/vars HTTP/1.0\r\n"
                            + "Host: localhost\r\n"
                            + "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8));
            String status = reader.readLine();
            // Only an HTTP/1.0 200 status is accepted; the header loop below then skips to the
            // JSON body.
            if (status == null || !status.startsWith("HTTP/1.0 200 ")) return;
            while (true) {
                String header = reader.readLine();
                if (header == null || header.isEmpty()) break;
            }
            Bundle traffic = readCounters(reader);
            if (traffic == null) return;
            Message update = Message.obtain(null, TRAFFIC);
            update.setData(traffic);
            // The counters go only to the current client and only while the service is open; a
            // send failure is swallowed and the next tick tries again.
            if (callback != null && !closed) callback.send(update);
        } catch (Exception ignore) {
        }
    }

    /**
     * Walks stats, then outbound, then TUNNEL_TAG, skipping other keys. For
     * {"stats":{"outbound":{"vbt-tunnel":{"uplink":10,"downlink":20}}}} it returns sent=10 and
     * received=20. It returns null if any level is missing or is not an object.
     */
    static Bundle readCounters(Reader input) throws IOException {
        try (JsonReader reader = new JsonReader(input)) {
            for (String name : new String[]{"stats", "outbound", TUNNEL_TAG}) {
                reader.beginObject();
                // hasNext is checked first, so nextName is consumed only while keys remain; a
                // missing key leaves END_OBJECT for the peek below.
                while (reader.hasNext() && !name.equals(reader.nextName()))
                    reader.skipValue();
                if (reader.peek() != JsonToken.BEGIN_OBJECT) return null;
            }
            Bundle values = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "uplink" -> values.putLong("sent", reader.nextLong());
                    case "downlink" -> values.putLong("received", reader.nextLong());
                    default -> reader.skipValue();
                }
            }
            reader.endObject();
            return values;
        }
    }

    private void removeMetricsSocket() {
        if (metricsSocket != null) {
            metricsSocket.delete();
            metricsSocket = null;
        }
    }

    /**
     * Builds the Xray config for one of two profile shapes: a CONNECT proxy over an http outbound,
     * or VLESS over ws or xhttp to port 443 of the host. Both use the TUN fd as the only inbound.
     */
    static JSONObject config(JSONObject profile, int fd, InetAddress connectAddress,
                             NaiveProxyProcess naive) throws Exception {
        String server = profile.getString("host");
        if (!ProtocolEngine.validHost(server)) throw new IOException("Invalid tunnel endpoint");
        if (ProtocolEngine.usesConnect(profile.optString("transport"))) {
            String user = profile.getString("username");
            String pass = profile.getString("password");
            int port = profile.getInt("port");
            // Only a port in 1 to 65535 and the fixed username and password formats are accepted;
            // anything else aborts before the core starts.
            if (port < 1 || port > 65535 || !user.matches("vbt-[1-9][0-9]{0,17}-[a-f0-9]{16}")
                    || !pass.matches("[A-Za-z0-9_-]{43}"))
                throw new IOException("Invalid CONNECT profile");
            JSONObject auth = new JSONObject()
                    .put("user", naive == null ? user : naive.username)
                    .put("pass", naive == null ? pass : naive.password);
            JSONObject authServer = new JSONObject()
                    .put("address", naive == null
                            ? connectAddress.getHostAddress() : "127.0.0.1")
                    .put("port", naive == null ? port : naive.port)
                    .put("users", new JSONArray().put(auth));
            JSONObject outbound = new JSONObject().put("tag", TUNNEL_TAG).put("protocol", "http")
                    .put("settings", new JSONObject().put("servers", new JSONArray()
                            .put(authServer)));
            if (naive == null) outbound.put("streamSettings", new JSONObject()
                    .put("security", "tls")
                    .put("tlsSettings", new JSONObject().put("serverName", server)
                            .put("alpn", new JSONArray().put("h2"))));
            JSONObject config = tunConfig(fd, outbound);
            JSONArray outbounds = config.getJSONArray("outbounds");
            // The http outbound carries TCP only, so port 53 goes to Xray's DNS outbound, which
            // resolves over DNS-over-HTTPS, and all other UDP is blackholed.
            outbounds.put(new JSONObject().put("protocol", "dns").put("tag", "vbt-dns"));
            outbounds.put(new JSONObject().put("protocol", "blackhole").put("tag", "vbt-no-udp"));
            JSONArray rules = new JSONArray()
                    .put(new JSONObject().put("type", "field").put("port", "53")
                            .put("outboundTag", "vbt-dns"))
                    .put(new JSONObject().put("type", "field").put("network", "udp")
                            .put("outboundTag", "vbt-no-udp"));
            return config.put("dns", new JSONObject().put("servers", new JSONArray()
                            .put("https://1.1.1.1/dns-query")))
                    .put("routing", new JSONObject().put("rules", rules));
        }
        String path = profile.getString("path");
        // The path format decides the transport: the vbt-ws form selects WebSocket and the vbt
        // form selects xhttp in packet-up mode; any other path is rejected.
        boolean webSocket = path.matches("/connect/vbt-ws/[A-Za-z0-9_-]{43}/");
        if (!webSocket && !path.matches("/connect/vbt/[A-Za-z0-9_-]{43}/"))
            throw new IOException("Invalid Xray endpoint");
        JSONObject user = new JSONObject().put("id", profile.getString("id"))
                .put("encryption", "none");
        JSONObject stream = new JSONObject().put("security", "tls")
                .put("tlsSettings", new JSONObject().put("serverName", server));
        JSONObject transport = new JSONObject().put("host", server).put("path", path);
        if (webSocket) stream.put("network", "ws").put("wsSettings", transport);
        else stream.put("network", "xhttp")
                .put("xhttpSettings", transport.put("mode", "packet-up"));
        JSONObject outbound = new JSONObject()
                .put("protocol", "vless")
                .put("streamSettings", stream)
                .put("settings", new JSONObject().put("vnext", new JSONArray()
                        .put(new JSONObject().put("address", server).put("port", 443)
                                .put("users", new JSONArray().put(user)))));
        return tunConfig(fd, outbound);
    }

    private static JSONObject tunConfig(int fd, JSONObject outbound) throws Exception {
        // The fd is passed through the env entry as a string, and the tun inbound uses the same
        // 1280 MTU as the VPN builder.
        return new JSONObject()
                .put("env", new JSONObject().put("xray.tun.fd", Integer.toString(fd)))
                .put("log", new JSONObject().put("loglevel", "none"))
                .put("inbounds", new JSONArray()
                        .put(new JSONObject().put("protocol", "tun")
                                .put("settings", new JSONObject().put("name", "VBT").put("mtu", 1280))))
                .put("outbounds", new JSONArray().put(outbound));
    }

    private static void run(String method, JSONObject payload) throws Exception {
        // Every LibXray call goes through this envelope, and any reply lacking success=true
        // becomes an IOException naming the method.
        JSONObject envelope = new JSONObject()
                .put("apiVersion", 3)
                .put("method", method)
                .put("payload", payload);
        if (!new JSONObject(LibXray.invoke(envelope.toString())).optBoolean("success"))
            throw new IOException("Xray engine rejected " + method);
    }

    private void finish() {
        // The dialer object is closed on the main thread, where it was created, while the native
        // browser dialer is stopped here on io.
        if (browserStarted) {
            main.post(() -> {
                if (browser != null) {
                    browser.close();
                    browser = null;
                }
            });
            LibXray.stopBrowserDialer();
            browserStarted = false;
        }
        if (coreStarted) {
            // Stop errors are ignored so the rest of the cleanup still runs.
            try { run("stopXray", new JSONObject()); } catch (Exception | LinkageError ignore) {}
            coreStarted = false;
        }
        removeMetricsSocket();
        if (naiveProxy != null) {
            naiveProxy.close();
            naiveProxy = null;
        }
        if (checkSocket != null) {
            checkSocket.delete();
            checkSocket = null;
        }
        try { LibXray.resetDNS(); } catch (LinkageError ignore) {}
        // The TUN descriptor is closed last, after the core that used its fd has been stopped.
        if (tun != null) {
            try { tun.close(); } catch (IOException ignore) {}
            tun = null;
        }
    }

    private void send(int what) {
        // Sends nothing once closed or before any START has set a callback.
        if (callback == null || closed) return;
        try { callback.send(Message.obtain(null, what)); }
        catch (RemoteException ignore) { stopEngine(); }
    }

    /**
     * Synchronized because both the main thread and io call it. finish is queued before shutdown,
     * so it still runs, while shutdown cancels the periodic probe and metrics tasks.
     */
    private synchronized void stopEngine() {
        if (closed) return;
        closed = true;
        io.execute(this::finish);
        io.shutdown();
    }

    @Override
    public void onRevoke() {
        // FAILED is sent before stopEngine, because send does nothing once closed is set.
        send(FAILED);
        stopEngine();
    }

    @Override
    public void onDestroy() {
        stopEngine();
        super.onDestroy();
    }
}
