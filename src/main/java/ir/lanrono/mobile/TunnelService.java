/*
 * Runs the VPN connection as a foreground service, in one of three modes: a dedicated profile
 * (mode 1), an alternate profile with a list of candidate servers and a usage lease (mode 2), or a
 * protocol engine (mode 3). A start command resets the shared static state, goes foreground and
 * hands connect to a single-thread worker. Every later step (the one-second checks, retries, usage
 * reports and end) then runs on that same worker. The phase string moves from connecting to
 * waiting, then connected, then stopping, and ends in a terminal value. Static volatile fields
 * expose the phase and the traffic counters, and each publish broadcasts CHANGED so listeners can
 * reread them. The object monitor guards the native handle and the engine so that closeTunnel
 * can't interleave with starting them.
 */
package ir.lanrono.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.amnezia.awg.GoBackend;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TunnelService extends VpnService {
    static final String START = "ir.lanrono.mobile.CONNECT";
    static final String STOP = "ir.lanrono.mobile.DISCONNECT";
    static final String MODE = "mode";
    static final String SERVER = "server";
    static final String PROTOCOL = "protocol";
    /**
     * Broadcast with the package set to this app, so only the app's own receivers get it; it
     * carries no data, and receivers read the static fields instead.
     */
    static final String CHANGED = "ir.lanrono.mobile.TUNNEL_CHANGED";
    /**
     * Terminal phase values like these stay visible after onDestroy; every other phase is replaced
     * by idle there.
     */
    static final String MANUAL_SERVER_UNAVAILABLE = "manual_server_unavailable";
    static final String BROWSER_NO_TRAFFIC = "browser_no_traffic";

    private static final String CHANNEL = "vbt-active-tunnel";
    private static final int NOTIFICATION_ID = 40;
    /**
     * Manual attempts are numbered 0 to 5, so a chosen server gets at most six starts before
     * MANUAL_SERVER_UNAVAILABLE.
     */
    private static final int MAX_MANUAL_RETRIES = 5;
    private static final long MANUAL_RETRY_DELAY_MS = 1_000L;
    private static final long DEDICATED_ATTEMPT_MS = 32_000L;
    private static final long ALTERNATE_ATTEMPT_MS = 8_500L;
    /**
     * Multiline anchors make each pattern match a whole key=value line in the text returned by
     * awgGetConfig; metric reads the digits.
     */
    private static final Pattern HANDSHAKE = Pattern.compile("(?m)^last_handshake_time_sec=([0-9]+)$");
    private static final Pattern RX = Pattern.compile("(?m)^rx_bytes=([0-9]+)$");
    private static final Pattern TX = Pattern.compile("(?m)^tx_bytes=([0-9]+)$");

    /**
     * Takes idle, connecting, waiting, connected, stopping, or one of the terminal values passed
     * to end.
     */
    static volatile String phase = "idle";
    static volatile long downloadPerSecond;
    static volatile long uploadPerSecond;
    static volatile long sentBytes;
    static volatile long receivedBytes;
    static volatile int serverId;
    static volatile int mode = 1;
    static volatile String protocol = "";
    static volatile boolean protocolTrafficAvailable;
    private static volatile String currentServer = "";
    /**
     * Set only by tryManualServer and shown by waitingLabel; 0 means a first attempt.
     */
    private static volatile int retryNumber;

    /**
     * The single thread serializes connect, every checkTunnel and checkProtocol tick, report, and
     * the end queued by requestStop.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Cleared first by every stop path, so any step already running sees it and returns without
     * starting or publishing more.
     */
    private volatile boolean requested;
    private volatile boolean destroyed;
    /**
     * -1 means no native tunnel is up; peerStats and closeTunnel depend on this value.
     */
    private int handle = -1;
    private volatile ProtocolEngine engine;
    /**
     * These defaults apply in mode 1; connect replaces both from the alternate profile in mode 2.
     */
    private long reportMs = 10_000L;
    private long leaseMs = 45_000L;
    private long sampledAt;
    private long attemptDeadline;
    private long nextReport;
    private long connectedAt;
    private int candidateIndex;
    private boolean reportedStart;
    private int manualAttempts;
    private boolean manualSelection;
    private String sessionRef;
    private String lease;
    private String alternateConfig;
    private JSONArray candidates;
    private volatile ConnectionDetails diagnostics;
    private String diagnosticDestination;
    private String diagnosticEndpoint;
    private List<String> diagnosticAddresses = Collections.emptyList();
    /**
     * Holds the handshake seconds read from the peer stats in modes 1 and 2; in mode 3 it holds
     * the wall-clock seconds when the traffic counters last grew.
     */
    private long diagnosticLastResponse;
    private long lastAccepted;

    /**
     * The phase is stored before the broadcast, so a receiver reading phase always sees the new
     * value.
     */
    private void publish(String value) {
        phase = value;
        observeDiagnostics(value, false);
        sendBroadcast(new Intent(CHANGED).setPackage(getPackageName()));
    }

    @Override
    public int onStartCommand(Intent command, int flags, int startId) {
        // A null intent leads to the final else branch and stops the service.
        String action = command == null ? null : command.getAction();
        if (STOP.equals(action)) {
            requestStop();
        } else if (START.equals(action)) {
            // A start arriving while an attempt is active or still stopping is ignored and does
            // not restart anything.
            if (!requested && !"stopping".equals(phase)) {
                requested = true;
                int selected = command.getIntExtra(MODE, 1);
                // Any mode other than 2 or 3, including a missing extra, falls back to the
                // dedicated mode 1.
                mode = selected == 2 || selected == 3 ? selected : 1;
                protocol = command.getStringExtra(PROTOCOL);
                if (protocol == null) protocol = "";
                // A server id of 0 means no manual choice; in mode 2 a positive id turns on
                // manualSelection.
                int initialServer = command.getIntExtra(SERVER, 0);
                serverId = 0;
                currentServer = "";
                retryNumber = 0;
                diagnosticDestination = null;
                diagnosticEndpoint = null;
                diagnosticAddresses = Collections.emptyList();
                diagnosticLastResponse = 0L;
                uploadPerSecond = 0L;
                downloadPerSecond = 0L;
                sentBytes = 0L;
                receivedBytes = 0L;
                protocolTrafficAvailable = false;
                // Diagnostics exist only when the connection_details preference is on; if the
                // constructor throws, diagnostics stay off and the connection goes ahead.
                if (getSharedPreferences("connection_details", MODE_PRIVATE)
                    .getBoolean("enabled", false)) {
                    try {
                        diagnostics = new ConnectionDetails(this, mode == 3 ? protocol : (mode == 2 ? "alternate" : "dedicated"));
                    } catch (RuntimeException ignored) {
                    }
                }
                publish("connecting");
                try {
                    // If going foreground or queueing the work throws, the attempt ends as failed
                    // right away.
                    startForeground(NOTIFICATION_ID, notification());
                    worker.execute(() -> connect(initialServer));
                } catch (RuntimeException ignored) {
                    end("failed");
                }
            }
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void connect(int requestedServer) {
        try {
            if (mode == 3) {
                String family = ProtocolEngine.serverProtocol(protocol);
                JSONObject profile = new Api(this).protocolProfile(protocol);
                boolean connectProxy = ProtocolEngine.usesConnect(family);
                boolean cdn = "xray".equals(family) || ProtocolEngine.XRAY_WEBSOCKET.equals(family);
                // The port is used only for the diagnostic endpoint. For example, a CONNECT family
                // takes the profile port, xray or xray_websocket takes 443, openvpn_tcp takes
                // 1414, and any other protocol takes 1199.
                int port = connectProxy ? profile.getInt("port")
                    : cdn ? 443
                    : "openvpn_tcp".equals(protocol) ? 1414 : 1199;
                diagnosticEndpoint = profile.getString("host") + ':' + port;
                // The check and the assignment are done under the lock, so a stop that has already
                // run closeTunnel can't be followed by a new engine that nothing would close.
                synchronized (this) {
                    if (!requested || destroyed) return;
                    engine = connectProxy || cdn
                        ? new RemoteXray(this, profile, ProtocolEngine.usesBrowser(protocol))
                        : new OpenVpnEngine(this, protocol, profile);
                }
                sampledAt = SystemClock.elapsedRealtime();
                attemptDeadline = sampledAt + 40_000L;
                // Zero makes the first check after the engine reports ready poll the status at
                // once.
                nextReport = 0L;
                publish("waiting");
            } else if (mode == 2) {
                JSONObject profile = new Api(this).alternateProfile(requestedServer);
                lease = profile.getString("lease");
                alternateConfig = profile.getString("configuration");
                candidates = profile.getJSONArray("candidates");
                candidateIndex = 0;
                manualAttempts = 0;
                manualSelection = requestedServer > 0;
                // The profile gives seconds; reportMs and leaseMs are kept in milliseconds.
                reportMs = profile.getLong("report_interval_seconds") * 1_000L;
                leaseMs = profile.getLong("lease_seconds") * 1_000L;
                tryNext();
            } else {
                startPeer(Profile.parse(new Api(this).profile()));
            }
            // Starts the one-second check loop for every mode. If the attempt has already ended,
            // requested is false and nothing is scheduled.
            scheduleTick();
        } catch (Exception | LinkageError ignored) {
            if (requested && !destroyed) end("failed");
        }
    }

    /**
     * Closes any previous tunnel before the next attempt. In automatic selection candidateIndex
     * moves past every candidate tried, so a later handshake timeout resumes with the next one;
     * when the list runs out the attempt ends as failed.
     */
    private void tryNext() throws Exception {
        closeTunnel();
        if (!requested || destroyed) return;
        if (manualSelection) {
            tryManualServer();
            return;
        }
        while (requested && candidateIndex < candidates.length()) {
            if (startCandidate(candidateIndex++)) return;
        }
        if (requested) end("failed");
    }

    /**
     * A candidate that fails to start leaves a one-second waiting window; checkTunnel then sees
     * the deadline pass and calls tryNext again. A candidate that starts but gets no handshake
     * within ALTERNATE_ATTEMPT_MS also comes back here and uses up one more attempt.
     */
    private void tryManualServer() throws Exception {
        if (manualAttempts > MAX_MANUAL_RETRIES) {
            end(MANUAL_SERVER_UNAVAILABLE);
            return;
        }
        retryNumber = manualAttempts++;
        if (startCandidate(0) || !requested || destroyed) return;
        if (manualAttempts <= MAX_MANUAL_RETRIES) {
            attemptDeadline = SystemClock.elapsedRealtime() + MANUAL_RETRY_DELAY_MS;
            publish("waiting");
            refreshNotification();
        } else {
            end(MANUAL_SERVER_UNAVAILABLE);
        }
    }

    /**
     * serverId and currentServer are set before the start, so labels and diagnostics name this
     * candidate even if it fails. Any exception closes whatever was opened and returns false.
     */
    private boolean startCandidate(int index) throws Exception {
        JSONObject candidate = candidates.getJSONObject(index);
        serverId = candidate.getInt("id");
        currentServer = ServerLabels.plain(candidate);
        try {
            startPeer(Profile.parse(alternateConfig, candidate.getString("endpoint")));
            return true;
        } catch (Exception ignored) {
            closeTunnel();
            return false;
        }
    }

    /**
     * Builds the tun interface from the parsed profile and hands its descriptor to the native
     * backend. An address or route without a /prefix part throws, which startCandidate turns into
     * a failed candidate.
     */
    private void startPeer(Profile profile) throws Exception {
        diagnosticEndpoint = profile.configuredEndpoint;
        diagnosticDestination = profile.resolvedEndpoint;
        diagnosticAddresses = profile.addresses;
        Builder builder = new Builder()
            .setSession("VBT")
            .setBlocking(true)
            .setMtu(profile.mtu);
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);
        // In mode 2 this app's own traffic, including its API calls, goes outside the tunnel.
        if (mode == 2) builder.addDisallowedApplication(getPackageName());
        for (String address : profile.addresses) {
            String[] parts = address.split("/", 2);
            builder.addAddress(parts[0], Integer.parseInt(parts[1]));
        }
        for (String route : profile.routes) {
            String[] parts = route.split("/", 2);
            builder.addRoute(parts[0], Integer.parseInt(parts[1]));
        }
        for (String server : profile.dns) builder.addDnsServer(server);
        // establish and awgTurnOn run under the lock, so closeTunnel never sees a half-started
        // handle. detachFd passes the descriptor to the native side, so closing the wrapper
        // afterwards leaves the tunnel descriptor open.
        synchronized (this) {
            if (!requested || destroyed) return;
            try (ParcelFileDescriptor descriptor = builder.establish()) {
                if (descriptor == null) throw new IllegalStateException("VPN permission unavailable");
                handle = GoBackend.awgTurnOn("VBT", descriptor.detachFd(), profile.settings);
            }
            // The backend's own sockets are protected so they bypass the VPN; protectSocket treats
            // a negative descriptor, meaning no socket for that family, as success.
            if (handle < 0 || !protectSocket(GoBackend.awgGetSocketV4(handle))
                || !protectSocket(GoBackend.awgGetSocketV6(handle))) {
                throw new IllegalStateException("Cannot start native tunnel");
            }
        }
        sampledAt = SystemClock.elapsedRealtime();
        // The handshake window is 8.5 s for an alternate candidate and 32 s for the dedicated
        // server.
        attemptDeadline = sampledAt + (mode == 2 ? ALTERNATE_ATTEMPT_MS : DEDICATED_ATTEMPT_MS);
        // Clears the counters so the first rate sample measures from this tunnel only.
        uploadPerSecond = downloadPerSecond = sentBytes = receivedBytes = 0L;
        publish("waiting");
        refreshNotification();
    }

    private boolean protectSocket(int descriptor) {
        return descriptor < 0 || protect(descriptor);
    }

    /**
     * One-shot: each check schedules the next one, so the chain stops on its own once requested is
     * cleared or the service is destroyed.
     */
    private void scheduleTick() {
        if (requested && !destroyed) worker.schedule(this::checkTunnel, 1L, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so the handle can't be turned off during the read; returns null when no tunnel
     * is up.
     */
    private synchronized String peerStats() {
        return handle < 0 ? null : GoBackend.awgGetConfig(handle);
    }

    /**
     * Returns the first matching value, or 0 when the stats are null or the key is missing; for
     * example, a line rx_bytes=2048 gives 2048.
     */
    static long metric(Pattern pattern, String stats) {
        if (stats == null) return 0L;
        Matcher matcher = pattern.matcher(stats);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : 0L;
    }

    private void sample(String stats, long now) {
        if (stats == null) return;
        sample(metric(TX, stats), metric(RX, stats), now);
    }

    /**
     * For example, sent bytes going from 1000 to 6000 over 2000 ms gives 5000 * 1000 / 2000 = 2500
     * bytes per second. A counter that went down counts as 0, and elapsed time is at least 1 ms so
     * it never divides by zero.
     */
    private void sample(long transmitted, long received, long now) {
        long elapsed = Math.max(1L, now - sampledAt);
        uploadPerSecond = Math.max(0L, transmitted - sentBytes) * 1_000L / elapsed;
        downloadPerSecond = Math.max(0L, received - receivedBytes) * 1_000L / elapsed;
        sentBytes = transmitted;
        receivedBytes = received;
        sampledAt = now;
    }

    /**
     * Runs each second for modes 1 and 2. While waiting, a nonzero handshake marks the tunnel
     * connected, and a passed deadline moves to the next candidate or fails. While connected, it
     * checks handshake age and the lease and sends reports when due.
     */
    private void checkTunnel() {
        if (!requested || destroyed) return;
        if (mode == 3) {
            checkProtocol();
            scheduleTick();
            return;
        }
        try {
            String stats = peerStats();
            long now = SystemClock.elapsedRealtime();
            long handshake = metric(HANDSHAKE, stats);
            diagnosticLastResponse = handshake;
            if ("waiting".equals(phase)) {
                if (handshake > 0) {
                    sample(stats, now);
                    markConnected(now);
                } else if (now >= attemptDeadline) {
                    if (mode == 2) tryNext();
                    else end("failed");
                }
            } else if ("connected".equals(phase)) {
                sample(stats, now);
                // The handshake time is epoch seconds, so it is compared with wall-clock seconds;
                // a handshake at 1000 checked at 1186 is 186 s old, which is more than 185, so the
                // connection fails.
                if (handshake > 0 && System.currentTimeMillis() / 1_000L - handshake > 185L) {
                    end("failed");
                    return;
                }
                // lastAccepted advances only when the server accepts a usage report. With the
                // default 10 s reports and 45 s lease, about four reports in a row that are not
                // accepted end the session.
                if (mode == 2 && now - lastAccepted >= leaseMs) {
                    end("report_failed");
                    return;
                }
                if (now >= nextReport) report(now);
                // Publishing again each second lets listeners pick up the new rates.
                if (requested) publish("connected");
            }
        } catch (Exception | LinkageError ignored) {
            if (requested && !destroyed) end("failed");
        }
        // Reached even after end; scheduleTick then does nothing because requested is false.
        scheduleTick();
    }

    /**
     * The order of checks matters: a missing or failed engine fails first, then the 40 s connect
     * deadline, then 25 s without a server acceptance. Traffic is sampled on every tick, but the
     * status is polled only after the engine is ready, every 2 s while waiting and every 5 s once
     * connected.
     */
    private void checkProtocol() {
        long now = SystemClock.elapsedRealtime();
        boolean waiting = "waiting".equals(phase);
        ProtocolEngine current;
        synchronized (this) { current = engine; }
        if (current == null || current.failed()) {
            end("failed");
            return;
        }
        if (waiting && now >= attemptDeadline) {
            // A browser-based protocol whose engine never became ready ends as BROWSER_NO_TRAFFIC,
            // so it is told apart from a plain failure.
            end(ProtocolEngine.usesBrowser(protocol) && !current.ready() ? BROWSER_NO_TRAFFIC : "failed");
            return;
        }
        // Skipped while waiting, because lastAccepted is set only by the first accepted status.
        if (!waiting && now - lastAccepted >= 25_000L) {
            end("report_failed");
            return;
        }
        ProtocolEngine.Traffic traffic = current.traffic();
        if (traffic != null) {
            // Compared before sample overwrites the stored totals, so any growth counts as a
            // response from the server.
            if (traffic.sent > sentBytes || traffic.received > receivedBytes) {
                diagnosticLastResponse = System.currentTimeMillis() / 1_000L;
            }
            sample(traffic.sent, traffic.received, now);
            protocolTrafficAvailable = true;
            if (!waiting && requested) publish("connected");
        }
        if (!current.ready() || now < nextReport) return;
        nextReport = now + (waiting ? 2_000 : 5_000);
        try {
            JSONObject status = new Api(this).status();
            JSONArray available = status.optJSONArray("protocols");
            String family = ProtocolEngine.serverProtocol(protocol);
            for (int index = 0; available != null && index < available.length(); index++) {
                JSONObject item = available.optJSONObject(index);
                // The server must list this protocol's family as available; finding it refreshes
                // lastAccepted, and the first time it also moves waiting to connected.
                if (item != null && family.equals(item.optString("id")) && item.optBoolean("available")) {
                    lastAccepted = SystemClock.elapsedRealtime();
                    if (waiting && requested) {
                        connectedAt = lastAccepted;
                        publish("connected");
                        refreshNotification();
                    }
                    return;
                }
            }
            // A status that doesn't list the family as available ends the session as idle.
            end("idle");
        } catch (Api.RequestError error) {
            // A 4xx reply ends as idle. Other errors, in the catch below, are tolerated until 25 s
            // pass without an acceptance.
            if (error.status >= 400 && error.status < 500) end("idle");
        } catch (Exception error) {
            if (!waiting && SystemClock.elapsedRealtime() - lastAccepted >= 25_000L) {
                end("report_failed");
            }
        }
    }

    /**
     * Each connected session gets a new 32-character reference. nextReport equals now, so mode 1
     * sends its first report on the next tick, while mode 2 reports at once.
     */
    private void markConnected(long now) {
        sessionRef = UUID.randomUUID().toString().replace("-", "");
        reportedStart = false;
        connectedAt = now;
        lastAccepted = now;
        nextReport = now;
        if (mode == 2) report(now);
        if (requested) {
            publish("connected");
            refreshNotification();
        }
    }

    private void report(long now) {
        // The next report time is set before the request, so a failing request still waits a full
        // interval.
        nextReport = now + (mode == 2 ? reportMs : 15_000L);
        Api api = new Api(this);
        try {
            if (mode == 2) {
                if (!api.alternateUsage(lease, serverId, sentBytes, receivedBytes, false)) {
                    end("idle");
                    return;
                }
                lastAccepted = SystemClock.elapsedRealtime();
            } else {
                if (!reportedStart) {
                    api.connectionEvent(sessionRef, "start");
                    reportedStart = true;
                }
                JSONObject status = api.status();
                // Without a dedicated_available field, the status field being active decides
                // whether the dedicated server is still allowed.
                if (!status.optBoolean("dedicated_available", "active".equals(status.optString("status")))) {
                    end("idle");
                }
            }
        } catch (Api.RequestError error) {
            // An error carrying update ends as idle. A 4xx in mode 2 ends as report_failed. Other
            // errors are ignored, leaving the lease check to end a mode 2 session in time.
            if (error.update != null) end("idle");
            else if (mode == 2 && error.status >= 400 && error.status < 500) end("report_failed");
        } catch (Exception ignored) {
        }
        if (requested && "connected".equals(phase)) refreshNotification();
    }

    /**
     * Clears requested at once so running steps bail out, then queues end behind the current task
     * on the worker.
     */
    private void requestStop() {
        requested = false;
        publish("stopping");
        if (!worker.isShutdown()) worker.execute(() -> end("idle"));
    }

    /**
     * Order matters: a last sample reads the final counters before closeTunnel drops the handle;
     * diagnostics record the terminal phase; and a final usage or stop event goes out only if
     * markConnected created a session.
     */
    private void end(String endPhase) {
        requested = false;
        if ("connected".equals(phase)) publish("stopping");
        if (sessionRef != null) {
            try { sample(peerStats(), SystemClock.elapsedRealtime()); }
            catch (RuntimeException | LinkageError ignored) { }
        }
        finishDiagnostics(endPhase);
        closeTunnel();
        if (sessionRef != null) {
            try {
                Api api = new Api(this);
                if (mode == 2) api.alternateUsage(lease, serverId, sentBytes, receivedBytes, true);
                else api.connectionEvent(sessionRef, "stop");
            } catch (Exception ignored) {
            }
        }
        // Clears the session data so a later start can't reuse a lease or reference. The byte
        // totals stay readable.
        alternateConfig = lease = sessionRef = null;
        uploadPerSecond = downloadPerSecond = 0L;
        // When destroyed, onDestroy publishes the final phase itself.
        if (!destroyed) publish(endPhase);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Uses the engine's destination and addresses when an engine exists. In automatic mode 2 the
     * attempt number is candidateIndex minus one, because the index was already moved past the
     * candidate tried; for example, 3 gives 2.
     */
    private void observeDiagnostics(String snapshotPhase, boolean finished) {
        ConnectionDetails current = diagnostics;
        if (current == null) return;
        ProtocolEngine currentEngine = engine;
        String destination = currentEngine == null ? diagnosticDestination : currentEngine.destination();
        List<String> addresses = currentEngine == null ? diagnosticAddresses : currentEngine.tunnelAddresses();
        try {
            current.observe(
            snapshotPhase,
            routeLabel(),
            diagnosticEndpoint,
            destination,
            addresses,
            sentBytes,
            receivedBytes,
            diagnosticLastResponse,
            mode == 2 && !manualSelection ? Math.max(0, candidateIndex - 1) : retryNumber,
            finished);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Setting diagnostics to null stops any later publish from recording another snapshot.
     */
    private void finishDiagnostics(String endPhase) {
        observeDiagnostics(endPhase, true);
        diagnostics = null;
    }

    /**
     * Can be called repeatedly: each part is released only if present and then marked absent.
     */
    private synchronized void closeTunnel() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
        if (handle >= 0) {
            GoBackend.awgTurnOff(handle);
            handle = -1;
        }
    }

    /**
     * Static and built only from static fields, so it can be used without a service instance.
     */
    static String routeLabel() {
        if (mode == 3) return ProtocolEngine.label(protocol);
        return mode == 2 ? "نوع دوم · " + currentServer : "نوع اول · سرور اختصاصی";
    }

    /**
     * retryNumber 0 shows the plain waiting text; otherwise it formats retry n of
     * MAX_MANUAL_RETRIES under the fa-IR locale.
     */
    static String waitingLabel() {
        if (retryNumber == 0) return "در انتظار پاسخ · " + routeLabel();
        return String.format(Locale.forLanguageTag("fa-IR"), "تلاش مجدد %d از %d · %s",
            retryNumber, MAX_MANUAL_RETRIES, routeLabel());
    }

    /**
     * Reposting with the same id replaces the foreground notification.
     */
    private void refreshNotification() {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    /**
     * The content tap opens MainActivity, and the action sends STOP back to this service. When
     * connected, the when time is wall-clock now minus the time since connectedAt, so the
     * chronometer counts from the connect time; for example, connected 90 s ago gives now minus
     * 90000 ms.
     */
    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "وضعیت اتصال VPN",
            NotificationManager.IMPORTANCE_LOW));
        PendingIntent content = PendingIntent.getActivity(this, 1,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disconnect = PendingIntent.getService(this, 2,
            new Intent(this, TunnelService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        boolean connected = "connected".equals(phase);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_vpn_status)
            .setContentTitle(connected ? "VBT • متصل" : "VBT • در حال اتصال")
            .setContentText("waiting".equals(phase) ? waitingLabel()
                : mode == 2 && serverId == 0 ? "آماده‌سازی اتصال نوع دوم" : routeLabel())
        .setWhen(connected ? System.currentTimeMillis() - (SystemClock.elapsedRealtime() - connectedAt) : 0L)
            .setShowWhen(connected)
            .setUsesChronometer(connected)
            .setOnlyAlertOnce(true)
            .setContentIntent(content)
            .addAction(new Notification.Action.Builder(null, "قطع اتصال", disconnect).build())
            .setOngoing(true)
            .build();
    }

    /**
     * When the VPN permission is revoked, the service follows the normal stop path.
     */
    @Override
    public void onRevoke() {
        requestStop();
    }

    /**
     * destroyed is set first so in-flight steps skip their work. shutdownNow drops pending ticks,
     * and any terminal failure phase stays published, while anything else becomes idle.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        requested = false;
        finishDiagnostics("idle");
        worker.shutdownNow();
        closeTunnel();
        if (!"failed".equals(phase) && !"report_failed".equals(phase)
            && !MANUAL_SERVER_UNAVAILABLE.equals(phase) && !BROWSER_NO_TRAFFIC.equals(phase)) {
            publish("idle");
        }
        super.onDestroy();
    }

}
