/*
 * Checks Profile.parse on text profiles built by profile(), which fills a fixed Interface section
 * and Peer section and lets a test add lines to either. A valid profile must give an ordered
 * settings string with keys in hex, the address and DNS lists, the MTU, and numeric endpoints.
 * Each invalid variant must make parse throw IllegalArgumentException.
 */
package ir.lanrono.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** Profile.parse's rules: what a dedicated or alternate connection rests on. */
public class ProfileTest {
    /**
     * Thirty-two zero bytes, which appear in the settings as 64 zero hex digits.
     */
    private static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);
    /**
     * The first byte is -1 so the expected hex must begin with ff, which checks that bytes are
     * written as unsigned values.
     */
    private static final String PEER_KEY = Base64.getEncoder().encodeToString(new byte[]{-1, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31});

    private static String profile(String interfaceExtra, String peerExtra) {
        // The leading comment and the CRLF after it check that comments and Windows line ends are
        // accepted.
        return "# comment\r\n[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.0.0.2/32, fd00::2/128\nDNS = 1.1.1.1\n"
                + interfaceExtra + "\n[Peer]\nPublicKey = " + PEER_KEY + "\nAllowedIPs = 0.0.0.0/0, ::/0\n"
                + "Endpoint = 192.0.2.1:51820\n" + peerExtra;
    }

    private static void invalid(String text) {
        assertThrows(IllegalArgumentException.class, () -> Profile.parse(text));
    }

    @Test
    public void buildsTheSettingsInOrder() throws Exception {
        Profile profile = Profile.parse(profile("Jc = 4\nJmin = 10-50\nRandomTrailers = on\nDisableCookies = off",
                "PersistentKeepalive = 25\nPresharedKey = " + KEY));
        String zero = "0".repeat(64);
        // Interface keys come first, in the order written, with on and off turned into true and
        // false; then replace_peers=true, then the peer's keys with each AllowedIPs entry on its
        // own line.
        assertEquals("private_key=" + zero + "\njc=4\njmin=10-50\nrandom_trailers=true\ndisable_cookies=false\n"
                + "replace_peers=true\npublic_key=ff0102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f\n"
                + "allowed_ip=0.0.0.0/0\nallowed_ip=::/0\nendpoint=192.0.2.1:51820\n"
                + "persistent_keepalive_interval=25\npreshared_key=" + zero + "\n", profile.settings);
        assertEquals(List.of("10.0.0.2/32", "fd00::2/128"), profile.addresses);
        assertEquals(List.of("1.1.1.1"), profile.dns);
        // Without an MTU line the MTU is 1280.
        assertEquals(1280, profile.mtu);
    }

    @Test
    public void mtuIsCheckedAndKept() throws Exception {
        // Both 1420 and 1500 are kept, while 1279, 1501 and a non-number are refused, so the
        // accepted range is 1280 to 1500 inclusive.
        assertEquals(1420, Profile.parse(profile("MTU = 1420", "")).mtu);
        assertEquals(1500, Profile.parse(profile("MTU = 1500", "")).mtu);
        invalid(profile("MTU = 1279", ""));
        invalid(profile("MTU = 1501", ""));
        invalid(profile("MTU = big", ""));
    }

    @Test
    public void sectionsKeysAndListsAreStrict() {
        // The cases are, in order: a key before any section, an empty extra Peer, a second
        // Interface, a repeated Address, a missing key name, a key starting with a digit, a key
        // with no value, a missing DNS, a DNS that is not an address, and a missing Endpoint.
        invalid(profile("", "").replace("[Interface]", "PrivateKey = x\n[Interface]"));
        invalid(profile("", "") + "[Peer]\n");
        invalid(profile("", "") + "[Interface]\n");
        invalid(profile("Address = 10.0.0.3/32", ""));
        invalid(profile("= value", ""));
        invalid(profile("9key = 1", ""));
        invalid(profile("", "Keepalive ="));
        invalid(profile("", "").replace("DNS = 1.1.1.1\n", ""));
        invalid(profile("", "").replace("1.1.1.1", "one.one"));
        invalid(profile("", "").replace("Endpoint = 192.0.2.1:51820\n", ""));
    }

    @Test
    public void optionsFlagsAndKeysAreChecked() {
        invalid(profile("Jc = many", ""));
        // An 11-digit H1 is refused, and so is RandomTrailers=ON while lower-case on is accepted,
        // so flag values are case-sensitive.
        invalid(profile("H1 = 12345678901", ""));
        invalid(profile("RandomTrailers = ON", ""));
        // A keepalive of 123456 is refused.
        invalid(profile("", "PersistentKeepalive = 123456"));
        // A private key of 31 bytes instead of 32 is refused, as is a preshared key that is not
        // Base64.
        invalid(profile("", "").replace(KEY, Base64.getEncoder().encodeToString(new byte[31])));
        invalid(profile("", "PresharedKey = not base64!"));
    }

    @Test
    public void endpointsResolveToNumericForms() throws Exception {
        // An IPv6 endpoint stays in brackets, written in Java's host-address form, followed by its
        // port.
        assertEquals("[" + InetAddress.getByName("2001:db8::1").getHostAddress() + "]:51820",
                Profile.parse(profile("", "").replace("192.0.2.1:51820", "[2001:db8::1]:51820")).resolvedEndpoint);
        // Names resolve (here through the stand-in's hosts file); a dynamic endpoint replaces the profile's.
        Profile dynamic = Profile.parse(profile("", ""), "de1.vpnservice.example:51821");
        assertEquals("de1.vpnservice.example:51821", dynamic.configuredEndpoint);
        assertEquals("127.0.0.1:51821", dynamic.resolvedEndpoint);
        assertTrue(dynamic.settings.contains("\nendpoint=127.0.0.1:51821\n"));
        // A missing port, a missing host, port 0 and port 65536 are all refused, which leaves 1 to
        // 65535 as valid ports.
        invalid(profile("", "").replace("192.0.2.1:51820", "192.0.2.1"));
        invalid(profile("", "").replace("192.0.2.1:51820", ":51820"));
        invalid(profile("", "").replace(":51820", ":0"));
        invalid(profile("", "").replace(":51820", ":65536"));
    }
}
