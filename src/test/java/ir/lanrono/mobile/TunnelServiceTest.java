package ir.lanrono.mobile;

import static ir.lanrono.mobile.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Each kind of connection, started as MainActivity starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandIn.Builder.class, StandIn.Sockets.class, StandIn.ServerSockets.class, StandIn.Cache.class})
public class TunnelServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Holds every service a test has built, so destroy() reaches each of them even when an
    // assertion fails partway through.
    private final List<TunnelService> services = new ArrayList<>();
    // Set only by hostXrayEngine; when it is null, destroy() has no engine to wait for.
    private XrayEngineService engine;
    // Log position at which the current check window starts; tests that run twice move it forward
    // between runs.
    private long mark;

    @Before
    public void subscribe() throws Exception {
        StandIn.start();
        StandIn.subscribe(app, false);
        // Taken after subscribing, so the subscription's own requests never satisfy a check.
        mark = StandIn.logSize();
    }

    @After
    public void destroy() throws Exception {
        for (TunnelService service : services) service.onDestroy();
        if (engine == null) return;
        // The engine service stops on the io thread once the client's STOP has been delivered.
        ExecutorService io = (ExecutorService) field(engine, "io");
        // isShutdown turns true as soon as shutdown begins, but tasks may still be running;
        // awaitTermination waits for them, so no engine thread carries over into the next test.
        await(io::isShutdown, 10);
        assertTrue(io.awaitTermination(10, TimeUnit.SECONDS));
    }

    // Builds the service and delivers a START intent straight to it with startId 1; later STOP
    // intents use startId 2. The tests pass 1 for the dedicated path, 2 for the alternate one, and
    // 3 together with a protocol name.
    private TunnelService start(int mode, int server, String protocol) {
        TunnelService service = Robolectric.buildService(TunnelService.class).create().get();
        services.add(service);
        service.onStartCommand(new Intent(app, TunnelService.class).setAction(TunnelService.START)
                .putExtra(TunnelService.MODE, mode).putExtra(TunnelService.SERVER, server)
                .putExtra(TunnelService.PROTOCOL, protocol), 0, 1);
        return service;
    }

    private static boolean phase(String value) {
        // phase is a static field of TunnelService, so it reflects whichever service changed it
        // last; when it is null the check is false.
        return value.equals(TunnelService.phase);
    }

    private boolean logged(String text) throws Exception {
        // Matches a substring against any log line written after mark.
        return StandIn.logSince(mark).stream().anyMatch(line -> line.contains(text));
    }

    /** The host's part of binding: Robolectric hands the engine service's real binder to RemoteXray. */
    private void hostXrayEngine() {
        Intent intent = new Intent(app, XrayEngineService.class);
        engine = Robolectric.buildService(XrayEngineService.class, intent).create().get();
        // Any bindService call for this intent now connects to the engine built here. This must
        // happen before the tunnel starts, or the Xray protocols find nothing to bind to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, XrayEngineService.class), engine.onBind(intent));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, and throws
        // NoSuchFieldException when the name is absent.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void dedicatedConnectsReportsAndStopsFromTheNotification() throws Exception {
        List<String> broadcast = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver records the phase as it is when the broadcast is delivered, not
                // what the intent carried.
                broadcast.add(TunnelService.phase);
            }
        }, new IntentFilter(TunnelService.CHANGED), Context.RECEIVER_NOT_EXPORTED);
        TunnelService service = start(1, 0, null);
        // Each change (connecting, waiting, connected) is broadcast; receivers reread the phase, so
        // a broadcast delivered after the next change reads that one.
        await(() -> broadcast.contains("connected"), 20);
        // At least connecting, waiting and connected were seen, and the phase never fell back to
        // idle along the way.
        assertTrue(broadcast.size() >= 3 && !broadcast.contains("idle"));
        // The first report: a start event, then a status poll.
        await(() -> logged("GET /api/v1/mobile/status 200"), 10);
        assertTrue(logged("GET /api/v1/mobile/profile 200") && logged("POST /api/v1/mobile/connections 200"));

        // The next report refreshes the notification, whose chronometer counts from the connect time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Passes once the notification's when is within 5 seconds of the time 90 seconds ago. That
        // means the chronometer starts at the connect time: if connected at T, when must be near
        // T, not T+90 s.
        await(() -> Math.abs(shadowOf(manager).getNotification(40).when
                - (System.currentTimeMillis() - 90_000L)) < 5_000L, 10);
        Notification notification = shadowOf(manager).getNotification(40);
        assertEquals("نوع اول · سرور اختصاصی", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        notification.actions[0].actionIntent.send();
        // Sending the action's PendingIntent only queues a started-service intent in Robolectric,
        // so it is taken off the queue and delivered to the same service by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> phase("idle"), 10);
        // Exactly one connection with a stopped_at set: stopping closed the record rather than
        // adding another.
        JSONArray history = new Api(app).history(0).getJSONArray("connections");
        assertEquals(1, history.length());
        assertTrue(history.getJSONObject(0).getLong("stopped_at") > 0);
    }

    @Test
    public void alternateAutomaticLeavesADownCandidateAndEndsOnRevocation() throws Exception {
        TunnelService service = start(2, 0, null);
        // Server 0 with mode 2 first waits on a candidate whose label holds this text. Advancing
        // 8.6 seconds takes it past that wait, and the service moves on to the next candidate,
        // which connects.
        await(() -> phase("waiting") && TunnelService.routeLabel().contains("هلند"), 15);
        ShadowSystemClock.advanceBy(Duration.ofMillis(8_600));
        await(() -> phase("connected"), 20);
        assertTrue(TunnelService.routeLabel().contains("آلمان"));
        // Only the app's own package is kept out of the VPN, as recorded by the Builder shadow.
        assertEquals(List.of(app.getPackageName()), StandIn.Builder.disallowed);
        assertTrue(logged("POST /api/v1/mobile/alternate 200 operation=usage stop=false"));

        // onRevoke is what the system calls when VPN permission is withdrawn; here it must end the
        // tunnel and send a final usage report with stop=true.
        service.onRevoke();
        await(() -> phase("idle"), 10);
        assertTrue(logged("POST /api/v1/mobile/alternate 200 operation=usage stop=true"));
    }

    @Test
    public void chosenServerRetriesFiveTimesThenIsUnavailable() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Server 1 is a chosen server. Each 9-second advance starts one retry, and the label is
        // formatted in the fa-IR locale so its digits match the notification's.
        start(2, 1, null);
        await(() -> phase("waiting"), 15);
        for (int retry = 1; retry <= 5; retry++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
            String label = String.format(Locale.forLanguageTag("fa-IR"), "تلاش مجدد %d از %d", retry, 5);
            // The notification is refreshed once the retry's tunnel is up and its deadline set.
            await(() -> shadowOf(manager).getNotification(40).extras.getString(Notification.EXTRA_TEXT)
                    .startsWith(label), 10);
        }
        // After the fifth retry, one more 9-second wait gives up with MANUAL_SERVER_UNAVAILABLE
        // instead of retrying a sixth time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        await(() -> phase(TunnelService.MANUAL_SERVER_UNAVAILABLE), 10);
    }

    @Test
    public void openVpnConnectsOverTcpAndUdpAndDiagnosticsFollowThePreference() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = new File("target/stand-in/native").getAbsolutePath();
        // With this preference enabled, connection-details snapshots are sent, and they are
        // checked after the stop.
        app.getSharedPreferences("connection_details", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        TunnelService service = start(3, 0, "openvpn_tcp");
        await(() -> phase("connected"), 30);
        assertEquals("OpenVPN TCP", TunnelService.routeLabel());
        assertTrue(StandIn.logSince(mark).stream().anyMatch(line -> line.matches("OPENVPN tcp4 vbt-\\S+ 200")));
        // The executable's byte counts reach the screen's totals.
        await(() -> TunnelService.protocolTrafficAvailable && TunnelService.receivedBytes > 0, 10);
        service.onStartCommand(new Intent(app, TunnelService.class).setAction(TunnelService.STOP), 0, 2);
        await(() -> phase("idle") && !running("OpenVpnStandIn"), 10);
        await(() -> logged("finished=true"), 10);
        Pattern snapshot = Pattern.compile("connection-details 200 ref=(\\w+) sequence=(\\d+) phase=(\\w+) finished=(\\w+)");
        List<Matcher> snapshots = new ArrayList<>();
        for (String line : StandIn.logSince(mark)) {
            Matcher matcher = snapshot.matcher(line);
            if (matcher.find()) snapshots.add(matcher);
        }
        assertTrue(snapshots.size() >= 3);
        // Every snapshot shares the first one's ref, sequences run 1, 2, 3 and so on without gaps,
        // and only the last is finished. With three snapshots that gives finished false, false,
        // true.
        for (int index = 0; index < snapshots.size(); index++) {
            assertEquals(snapshots.get(0).group(1), snapshots.get(index).group(1));
            assertEquals(String.valueOf(index + 1), snapshots.get(index).group(2));
            assertEquals(index == snapshots.size() - 1, Boolean.parseBoolean(snapshots.get(index).group(4)));
        }
        assertEquals("connecting", snapshots.get(0).group(3));
        assertEquals("idle", snapshots.get(snapshots.size() - 1).group(3));

        // With the preference off and mark moved forward, the UDP run must send no snapshots at
        // all.
        app.getSharedPreferences("connection_details", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        mark = StandIn.logSize();
        start(3, 0, "openvpn_udp");
        await(() -> phase("connected"), 30);
        assertEquals("OpenVPN UDP", TunnelService.routeLabel());
        assertTrue(logged("OPENVPN udp4 vbt-") && !logged("connection-details"));
    }

    @Test
    public void xrayConnectsThroughTheEngineService() throws Exception {
        // The engine is hosted first, so the tunnel's bind reaches it.
        hostXrayEngine();
        TunnelService service = start(3, 0, "xray");
        await(() -> phase("connected"), 20);
        assertEquals("Xray", TunnelService.routeLabel());
        // The core's metrics socket gives the rates.
        await(() -> TunnelService.protocolTrafficAvailable, 10);
        service.onStartCommand(new Intent(app, TunnelService.class).setAction(TunnelService.STOP), 0, 2);
        await(() -> phase("idle"), 10);
    }

    private static boolean running(String executable) {
        // Searches every process on the host, not only this test's, by command-line substring; a
        // process whose command line is hidden counts as not running.
        return ProcessHandle.allProcesses().anyMatch(process ->
                process.info().commandLine().orElse("").contains(executable));
    }

    @Test
    public void connectProxiesPassTheirProbeAndNaiveEndsWithIt() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = new File("target/stand-in/native").getAbsolutePath();
        for (String protocol : new String[]{"naiveproxy", "trusttunnel"}) {
            // Each pass hosts a fresh engine, and destroy() is called at the end of the pass to
            // wait for that engine before the next protocol starts.
            hostXrayEngine();
            TunnelService service = start(3, 0, protocol);
            // The core's probe went through the proxy to the server, which answered its health check.
            await(() -> phase("connected"), 30);
            assertEquals(ProtocolEngine.label(protocol), TunnelService.routeLabel());
            assertTrue(logged("CONNECT tunnel-server.example:80 200 host=" + (protocol.equals("naiveproxy") ? "naive" : "tunnel")));
            // Of the two protocols, only naiveproxy must leave a separate executable running.
            assertEquals(protocol.equals("naiveproxy"), running("NaiveProxyStandIn"));
            service.onStartCommand(new Intent(app, TunnelService.class).setAction(TunnelService.STOP), 0, 2);
            await(() -> phase("idle") && !running("NaiveProxyStandIn"), 10);
            destroy();
            mark = StandIn.logSize();
        }
        // The last engine has already been waited for, so clearing the field keeps the @After
        // destroy from waiting on it again.
        engine = null;
    }

    @Test
    public void browserDialerServesItsPageAndEndsWithoutTraffic() throws Exception {
        hostXrayEngine();
        start(3, 0, ProtocolEngine.XRAY_BROWSER);
        // The engine creates its browser on another thread, so the test polls until the field is
        // set.
        await(() -> field(engine, "browser") != null, 15);
        WebView view = (WebView) field(field(engine, "browser"), "view");
        String page = shadowOf(view).getLastLoadedUrl();
        // Calls the WebViewClient the way the WebView would for a main-frame GET of the loaded
        // page, using a request object that carries only the members this call needs.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view,
                new WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse(page); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return Map.of(); }
                });
        assertEquals(200, response.getStatusCode());
        assertTrue(response.getResponseHeaders().get("Content-Security-Policy")
                .contains("connect-src https://xray.vpnservice.example "));
        // 41 seconds with no traffic through the dialer must end the tunnel with
        // BROWSER_NO_TRAFFIC.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        await(() -> phase(TunnelService.BROWSER_NO_TRAFFIC), 10);
    }
}
