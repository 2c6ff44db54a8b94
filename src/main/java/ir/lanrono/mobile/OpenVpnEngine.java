/*
 * Runs an OpenVPN client binary as a child process and drives it over its management interface on
 * a Unix-domain socket, turning its callbacks into an Android VPN tun interface. The constructor
 * picks transport and port, then starts a background thread. That thread validates the profile,
 * pipes a generated configuration through stdin, accepts the binary's management connection and
 * handles each line until end of stream or close. Status flags, traffic and addresses are volatile
 * fields that other threads poll through the getters. Sockets, process and tun are guarded by the
 * instance lock shared with close. close is idempotent and may run on any thread, including the
 * reader.
 */
package ir.lanrono.mobile;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class OpenVpnEngine implements ProtocolEngine {
    private final VpnService vpn;
    private final JSONObject profile;
    private final String transport;
    private final int port;
    /**
     * A unique per-engine path for the management socket, deleted in close.
     */
    private final File socketFile;
    /**
     * Filled from DNSSERVER and DNS6SERVER callbacks without duplicates, and read when the tun
     * interface is built.
     */
    private final List<String> dns = new ArrayList<>();
    private LocalSocket bound;
    private LocalServerSocket socket;
    private LocalSocket management;
    private ParcelFileDescriptor tun;
    private Process process;
    private String ipv4;
    private int prefix4;
    private String ipv6;
    /**
     * Stays empty until establish records the interface addresses.
     */
    private volatile List<String> tunnelAddresses = Collections.emptyList();
    /**
     * Starts at 1280 and is overwritten by IFCONFIG or IFCONFIG6 arguments.
     */
    private int mtu = 1280;
    private volatile boolean closed;
    private volatile boolean ready;
    private volatile boolean failed;
    private volatile ProtocolEngine.Traffic traffic;
    /**
     * The last raw counters from OpenVPN, used only on the reader thread to compute deltas.
     */
    private long previousReceived;
    private long previousSent;
    private volatile String destination;

    @Override public ProtocolEngine.Traffic traffic() { return traffic; }
    @Override public boolean ready() { return ready; }
    @Override public boolean failed() { return failed; }
    @Override public String destination() { return destination; }
    @Override public List<String> tunnelAddresses() { return tunnelAddresses; }

    /**
     * Any other protocol throws before the thread starts. Otherwise the constructor returns at
     * once, and progress shows only through ready, failed and traffic.
     */
    OpenVpnEngine(VpnService vpn, String protocol, JSONObject profile) {
        this.vpn = vpn;
        this.profile = profile;
        if ("openvpn_tcp".equals(protocol)) {
            transport = "tcp4-client";
            port = 1414;
        } else if ("openvpn_udp".equals(protocol)) {
            transport = "udp4";
            port = 1199;
        } else throw new IllegalArgumentException("Unsupported VPN protocol");
        socketFile = new File(vpn.getCacheDir(),
                "ovpn-" + UUID.randomUUID().toString().substring(0, 8));
        new Thread(this::run, "vbt-openvpn").start();
    }

    private void run() {
        try {
            if (!ProtocolEngine.validHost(profile.getString("host"))
                    || !profile.getString("username").matches("vbt-[1-9][0-9]{0,5}-[a-f0-9]{16}")
                    || !profile.getString("password").matches("[A-Za-z0-9_-]{43}")) {
                throw new IOException("Invalid OpenVPN profile");
            }
            String configuration = config();
            // Holding the lock means a concurrent close either sees the socket and process and
            // tears them down, or this block sees closed and stops.
            synchronized (this) {
                if (closed) return;
                bound = new LocalSocket();
                // Binding a LocalSocket to a filesystem path and wrapping its descriptor gives a
                // server socket at a real file path that the binary can connect to.
                bound.bind(new LocalSocketAddress(socketFile.getAbsolutePath(),
                        LocalSocketAddress.Namespace.FILESYSTEM));
                socket = new LocalServerSocket(bound.getFileDescriptor());
                File executable = new File(vpn.getApplicationInfo().nativeLibraryDir,
                        "libovpnexec.so");
                File nullFile = new File("/dev/null");
                // OpenVPN reads its configuration from stdin and connects out to the socket as the
                // management client. It waits in hold and asks for credentials over management.
                ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath(),
                        "--config", "/dev/stdin", "--management", socketFile.getAbsolutePath(),
                        "unix", "--management-client", "--management-hold",
                        "--management-query-passwords")
                        .redirectOutput(nullFile).redirectError(nullFile);
                // Lets the binary load shared libraries from the native library directory it sits
                // in.
                builder.environment().put("LD_LIBRARY_PATH", executable.getParent());
                process = builder.start();
                // Closing stdin marks the end of the configuration.
                try (OutputStream output = process.getOutputStream()) {
                    output.write(configuration.getBytes(StandardCharsets.US_ASCII));
                }
            }
            // accept blocks outside the lock so close is not held up while OpenVPN connects.
            LocalSocket accepted = socket.accept();
            synchronized (this) {
                // close ran before this socket was stored, so close would never see it; it is
                // closed here instead.
                if (closed) { accepted.close(); return; }
                management = accepted;
            }
            send("version 3");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    management.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while (!closed && (line = reader.readLine()) != null) handle(line);
            }
            // The stream ended without close being called, which means OpenVPN went away; this
            // counts as a failure.
            if (!closed) { failed = true; close(); }
        } catch (Exception | LinkageError failure) {
            if (!closed) failed = true;
            close();
        } catch (Throwable failure) {
            if (!closed) failed = true;
            close();
            throw failure;
        }
    }

    private String config() throws Exception {
        String certificate = profile.getString("ca");
        String key = profile.getString("tls_crypt");
        // The character classes leave out '<' and other symbols, so neither block can end its
        // inline tag early or add configuration lines. server_name is likewise limited to
        // lowercase letters, digits and hyphens.
        if (!certificate.matches("(?s)-----BEGIN CERTIFICATE-----[A-Za-z0-9+/=\\r\\n]+-----END CERTIFICATE-----\\s*")
                || !key.matches("(?s)-----BEGIN OpenVPN Static key V1-----[A-Fa-f0-9\\r\\n]+-----END OpenVPN Static key V1-----\\s*")) {
            throw new IOException("Invalid VPN credentials");
        }
        String serverName = profile.getString("server_name");
        if (!serverName.matches("[a-z0-9-]+")) {
            throw new IOException("Invalid OpenVPN server identity");
        }
        // auth-user-pass has no file, so together with --management-query-passwords OpenVPN asks
        // for credentials over management, and handle answers.
        return "client\n"
                + "dev tun\n"
                + "tun-mtu 1280\n"
                + "proto " + transport + "\n"
                + "remote " + profile.getString("host") + " " + port + "\n"
                + "nobind\n"
                + "remote-cert-tls server\n"
                + "verify-x509-name " + serverName + " name\n"
                + "auth-user-pass\n"
                + "auth-nocache\n"
                + "persist-key\n"
                + "persist-tun\n"
                + "verb 2\n"
                + "<ca>\n" + certificate.trim() + "\n</ca>\n"
                + "<tls-crypt>\n" + key.trim() + "\n</tls-crypt>\n";
    }

    /**
     * The hold is released only after state notifications and one-second byte counts are turned
     * on, so no early events are missed.
     */
    private void handle(String line) throws Exception {
        if (line.startsWith(">HOLD:")) {
            send("state on");
            send("bytecount 1");
            send("hold release");
        } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
            send("username 'Auth' " + profile.getString("username"));
            send("password 'Auth' " + profile.getString("password"));
        } else if (line.startsWith(">PASSWORD:Verification Failed")
                || line.contains(",AUTH_FAILED,")) {
            failed = true;
            close();
        } else if (line.startsWith(">BYTECOUNT:")) {
            recordTraffic(line.substring(">BYTECOUNT:".length()));
        } else if (line.startsWith(">STATE:")) {
            // ready follows the latest state, so any state other than CONNECTED,SUCCESS clears it.
            ready = line.contains(",CONNECTED,SUCCESS,");
            if (ready) {
                String[] fields = line.split(",", -1);
                if (fields.length > 5 && fields[4].matches("[A-Fa-f0-9.:]+")
                        && fields[5].matches("[0-9]{1,5}")) {
                    destination = (fields[4].contains(":") ? "[" + fields[4] + "]" : fields[4])
                            + ":" + fields[5];
                }
            }
        } else if (line.startsWith(">NEED-OK:")) {
            need(line);
        } else if (line.startsWith("PROTECTFD: ")) {
            protectRemote();
        }
    }

    /**
     * Adds deltas to running totals. When a counter falls below its previous value, the whole new
     * value counts as the delta: 1000 then 1500 adds 500, and a later 200 adds 200. A fresh
     * Traffic object is published each time, so readers always see a matching pair.
     */
    private void recordTraffic(String counters) {
        String[] fields = counters.split(",", -1);
        if (fields.length != 2) return;
        try {
            long received = Long.parseLong(fields[0]);
            long sent = Long.parseLong(fields[1]);
            if (received < 0 || sent < 0) return;
            Traffic previous = traffic;
            long receivedDelta = received < previousReceived ? received
                    : received - previousReceived;
            long sentDelta = sent < previousSent ? sent : sent - previousSent;
            previousReceived = received;
            previousSent = sent;
            traffic = new Traffic((previous == null ? 0 : previous.received) + receivedDelta,
                    (previous == null ? 0 : previous.sent) + sentDelta);
        } catch (NumberFormatException ignored) {
        }
    }

    private void need(String line) throws Exception {
        int start = line.indexOf('\'');
        int end = line.indexOf('\'', start + 1);
        int colon = line.indexOf(':', end + 1);
        if (start < 0 || end < 0 || colon < 0) throw new IOException("Invalid management callback");
        String category = line.substring(start + 1, end);
        String[] arguments = line.substring(colon + 1).trim().split("\\s+");
        switch (category) {
            case "IFCONFIG":
                ipv4 = arguments[0];
                prefix4 = arguments[3].equals("subnet") ? prefix(arguments[1]) : 32;
                mtu = Integer.parseInt(arguments[2]);
                accepted(category);
                return;
            case "IFCONFIG6":
                // The first argument keeps its "/length" suffix, which establish splits off.
                ipv6 = arguments[0];
                if (arguments.length > 1) mtu = Integer.parseInt(arguments[1]);
                accepted(category);
                return;
            case "DNSSERVER":
            case "DNS6SERVER":
                if (!dns.contains(arguments[0])) dns.add(arguments[0]);
                accepted(category);
                return;
            case "PERSIST_TUN_ACTION":
                // This is answered with OPEN_BEFORE_CLOSE instead of ok.
                send("needok '" + category + "' OPEN_BEFORE_CLOSE");
                return;
            case "PROTECTFD":
                protectRemote();
                accepted(category);
                return;
            case "OPENTUN":
                // establish builds the interface. A duplicate is kept in tun for close, and the
                // original descriptor goes to OpenVPN as ancillary data with the acknowledgement.
                // The local original is then always closed.
                ParcelFileDescriptor descriptor = establish();
                try {
                    if (descriptor == null) throw new IOException("VPN permission unavailable");
                    synchronized (this) {
                        if (closed) return;
                        // A reopened tunnel replaces and closes the previous interface.
                        if (tun != null) tun.close();
                        tun = ParcelFileDescriptor.dup(descriptor.getFileDescriptor());
                        FileDescriptor[] descriptors = new FileDescriptor[] {
                                descriptor.getFileDescriptor()
                        };
                        // The tun descriptor travels to OpenVPN with the acknowledgement.
                        management.setFileDescriptorsForSend(descriptors);
                        try {
                            accepted(category);
                        } finally {
                            // Clearing the descriptors stops later writes from sending the tun
                            // descriptor again.
                            management.setFileDescriptorsForSend(null);
                        }
                    }
                    return;
                } finally {
                    if (descriptor != null) descriptor.close();
                }
            case "ROUTE":
            case "ROUTE6":
            case "DNSDOMAIN":
                accepted(category);
                return;
            default:
                // Unknown categories are refused rather than left waiting.
                send("needok '" + category + "' cancel");
        }
    }

    /**
     * OpenVPN passes its network socket as ancillary data. protect keeps that socket's traffic out
     * of the tunnel. The received descriptor and its duplicate are both closed afterwards.
     */
    private void protectRemote() throws Exception {
        FileDescriptor[] descriptors = management.getAncillaryFileDescriptors();
        if (descriptors == null || descriptors.length != 1) {
            throw new IOException("Missing socket");
        }
        try (ParcelFileDescriptor socket = ParcelFileDescriptor.dup(descriptors[0])) {
            if (!vpn.protect(socket.getFd())) throw new IOException("Cannot protect OpenVPN socket");
        } finally {
            Os.close(descriptors[0]);
        }
    }

    private void accepted(String category) throws IOException {
        send("needok '" + category + "' ok");
    }

    private static int prefix(String mask) {
        int total = 0;
        for (String octet : mask.split("\\.")) total += Integer.bitCount(Integer.parseInt(octet));
        return total;
    }

    /**
     * Needs IFCONFIG first. All IPv4 and IPv6 traffic is routed into the tunnel. When no IFCONFIG6
     * arrived, a fixed local IPv6 address is assigned so the IPv6 route has an interface address.
     * A null result means VPN permission is not granted.
     */
    private ParcelFileDescriptor establish() {
        if (ipv4 == null) throw new IllegalStateException("OpenVPN address missing");
        VpnService.Builder builder = vpn.new Builder()
                .setSession("VBT · OpenVPN")
                .setMtu(mtu)
                .addAddress(ipv4, prefix4)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0);
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);
        String local6 = ipv6 == null ? "fd9a:6274::2/64" : ipv6;
        String[] fields = local6.split("/", 2);
        builder.addAddress(fields[0], Integer.parseInt(fields[1]));
        tunnelAddresses = Arrays.asList(ipv4 + "/" + prefix4, fields[0] + "/" + fields[1]);
        // Used as the only DNS server when OpenVPN pushed none.
        if (dns.isEmpty()) builder.addDnsServer("1.1.1.1");
        else for (String value : dns) builder.addDnsServer(value);
        return builder.establish();
    }

    /**
     * Commands are newline-terminated ASCII lines written straight to the management socket.
     */
    private void send(String command) throws IOException {
        management.getOutputStream().write((command + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Setting closed first stops the reader loop and the checks in run. Closing the management
     * socket ends the read, and the socket file is removed so the path is not left behind.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        ready = false;
        if (process != null) process.destroyForcibly();
        try { if (management != null) management.close(); } catch (IOException ignored) { }
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
        try { if (bound != null) bound.close(); } catch (IOException ignored) { }
        try { if (tun != null) tun.close(); } catch (IOException ignored) { }
        socketFile.delete();
    }
}
