/*
 * STAND-IN for the VPN service's HTTPS API (https://service.example/api/v1/mobile and the speed-test
 * host https://speed.example/api/v1/mobile/speed-test/), which can't be had here. It serves the
 * calls that the app makes from state kept per bearer token and from data.json beside it
 * (representatives, one-use activation codes with their lengths, protocols with their host labels,
 * servers with flags, country codes and endpoints, the lowest app build accepted), and answers the
 * AmneziaWG stand-in's handshake datagrams on the endpoints that the data marks up. As the OpenVPN
 * server of the profiles' host (TCP 1414, UDP 1199) it speaks the executable stand-in's line
 * protocol (stubs/native/libovpnexec.so): a user and password that /protocol/openvpn_* gave an
 * account whose subscription runs get the account's address and DNS, any other AUTH_FAILED, each
 * reply signed with the nonce by the certificate's key; a PING gets PONG. As the CONNECT server of
 * the naive and trusttunnel hosts (TLS on 127.0.0.1, at data.json's connect_port) it takes a
 * CONNECT whose Proxy-Authorization carries a user and password that /protocol/<p> gave for the
 * host that the client names (SNI) to an account whose subscription runs (407 otherwise): to
 * tunnel-server.example:80 it answers itself (GET /healthz: 308 to https://tunnel-server.example/
 * healthz), any other target it dials and relays. Each call, attempt and CONNECT it answers is
 * logged on its output.
 * Run: java -cp <org.robolectric:android-all jar, for org.json> stubs/service/ServiceStandIn.java
 *      stubs/service/data.json target/stand-in/server.jks
 * (HTTPS on 127.0.0.1:443; the app's JVM maps the names with stubs/service/hosts.)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceStandIn {
    private static final String ROOT = "/api/v1/mobile";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static JSONObject data;
    private static String certificate;
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Set<String> usedCodes = new HashSet<>();
    private static final Map<String, Lease> leases = new HashMap<>();
    /** The account of each user name that a protocol profile gave, under its host: "host user". */
    private static final Map<String, Account> issued = new HashMap<>();
    private static PrivateKey key;
    private static int nextAccount = 1001, nextConnection = 1, nextRequest = 1;

    /** What the service keeps for one install (bearer token). */
    private static final class Account {
        final int number = nextAccount++;
        final String secret = random(32);
        long expiresAt;
        JSONObject request;
        final List<JSONObject> connections = new ArrayList<>();
        String ticket;
    }

    private static final class Lease {
        final Account account;
        long lastReport = System.currentTimeMillis();
        boolean stopped;

        Lease(Account account) {
            this.account = account;
        }
    }

    /** A reply that ends a call with a non-2xx status and {"error": code}. */
    private static final class Failure extends Exception {
        final int status;
        final JSONObject body;

        Failure(int status, String code) throws Exception {
            this.status = status;
            this.body = new JSONObject().put("error", code);
        }
    }

    public static void main(String[] args) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream input = new FileInputStream(args[1])) {
            keys.load(input, "changeit".toCharArray());
        }
        certificate = Base64.getMimeEncoder().encodeToString(keys.getCertificate("server").getEncoded());
        key = (PrivateKey) keys.getKey("server", "changeit".toCharArray());
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", ServiceStandIn::exchange);
        server.start();
        peer(data.getJSONObject("dedicated"));
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) peer(servers.getJSONObject(i));
        openVpn();
        ServerSocket proxy = tls.getServerSocketFactory().createServerSocket(data.getInt("connect_port"), 50,
                InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel((SSLSocket) client)).start();
                } catch (Exception ignored) {
                }
            }
        }).start();
        System.out.println("service stand-in listening on 127.0.0.1:443");
    }

    /** Answers each handshake datagram on an endpoint that is marked up. */
    private static void peer(JSONObject server) throws Exception {
        if (!server.getBoolean("up")) return;
        String endpoint = server.getString("endpoint");
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(endpoint.substring(endpoint.lastIndexOf(':') + 1))));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1500];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] answer = ("handshake response " + endpoint).getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
        });
        thread.setDaemon(false);
        thread.start();
    }

    /** The OpenVPN server: a thread per TCP connection, one for all datagrams. */
    private static void openVpn() throws Exception {
        ServerSocket tcp = new ServerSocket(1414, 16, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = tcp.accept();
                    new Thread(() -> {
                        try (client) {
                            BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream(),
                                    StandardCharsets.US_ASCII));
                            for (String line; (line = lines.readLine()) != null; )
                                client.getOutputStream().write((openVpn(line, "tcp4") + "\n").getBytes(StandardCharsets.US_ASCII));
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (Exception ignored) {
                }
            }
        }).start();
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1199));
        new Thread(() -> {
            byte[] buffer = new byte[1500];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    byte[] answer = (openVpn(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).trim(),
                            "udp4") + "\n").getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /** Answers one line: "AUTH nonce user password" or "PING". */
    private static String openVpn(String line, String transport) throws Exception {
        String[] words = line.split(" ");
        if (words[0].equals("PING")) return "PONG";
        Account account = holder(data.getJSONObject("protocols").getString("openvpn_tcp") + ".vpnservice.example",
                words[2], words[3]);
        String reply = account == null ? "AUTH_FAILED"
                : "PUSH 10.8." + account.number % 250 + ".2 255.255.255.0 10.8." + account.number % 250 + ".1";
        log("OPENVPN", transport + " " + words[2], reply.equals("AUTH_FAILED") ? 401 : 200, "");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update((words[1] + " " + reply).getBytes(StandardCharsets.US_ASCII));
        return reply + " " + Base64.getEncoder().encodeToString(signature.sign());
    }

    /** The account that a protocol profile for the host gave this user and password, while its subscription runs. */
    private static synchronized Account holder(String host, String user, String password) {
        Account account = issued.get(host + " " + user);
        return account != null && account.secret.equals(password) && account.expiresAt > System.currentTimeMillis()
                ? account : null;
    }

    private static void tunnel(SSLSocket client) {
        try (client) {
            InputStream input = client.getInputStream();
            OutputStream output = client.getOutputStream();
            String[] request = line(input).split(" ");
            String credentials = ":";
            for (String header; !(header = line(input)).isEmpty(); ) {
                if (header.regionMatches(true, 0, "Proxy-Authorization: Basic ", 0, 27))
                    credentials = new String(Base64.getDecoder().decode(header.substring(27).trim()), StandardCharsets.UTF_8);
            }
            String host = ((SNIHostName) ((ExtendedSSLSession) client.getSession()).getRequestedServerNames().get(0)).getAsciiName();
            int colon = credentials.indexOf(':');
            boolean allowed = holder(host, credentials.substring(0, colon), credentials.substring(colon + 1)) != null;
            int status = !request[0].equals("CONNECT") ? 405 : allowed ? 200 : 407;
            log("CONNECT", request[1], status, " host=" + host);
            output.write(("HTTP/1.1 " + status + (status == 200 ? " Connection Established" : " Refused\r\nContent-Length: 0")
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (status != 200) return;
            if (request[1].equals("tunnel-server.example:80")) {
                boolean health = line(input).startsWith("GET /healthz ");
                while (!line(input).isEmpty()) {
                }
                output.write(((health ? "HTTP/1.1 308 Permanent Redirect\r\nLocation: https://tunnel-server.example/healthz"
                        : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int port = request[1].lastIndexOf(':');
            try (Socket target = new Socket(request[1].substring(0, port), Integer.parseInt(request[1].substring(port + 1)))) {
                new Thread(() -> {
                    try (target) {
                        input.transferTo(target.getOutputStream());
                    } catch (Exception ended) {
                    }
                }).start();
                target.getInputStream().transferTo(output);
            }
        } catch (Exception ended) {
        }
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

    private static void exchange(HttpExchange exchange) {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        String note = "";
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int build = Integer.parseInt(header(exchange, "X-VBT-App-Build", "0"));
            if (build < data.getInt("min_build")) {
                Failure update = new Failure(426, "update_required");
                update.body.put("update", new JSONObject().put("build", data.getInt("min_build"))
                        .put("url", "https://service.example/android"));
                throw update;
            }
            if (path.startsWith(ROOT + "/speed-test/") && !path.endsWith("/start")) {
                speed(exchange, method, path, body);
                return;
            }
            JSONObject request = body.length == 0 ? new JSONObject()
                    : new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (path.equals(ROOT + "/connection-details")) {
                JSONObject details = request.optJSONObject("details");
                note = " ref=" + request.optString("ref") + " sequence=" + request.optInt("sequence")
                        + (details == null ? "" : " phase=" + details.optString("phase") + " finished=" + details.optBoolean("finished"));
            } else if (path.equals(ROOT + "/alternate")) {
                note = " operation=" + request.optString("operation") + " stop=" + request.optBoolean("stop");
            }
            reply = call(exchange, method, path.substring(ROOT.length()), request).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Failure failure) {
            status = failure.status;
            reply = failure.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 400;
            reply = "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        // Logged before the reply goes out, so a client that has its answer finds the call logged.
        log(method, path, status, note);
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply);
            }
        } catch (Exception ignored) {
        }
    }

    private static synchronized void log(String method, String path, int status, String note) {
        System.out.println(method + " " + path + " " + status + note);
        System.out.flush();
    }

    private static String header(HttpExchange exchange, String name, String fallback) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? fallback : value;
    }

    private static synchronized JSONObject call(HttpExchange exchange, String method, String path,
                                                JSONObject request) throws Exception {
        if (path.equals("/representative") && method.equals("GET")) {
            String query = exchange.getRequestURI().getQuery();
            return representative(query == null ? "" : query.replaceFirst("^code=", ""));
        }
        String authorization = header(exchange, "Authorization", "");
        if (!authorization.matches("Bearer [A-Za-z0-9_-]{16,}")) throw new Failure(401, "unauthorized");
        Account account = accounts.computeIfAbsent(authorization.substring(7), token -> new Account());
        switch (method + " " + path) {
            case "POST /requests": {
                JSONObject representative = representative(request.getString("code"));
                if (request.optString("name").trim().isEmpty()) throw new Failure(400, "name_required");
                account.request = new JSONObject().put("id", nextRequest++).put("representative", representative)
                        .put("name", request.getString("name")).put("platform", request.optString("platform"))
                        .put("status", "pending");
                return account.request;
            }
            case "POST /activate": {
                String code = request.getString("code");
                JSONObject codes = data.getJSONObject("activation_codes");
                if (!codes.has(code)) throw new Failure(404, "invalid_code");
                if (!usedCodes.add(code)) throw new Failure(409, "code_used");
                account.expiresAt = Math.max(account.expiresAt, System.currentTimeMillis())
                        + codes.getLong(code) * 1000L;
                return new JSONObject().put("expires_at", account.expiresAt / 1000L);
            }
            case "GET /status":
                return status(account);
            case "GET /profile":
                subscribed(account);
                return new JSONObject().put("configuration",
                        configuration(account, data.getJSONObject("dedicated").getString("endpoint")));
            case "POST /alternate":
                subscribed(account);
                return alternate(account, request);
            case "POST /connections":
                return event(account, request);
            case "GET /connections":
                return history(account, exchange.getRequestURI().getQuery());
            case "POST /connection-details":
                request.getString("ref");
                request.getInt("sequence");
                request.getJSONObject("details");
                return new JSONObject().put("saved", true);
            case "POST /speed-test/start":
                account.ticket = random(24);
                return new JSONObject().put("ticket", account.ticket).put("bytes", data.getInt("speed_test_bytes"));
            default:
                if (method.equals("POST") && path.startsWith("/protocol/")) {
                    subscribed(account);
                    return new JSONObject().put("profile", protocol(account, path.substring(10)));
                }
                throw new Failure(404, "not_found");
        }
    }

    private static JSONObject representative(String code) throws Exception {
        JSONArray representatives = data.getJSONArray("representatives");
        for (int i = 0; i < representatives.length(); i++) {
            if (representatives.getJSONObject(i).getString("code").equals(code)) return representatives.getJSONObject(i);
        }
        throw new Failure(404, "unknown_representative");
    }

    /** Ends a call that needs a running subscription; an expired one may be renewed by a new request. */
    private static void subscribed(Account account) throws Exception {
        if (account.expiresAt == 0) throw new Failure(403, "no_subscription");
        if (account.expiresAt <= System.currentTimeMillis()) {
            Failure expired = new Failure(403, "subscription_expired");
            expired.body.put("can_request_new_subscription", true);
            throw expired;
        }
    }

    private static JSONObject status(Account account) throws Exception {
        if (account.expiresAt == 0) {
            return new JSONObject().put("status", account.request == null ? "none" : "pending")
                    .put("dedicated_available", false).put("protocols", new JSONArray()).put("servers", new JSONArray());
        }
        subscribed(account);
        JSONArray protocols = new JSONArray();
        for (java.util.Iterator<String> ids = data.getJSONObject("protocols").keys(); ids.hasNext(); ) {
            String id = ids.next();
            protocols.put(new JSONObject().put("id", id).put("available", true));
        }
        JSONArray servers = new JSONArray();
        JSONArray all = data.getJSONArray("servers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject server = all.getJSONObject(i);
            servers.put(new JSONObject().put("id", server.getInt("id")).put("label", server.getString("label"))
                    .put("flag", server.getString("flag")).put("country_code", server.getString("country_code")));
        }
        return new JSONObject().put("status", "active").put("expires_at", account.expiresAt / 1000L)
                .put("dedicated_available", data.getJSONObject("dedicated").getBoolean("up"))
                .put("protocols", protocols).put("servers", servers);
    }

    /** An AmneziaWG profile in the INI form that the app's Profile.parse reads. */
    private static String configuration(Account account, String endpoint) {
        return "[Interface]\nPrivateKey = " + key() + "\nAddress = 10.66." + account.number % 250 + ".2/32\n"
                + "DNS = 1.1.1.1, 1.0.0.1\nMTU = 1420\nJc = 4\nJmin = 40\nJmax = 70\n\n"
                + "[Peer]\nPublicKey = " + key() + "\nAllowedIPs = 0.0.0.0/0, ::/0\n"
                + "Endpoint = " + endpoint + "\nPersistentKeepalive = 25\n";
    }

    private static String key() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    private static JSONObject alternate(Account account, JSONObject request) throws Exception {
        if (request.getString("operation").equals("usage")) {
            Lease lease = leases.get(request.getString("lease"));
            // A lease lapses when no usage report came within its length.
            if (lease == null || lease.account != account || lease.stopped
                    || System.currentTimeMillis() - lease.lastReport > data.getLong("lease_seconds") * 1000L)
                throw new Failure(410, "lease_expired");
            lease.lastReport = System.currentTimeMillis();
            lease.stopped = request.getBoolean("stop");
            return new JSONObject().put("active", !lease.stopped);
        }
        int chosen = request.getInt("server_id");
        JSONArray candidates = new JSONArray();
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if (chosen == 0 || server.getInt("id") == chosen) {
                candidates.put(new JSONObject(server.toString()).put("up", (Object) null));
            }
        }
        if (candidates.length() == 0) throw new Failure(404, "unknown_server");
        String lease = random(18);
        leases.put(lease, new Lease(account));
        return new JSONObject().put("lease", lease)
                .put("configuration", configuration(account, candidates.getJSONObject(0).getString("endpoint")))
                .put("candidates", candidates)
                .put("report_interval_seconds", data.getInt("report_interval_seconds"))
                .put("lease_seconds", data.getInt("lease_seconds"));
    }

    private static JSONObject protocol(Account account, String protocol) throws Exception {
        JSONObject protocols = data.getJSONObject("protocols");
        boolean browser = protocol.equals("xray_browser") && protocols.has("xray");
        if (!protocols.has(protocol) && !browser) throw new Failure(404, "unknown_protocol");
        String host = protocols.optString(protocol, protocols.optString("xray")) + ".vpnservice.example";
        String user = "vbt-" + account.number + "-" + hex(8);
        issued.put(host + " " + user, account);
        if (protocol.startsWith("openvpn")) {
            return new JSONObject().put("host", host).put("username", user).put("password", account.secret)
                    .put("ca", "-----BEGIN CERTIFICATE-----\n" + certificate + "\n-----END CERTIFICATE-----\n")
                    .put("tls_crypt", "-----BEGIN OpenVPN Static key V1-----\n" + hex(128).replaceAll("(.{32})", "$1\n")
                            + "-----END OpenVPN Static key V1-----\n")
                    .put("server_name", "ovpn-server");
        }
        if (protocol.equals("naiveproxy") || protocol.equals("trusttunnel")) {
            return new JSONObject().put("transport", protocol).put("host", host).put("port", data.getInt("connect_port"))
                    .put("username", user).put("password", account.secret);
        }
        String path = protocol.equals("xray_websocket") ? "/connect/vbt-ws/" : "/connect/vbt/";
        return new JSONObject().put("host", host).put("id", UUID.randomUUID().toString())
                .put("path", path + account.secret + "/");
    }

    private static JSONObject event(Account account, JSONObject request) throws Exception {
        String ref = request.getString("ref"), event = request.getString("event");
        long now = System.currentTimeMillis() / 1000L;
        if (event.equals("start")) {
            account.connections.add(new JSONObject().put("id", nextConnection++).put("ref", ref).put("started_at", now));
            return new JSONObject().put("recorded", true);
        }
        if (!event.equals("stop")) throw new Failure(400, "unknown_event");
        for (JSONObject connection : account.connections) {
            if (connection.getString("ref").equals(ref)) {
                connection.put("stopped_at", now);
                return new JSONObject().put("recorded", true);
            }
        }
        throw new Failure(404, "unknown_connection");
    }

    /** Ten connections a page, newest first; before names the oldest shown when more are left. */
    private static JSONObject history(Account account, String query) throws Exception {
        long before = query != null && query.matches("before=[0-9]+") ? Long.parseLong(query.substring(7)) : Long.MAX_VALUE;
        JSONArray page = new JSONArray();
        long next = 0;
        for (int i = account.connections.size() - 1; i >= 0; i--) {
            JSONObject connection = account.connections.get(i);
            if (connection.getLong("id") >= before) continue;
            if (page.length() == 10) break;
            page.put(connection);
            next = i > 0 ? connection.getLong("id") : 0;
        }
        return new JSONObject().put("connections", page).put("before", next);
    }

    /** The speed host: each call must carry the ticket that the account was last given. */
    private static void speed(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        String operation = path.substring(path.lastIndexOf('/') + 1);
        String authorization = header(exchange, "Authorization", "");
        Account account;
        synchronized (ServiceStandIn.class) {
            account = accounts.get(authorization.replaceFirst("^Bearer ", ""));
        }
        if (account == null || account.ticket == null || !account.ticket.equals(header(exchange, "X-VBT-Speed-Ticket", "")))
            throw new Failure(403, "invalid_ticket");
        byte[] reply = switch (operation) {
            case "ping" -> new byte[0];
            case "download" -> new byte[data.getInt("speed_test_bytes")];
            case "upload" -> new JSONObject().put("bytes", body.length).toString().getBytes(StandardCharsets.UTF_8);
            default -> throw new Failure(404, "not_found");
        };
        if (operation.equals("download")) RANDOM.nextBytes(reply);
        log(method, path, 200, "");
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply);
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b));
        return text.toString();
    }
}
