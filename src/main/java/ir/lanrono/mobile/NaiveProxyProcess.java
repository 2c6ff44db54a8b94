/*
 * Starts the bundled NaiveProxy executable as a child process that serves an authenticated HTTP
 * proxy on loopback and forwards to the remote HTTPS proxy in a profile. start validates the
 * profile, picks a free loopback port, writes a JSON configuration into the cache directory,
 * launches the binary and polls the port until it accepts connections. Callers then reach the
 * proxy through port, username and password. close stops the process and deletes the
 * configuration, so each successful start needs exactly one close.
 */
package ir.lanrono.mobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NaiveProxyProcess implements AutoCloseable {
    /**
     * Local listening port and credentials for clients of this proxy, not the remote profile's
     * credentials.
     */
    final int port;
    final String username;
    final String password;
    private final Process process;
    private final File configuration;

    private NaiveProxyProcess(int port, String username, String password,
                              Process process, File configuration) {
        this.port = port;
        this.username = username;
        this.password = password;
        this.process = process;
        this.configuration = configuration;
    }

    /**
     * The host-resolver-rules entry maps the profile host to resolvedAddress. Any failure after
     * the temporary file exists kills the process and deletes the file before rethrowing.
     */
    static NaiveProxyProcess start(Context context, JSONObject profile,
                                   InetAddress resolvedAddress) throws Exception {
        String host = profile.getString("host");
        String username = profile.getString("username");
        String password = profile.getString("password");
        int port = profile.getInt("port");
        // These values are spliced into proxy URLs, so each must match its pattern: the password
        // is 43 characters of letters, digits, '_' or '-', and the port must be 1 to 65535.
        if (!ProtocolEngine.validHost(host)
                || !username.matches("vbt-[1-9][0-9]{0,17}-[a-f0-9]{16}")
                || !password.matches("[A-Za-z0-9_-]{43}")
                || port < 1 || port > 65535) {
            throw new IOException("Invalid NaiveProxy profile");
        }
        File nativeBinary = new File(context.getApplicationInfo().nativeLibraryDir, "libnaive.so");
        if (!nativeBinary.canExecute()) {
            throw new IOException("NaiveProxy is unavailable for this device");
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int localPort;
        // Port 0 lets the system choose a free port. The socket closes right away so the binary
        // can bind that port.
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            localPort = server.getLocalPort();
        }
        String localUsername = "vbt";
        // A new random password is made for every launch and returned through the password field.
        String localPassword = UUID.randomUUID().toString();
        String resolved = resolvedAddress.getHostAddress();
        if (resolved.contains(":")) resolved = "[" + resolved + "]";
        JSONObject configuration = new JSONObject()
                .put("listen", "http://" + localUsername + ":" + localPassword
                        + "@127.0.0.1:" + localPort)
                .put("proxy", "https://" + username + ":" + password + "@" + host + ":" + port)
                .put("host-resolver-rules", "MAP " + host + " " + resolved);
        File configurationFile = File.createTempFile("naive-", ".json", context.getCacheDir());
        Process process = null;
        try {
            try (FileOutputStream output = new FileOutputStream(configurationFile)) {
                output.write(configuration.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Both output streams go to /dev/null, so the child never blocks on a full pipe that
            // nobody reads.
            File nullDevice = new File("/dev/null");
            process = new ProcessBuilder(nativeBinary.getPath(),
                    configurationFile.getPath())
                    .redirectOutput(nullDevice).redirectError(nullDevice).start();
            // There are at most 20 probes, each up to 150 ms plus a 100 ms sleep after a failure,
            // so about 5 seconds in all. Polling stops early if the process exits.
            for (int attempt = 0; attempt < 20 && process.isAlive(); attempt++) {
                try {
                    try (Socket probe = new Socket()) {
                        probe.connect(new InetSocketAddress(loopback, localPort), 150);
                    }
                    return new NaiveProxyProcess(localPort, localUsername, localPassword,
                            process, configurationFile);
                } catch (IOException ignored) {
                    Thread.sleep(100);
                }
            }
            // Reached when the process died or no probe connected.
            throw new IOException("NaiveProxy did not start");
        } catch (Exception failure) {
            if (process != null) process.destroyForcibly();
            configurationFile.delete();
            throw failure;
        }
    }

    /**
     * Asks the process to exit, waits up to 500 ms, then kills it. An interrupt also kills it and
     * restores the interrupt flag. The configuration file is deleted in every case.
     */
    @Override public void close() {
        process.destroy();
        try {
            if (!process.waitFor(500, TimeUnit.MILLISECONDS)) process.destroyForcibly();
        } catch (InterruptedException exception) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        } finally {
            configuration.delete();
        }
    }
}
