/*
 * Parses an INI-style profile with one [Interface] section followed by one [Peer] section into an
 * immutable Profile whose settings field is a newline-separated key=value configuration string.
 * parse first collects each section's lines into its own key map. It then checks the address,
 * route and DNS lists and builds settings in a fixed order: private key, optional numeric and
 * on/off interface options, peer replacement, public key, allowed IPs, the endpoint resolved to a
 * numeric address, keepalive and preshared key. Malformed input ends in an
 * IllegalArgumentException, and endpoint resolution can also throw UnknownHostException.
 */
package ir.lanrono.mobile;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Profile {
    /**
     * Each item has passed list(), so it holds only hex digits, dots, colons and slashes.
     */
    final List<String> addresses, routes, dns;
    final int mtu;
    /**
     * configuredEndpoint is the host:port text before resolution, taken from the profile or the
     * dynamic override; resolvedEndpoint is the numeric form written into settings.
     */
    final String settings, configuredEndpoint, resolvedEndpoint;

    private Profile(List<String> addresses, List<String> routes, List<String> dns,
                    int mtu, String settings, String configuredEndpoint, String resolvedEndpoint) {
        this.addresses = addresses;
        this.routes = routes;
        this.dns = dns;
        this.mtu = mtu;
        this.settings = settings;
        this.configuredEndpoint = configuredEndpoint;
        this.resolvedEndpoint = resolvedEndpoint;
    }

    /**
     * With no override, the endpoint comes from the [Peer] Endpoint key.
     */
    static Profile parse(String text) throws UnknownHostException {
        return parse(text, null);
    }

    /**
     * A non-null dynamicEndpoint replaces the Endpoint key's value, but the Endpoint key must
     * still be present.
     */
    static Profile parse(String text, String dynamicEndpoint) throws UnknownHostException {
        Map<String, String> interfaceValues = new LinkedHashMap<>(), peerValues = new LinkedHashMap<>();
        Map<String, String> current = null;
        // "\\R" matches any line-break sequence, so files with LF or CRLF endings parse the same
        // way.
        for (String raw : text.split("\\R")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if ("[Interface]".equals(line)) {
                // [Interface] must be the first section header and may appear only once.
                if (current != null) throw invalid();
                current =interfaceValues;
            } else if ("[Peer]".equals(line)) {
                // [Peer] is accepted only while the current section is Interface, so there is
                // exactly one peer and it comes after Interface.
                if (current != interfaceValues) throw invalid();
                current = peerValues;
            } else {
                int equals = line.indexOf('=');
                // A key line before any header, or with '=' at position 0, is rejected. Only the
                // first '=' splits the line, so Base64 padding survives: "PrivateKey = abc=" gives
                // key "privatekey" and value "abc=".
                if (current == null || equals < 1) throw invalid();
                // Locale.ROOT lowercasing maps "AllowedIPs" to "allowedips" no matter what the
                // device locale is.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(equals + 1).trim();
                // Map.put returns the previous value, so a key repeated within one section fails,
                // as does an empty value.
                if (!key.matches("[a-z][a-z0-9_]*") || value.isEmpty() || current.put(key, value) != null)
                    throw invalid();
            }
        }

        List<String> addresses = list(interfaceValues.get("address"));
        List<String> routes = list(peerValues.get("allowedips"));
        List<String> dns = list(interfaceValues.get("dns"));
        // Address, AllowedIPs, DNS and Endpoint are mandatory; the two public/private keys are
        // checked later inside hex().
        if (addresses.isEmpty() || routes.isEmpty() || dns.isEmpty() || !peerValues.containsKey("endpoint"))
            throw invalid();
        // A missing MTU defaults to 1280; non-numeric text throws NumberFormatException, which is
        // itself an IllegalArgumentException.
        int mtu = Integer.parseInt(interfaceValues.getOrDefault("mtu", "1280"));
        if (mtu < 1280 || mtu > 1500) throw invalid();

        // Interface-level lines are written first; every peer-level line (allowed_ip, endpoint,
        // keepalive, preshared_key) comes after public_key.
        StringBuilder uapi = new StringBuilder();
        uapi.append("private_key=").append(hex(interfaceValues.get("privatekey"))).append('\n');
        for (String key : new String[]{"jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4"}) {
            String value = interfaceValues.get(key);
            if (value == null) continue;
            // The value must be one number of 1–10 digits or a range such as "10-50"; it is copied
            // verbatim with no numeric bounds.
            if (!value.matches("[0-9]{1,10}(-[0-9]{1,10})?")) throw invalid();
            uapi.append(key).append('=').append(value).append('\n');
        }
        for (String[] flag : new String[][]{{"randomtrailers", "random_trailers"}, {"disablecookies", "disable_cookies"}}) {
            String value = interfaceValues.get(flag[0]);
            if (value == null) continue;
            // Only lowercase "on" or "off" is accepted, and it is written as a boolean:
            // "RandomTrailers = on" becomes "random_trailers=true".
            if (!"on".equals(value) && !"off".equals(value)) throw invalid();
            uapi.append(flag[1]).append('=').append("on".equals(value)).append('\n');
        }
        uapi.append("replace_peers=true\n").append("public_key=")
                .append(hex(peerValues.get("publickey"))).append('\n');
        for (String route : routes) uapi.append("allowed_ip=").append(route).append('\n');

        String configuredEndpoint = dynamicEndpoint == null
                ? peerValues.get("endpoint") : dynamicEndpoint;
        String endpoint = resolveEndpoint(configuredEndpoint);
        uapi.append("endpoint=").append(endpoint).append('\n');
        String keepAlive = peerValues.get("persistentkeepalive");
        if (keepAlive != null) {
            // The value is 1–5 digits, so up to 99999; it is copied verbatim.
            if (!keepAlive.matches("[0-9]{1,5}")) throw invalid();
            uapi.append("persistent_keepalive_interval=")
                    .append(keepAlive).append('\n');
        }
        // The preshared key is optional, but when present it must also decode to 32 bytes.
        if (peerValues.containsKey("presharedkey"))
            uapi.append("preshared_key=").append(hex(peerValues.get("presharedkey"))).append('\n');
        return new Profile(addresses, routes, dns, mtu, uapi.toString(), configuredEndpoint, endpoint);
    }

    private static String resolveEndpoint(String value) throws UnknownHostException {
        // lastIndexOf keeps IPv6 colons in the host: "[2001:db8::1]:51820" splits into
        // "[2001:db8::1]" and 51820. A separator at or below 0 means no colon or an empty host.
        int separator = value.lastIndexOf(':');
        if (separator <= 0) throw invalid();
        String host = value.substring(0, separator);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        // A non-numeric port throws NumberFormatException.
        int port = Integer.parseInt(value.substring(separator + 1));
        if (port < 1 || port > 65535) throw invalid();
        // A literal address is parsed directly; a hostname is looked up, and failure throws
        // UnknownHostException.
        InetAddress address = InetAddress.getByName(host);
        String numeric = address.getHostAddress();
        // IPv6 results are bracketed again so the trailing ":port" stays unambiguous.
        if (address instanceof Inet6Address) numeric = "[" + numeric + "]";
        return numeric + ":" + port;
    }

    private static List<String> list(String value) {
        List<String> result = new ArrayList<>();
        if (value == null) return result;
        for (String part : value.split(",")) {
            String item = part.trim();
            if (!item.matches("[0-9a-fA-F.:/]+")) throw invalid();
            result.add(item);
        }
        return result;
    }

    private static String hex(String base64) {
        if (base64 == null) throw invalid();
        // The decoder throws IllegalArgumentException on malformed Base64, the same type invalid()
        // produces.
        byte[] bytes = Base64.getDecoder().decode(base64);
        if (bytes.length != 32) throw invalid();
        char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder hex = new StringBuilder(64);
        for (byte value : bytes) {
            // Bytes are signed, so the & 0xf mask keeps only the high nibble after the shift: byte
            // -1 (0xff) gives "ff".
            hex.append(digits[(value >>> 4) & 0xf]).append(digits[value & 0xf]);
        }
        return hex.toString();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid VPN profile");
    }
}
