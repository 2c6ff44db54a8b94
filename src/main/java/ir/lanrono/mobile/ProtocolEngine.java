/*
 * Defines the common contract for tunnel engines plus static helpers that map protocol identifiers
 * to display labels, server-side names and capabilities. Callers poll traffic, ready and failed,
 * then call close. Engines that don't override tunnelAddresses get an empty list, and those that
 * don't override destination get null.
 */
package ir.lanrono.mobile;

import java.util.Collections;
import java.util.List;

interface ProtocolEngine {
    String NAIVE_PROXY = "naiveproxy";
    String TRUST_TUNNEL = "trusttunnel";
    String XRAY_WEBSOCKET = "xray_websocket";
    String XRAY_BROWSER = "xray_browser";

    Traffic traffic();
    boolean ready();
    boolean failed();
    void close();
    default List<String> tunnelAddresses() {
        return Collections.emptyList();
    }

    default String destination() {
        return null;
    }

    /**
     * Unrecognised identifiers are returned unchanged as their own label; a switch on a null
     * String throws NullPointerException.
     */
    static String label(String protocol) {
        switch (protocol) {
            case "openvpn_tcp":
                return "OpenVPN TCP";
            case "openvpn_udp":
                return "OpenVPN UDP";
            case NAIVE_PROXY:
                return "Na\u00EFveProxy";
            case XRAY_BROWSER:
                return "Xray مرورگر";
            case XRAY_WEBSOCKET:
                return "Xray WebSocket مرورگر";
            case TRUST_TUNNEL:
                return "TrustTunnel";
            case "xray":
                return "Xray";
            default:
                return protocol;
        }
    }

    /**
     * Only xray_browser is renamed, to "xray"; xray_websocket and every other value pass through
     * unchanged.
     */
    static String serverProtocol(String protocol) {
        return XRAY_BROWSER.equals(protocol) ? "xray" : protocol;
    }

    static boolean usesConnect(String protocol) {
        return TRUST_TUNNEL.equals(protocol) || NAIVE_PROXY.equals(protocol);
    }

    static boolean usesBrowser(String protocol) {
        return XRAY_BROWSER.equals(protocol) || XRAY_WEBSOCKET.equals(protocol);
    }

    static boolean validHost(String host) {
        // Accepts vpnservice.example itself or exactly one lowercase subdomain label of 1–63
        // characters that neither starts nor ends with a hyphen. "a.vpnservice.example" matches,
        // while "a.b.vpnservice.example" and uppercase names do not.
        return host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)?vpnservice\\.example");
    }

    /**
     * Immutable snapshot of the received and sent counters.
     */
    final class Traffic {
        final long received, sent;
        Traffic(long received, long sent) {
            this.received = received;
            this.sent = sent;
        }
    }
}
