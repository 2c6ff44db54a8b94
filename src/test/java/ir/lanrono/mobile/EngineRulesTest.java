/*
 * Robolectric tests, with StandIn's socket, server-socket and cache shadows, of the rules the
 * protocol engines rest on. They call XrayEngineService's static builders to check which transport
 * each profile produces and which profiles are refused with IOException, and they add metrics and
 * read the counters back. OpenVpnEngine must fail a bad profile without binding a socket, and the
 * ProtocolEngine helpers must map labels, families and hosts.
 */
package ir.lanrono.mobile;

import static ir.lanrono.mobile.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules that the protocol engines rest on: their profile checks and the configs they build. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandIn.Sockets.class, StandIn.ServerSockets.class, StandIn.Cache.class})
public class EngineRulesTest {
    // Forty-three characters, the same length as an install token, used as a secret of valid
    // length.
    private static final String SECRET = "a".repeat(43);

    // A connect-style profile that passes every check; the tests change one field of it at a time
    // to make it invalid.
    private static JSONObject connect(String transport) throws Exception {
        return new JSONObject().put("transport", transport).put("host", "naive.vpnservice.example")
                .put("port", 443).put("username", "vbt-1001-0123456789abcdef").put("password", SECRET);
    }

    @Test
    public void xrayConfigPicksItsTransportFromThePath() throws Exception {
        JSONObject profile = new JSONObject().put("host", "xray.vpnservice.example").put("id", "user")
                .put("path", "/connect/vbt/" + SECRET + "/");
        // The second argument is the tun descriptor, which must reach the env as the string "7".
        JSONObject config = XrayEngineService.config(profile, 7, null, null);
        assertEquals("7", config.getJSONObject("env").getString("xray.tun.fd"));
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(0).getString("protocol"));
        JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vless", outbound.getString("protocol"));
        // The path segment picks the transport: vbt gives xhttp in packet-up mode, vbt-ws gives
        // ws, and any other segment is refused.
        assertEquals("packet-up", outbound.getJSONObject("streamSettings").getJSONObject("xhttpSettings").getString("mode"));
        profile.put("path", "/connect/vbt-ws/" + SECRET + "/");
        assertEquals("ws", XrayEngineService.config(profile, 7, null, null).getJSONArray("outbounds")
                .getJSONObject(0).getJSONObject("streamSettings").getString("network"));
        profile.put("path", "/connect/other/" + SECRET + "/");
        assertThrows(IOException.class, () -> XrayEngineService.config(profile, 7, null, null));
        // A host with one label too many is refused, even with a valid path.
        profile.put("path", "/connect/vbt/" + SECRET + "/").put("host", "a.b.vpnservice.example");
        assertThrows(IOException.class, () -> XrayEngineService.config(profile, 7, null, null));
    }

    @Test
    public void connectConfigGoesStraightWithTlsOrThroughNaive() throws Exception {
        // A trusttunnel profile connects to the address passed in, not to the host, while TLS
        // still names the host as server name.
        JSONObject config = XrayEngineService.config(connect("trusttunnel"), 7, InetAddress.getByName("192.0.2.9"), null);
        JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
        JSONObject server = outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
        assertEquals("192.0.2.9", server.getString("address"));
        assertEquals(SECRET, server.getJSONArray("users").getJSONObject(0).getString("pass"));
        assertEquals("naive.vpnservice.example", outbound.getJSONObject("streamSettings")
                .getJSONObject("tlsSettings").getString("serverName"));
        // The first routing rule sends traffic to the vbt-dns outbound.
        assertEquals("vbt-dns", config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"));

        // Points the native library folder at the test folder, so NaiveProxyProcess.start can find
        // a binary there.
        org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new java.io.File("target/stand-in/native").getAbsolutePath();
        try (NaiveProxyProcess naive = NaiveProxyProcess.start(org.robolectric.RuntimeEnvironment.getApplication(),
                connect("naiveproxy"), InetAddress.getByName("192.0.2.9"))) {
            // Through naive, the outbound goes to the local process on its port with its password,
            // and has no TLS stream settings of its own.
            outbound = XrayEngineService.config(connect("naiveproxy"), 7, null, naive).getJSONArray("outbounds").getJSONObject(0);
            server = outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
            assertEquals("127.0.0.1", server.getString("address"));
            assertEquals(naive.port, server.getInt("port"));
            assertEquals(naive.password, server.getJSONArray("users").getJSONObject(0).getString("pass"));
            assertFalse(outbound.has("streamSettings"));
        }
        // Port 0, a user number of 0 and a short password each make config throw IOException.
        for (JSONObject bad : new JSONObject[]{connect("trusttunnel").put("port", 0),
                connect("trusttunnel").put("username", "vbt-0-0123456789abcdef"),
                connect("trusttunnel").put("password", "short")}) {
            assertThrows(IOException.class, () -> XrayEngineService.config(bad, 7, InetAddress.getByName("192.0.2.9"), null));
        }
    }

    @Test
    public void metricsAreAddedAndReadBack() throws Exception {
        JSONObject config = new JSONObject().put("inbounds", new JSONArray())
                .put("outbounds", new JSONArray().put(new JSONObject()))
                .put("routing", new JSONObject().put("rules", new JSONArray().put(new JSONObject().put("port", "53"))));
        // Tags the first outbound vbt-tunnel and appends a rule after the existing one that routes
        // to the metrics tag.
        XrayEngineService.withMetrics(config, "/tmp/metrics.sock");
        assertEquals("vbt-tunnel", config.getJSONArray("outbounds").getJSONObject(0).getString("tag"));
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        assertEquals(2, rules.length());
        assertEquals(config.getJSONObject("metrics").getString("tag"), rules.getJSONObject(1).getString("outboundTag"));

        // Only the vbt-tunnel outbound counts: uplink becomes sent and downlink becomes received;
        // other outbounds and extra keys are ignored.
        Bundle counters = XrayEngineService.readCounters(new StringReader(
                "{\"memstats\":{},\"stats\":{\"inbound\":{},\"outbound\":{\"other\":{\"uplink\":1},"
                        + "\"vbt-tunnel\":{\"uplink\":10,\"downlink\":20,\"extra\":[1]}}}}"));
        assertEquals(10, counters.getLong("sent"));
        assertEquals(20, counters.getLong("received"));
        // A missing vbt-tunnel entry, or one that is not an object, gives null.
        assertNull(XrayEngineService.readCounters(new StringReader("{\"stats\":{\"outbound\":{}}}")));
        assertNull(XrayEngineService.readCounters(new StringReader("{\"stats\":{\"outbound\":{\"vbt-tunnel\":5}}}")));
    }

    @Test
    public void openVpnRefusesMalformedProfilesBeforeAnySocket() throws Exception {
        TunnelService vpn = Robolectric.buildService(TunnelService.class).create().get();
        // The id xray is rejected with IllegalArgumentException as soon as the engine is
        // constructed.
        assertThrows(IllegalArgumentException.class, () -> new OpenVpnEngine(vpn, "xray", new JSONObject()));
        JSONObject good = new JSONObject()
                .put("host", "ovpn.vpnservice.example").put("username", "vbt-1001-0123456789abcdef")
                .put("password", SECRET).put("server_name", "ovpn-server")
                .put("ca", "-----BEGIN CERTIFICATE-----\nQUJD\n-----END CERTIFICATE-----\n")
                .put("tls_crypt", "-----BEGIN OpenVPN Static key V1-----\n0a1b\n-----END OpenVPN Static key V1-----\n");
        // Each pair breaks one field of the good profile: host, username, password, server name,
        // CA body or tls-crypt key.
        for (String[] change : new String[][]{{"host", "vpn.example"}, {"username", "vbt-1234567-0123456789abcdef"},
                {"password", "short"}, {"server_name", "Server Name"},
                {"ca", "-----BEGIN CERTIFICATE-----\n<x>\n-----END CERTIFICATE-----"},
                {"tls_crypt", "-----BEGIN OpenVPN Static key V1-----\nzz\n-----END OpenVPN Static key V1-----"}}) {
            OpenVpnEngine engine = new OpenVpnEngine(vpn, "openvpn_udp", new JSONObject(good.toString()).put(change[0], change[1]));
            // Each engine must report failed within the await limit of 5.
            await(engine::failed, 5);
        }
        // No bad profile may bind a socket.
        assertTrue(StandIn.Sockets.bound.isEmpty());
        OpenVpnEngine engine = new OpenVpnEngine(vpn, "openvpn_tcp", good);
        await(engine::failed, 5);
        // The good TCP profile binds exactly one socket before it fails.
        assertEquals(1, StandIn.Sockets.bound.size());
    }

    @Test
    public void protocolNamesFamiliesAndHosts() {
        assertEquals("NaïveProxy", ProtocolEngine.label("naiveproxy"));
        assertEquals("other", ProtocolEngine.label("other"));
        assertEquals("xray", ProtocolEngine.serverProtocol("xray_browser"));
        assertEquals("xray_websocket", ProtocolEngine.serverProtocol("xray_websocket"));
        assertTrue(ProtocolEngine.usesConnect("trusttunnel") && !ProtocolEngine.usesConnect("xray"));
        assertTrue(ProtocolEngine.usesBrowser("xray_websocket") && !ProtocolEngine.usesBrowser("xray"));
        // validHost accepts the base domain and one lowercase label in front of it, and rejects a
        // leading hyphen, uppercase letters, a second label and any other suffix.
        assertTrue(ProtocolEngine.validHost("vpnservice.example") && ProtocolEngine.validHost("a-1.vpnservice.example"));
        assertFalse(ProtocolEngine.validHost("-a.vpnservice.example") || ProtocolEngine.validHost("A.vpnservice.example")
                || ProtocolEngine.validHost("a.b.vpnservice.example") || ProtocolEngine.validHost("vpnservice.example.org"));
    }
}
