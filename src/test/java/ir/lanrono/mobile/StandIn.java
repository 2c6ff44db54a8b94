package ir.lanrono.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** Test helpers: the service stand-in's process, and the host's part of the VPN builder and local sockets. */
final class StandIn {
    static final File LOG = new File("target/stand-in/service.log");

    /** Starts the service stand-in unless one is listening; the one started ends with this JVM. */
    static void start() throws Exception {
        // Any listener on the port counts, even one left by another JVM, and is used as it is.
        if (listening()) return;
        // Runs the source file with this JVM's own java binary; the classpath comes from the
        // android.all system property. Output is appended, not truncated, so logSize and logSince
        // can mark positions in the log.
        Process service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("android.all"), "stubs/service/ServiceStandIn.java",
                "stubs/service/data.json", "target/stand-in/server.jks")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
        // Destroys the process when this JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
        // Polls up to 100 times, 200 ms apart (about 20 s), and returns without error even if the
        // port never opens; later calls then fail on their own.
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(200);
    }

    private static boolean listening() {
        // A connect that succeeds within 500 ms means listening; any exception means not.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception closed) {
            return false;
        }
    }

    /** The activation codes of the data, lasting (or, with expiring, lasting under a minute). */
    static List<String> codes(boolean expiring) throws Exception {
        JSONObject codes = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/service/data.json")),
                StandardCharsets.UTF_8)).getJSONObject("activation_codes");
        List<String> found = new ArrayList<>();
        for (Iterator<String> names = codes.keys(); names.hasNext(); ) {
            String code = names.next();
            // The comparison binds before ==, so a code is kept when (value < 60) equals expiring:
            // a value of 30 is kept only for expiring, a value of 86400 only for lasting codes.
            if (codes.getLong(code) < 60 == expiring) found.add(code);
        }
        return found;
    }

    /** Activates this install with the first such code that is still unused. */
    static void subscribe(Context context, boolean expiring) throws Exception {
        // A RequestError, for example code_used, moves on to the next code; any other exception
        // stops the loop and propagates.
        for (String code : codes(expiring)) {
            try {
                new Api(context).activate(code);
                return;
            } catch (Api.RequestError used) {
            }
        }
        throw new AssertionError("no activation code left");
    }

    static long logSize() {
        return LOG.length();
    }

    static List<String> logSince(long mark) throws Exception {
        byte[] all = Files.readAllBytes(LOG.toPath());
        // Decodes only the bytes written after the mark and splits them into lines. When nothing
        // was added the result is one empty string. The int casts limit marks to logs under 2 GB.
        return List.of(new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8).split("\n"));
    }

    /** Runs the main looper for the given time. */
    static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The timeout is the wait rounded down to whole seconds plus 5, so it never fires before
        // the wait ends: 2,500 ms gives 7 s.
        await(() -> System.currentTimeMillis() > end, (int) (millis / 1000) + 5);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static void await(Condition condition, int seconds) throws Exception {
        // The condition is checked before each looper pass. The 50 ms sleep gives background
        // threads time to post results. A condition that throws ends the wait with that exception.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Android's VPN subsystem: takes the interface's settings and hands out a real descriptor. */
    @Implements(VpnService.Builder.class)
    public static final class Builder {
        /**
         * Holds only the last package passed to addDisallowedApplication, replacing any earlier
         * one. It is volatile because the tunnel code writes it on one thread while tests read it
         * on another.
         */
        static volatile List<String> disallowed = List.of();
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            // Addresses, routes and DNS servers are accepted and dropped; each call returns the
            // real builder so chained calls keep working.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            disallowed = List.of(packageName);
            return builder;
        }

        /** A real descriptor; detaching hands its number over and leaves it open, as Android does. */
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Opening /dev/null read-write gives a real descriptor that native code can hold,
            // without any tunnel device behind it.
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(new File("/dev/null"),
                    ParcelFileDescriptor.MODE_READ_WRITE)) {
                private boolean detached;

                @Override
                public int detachFd() {
                    // After detachFd the number belongs to the caller, so close must leave it
                    // open.
                    detached = true;
                    return getFd();
                }

                @Override
                public void close() throws IOException {
                    if (!detached) super.close();
                }
            };
        }
    }

    /** A device's short cache path: Robolectric's, named after the test, outgrows a socket address. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static final class Cache extends ShadowContextImpl {
        private static File directory;

        @Implementation
        protected File getCacheDir() throws IOException {
            // One directory is shared by every context. It is created on first use under the class
            // lock, so threads racing here get the same directory. deleteOnExit only removes it if
            // it is empty by then.
            synchronized (Cache.class) {
                if (directory == null) {
                    directory = Files.createTempDirectory("cache").toFile();
                    directory.deleteOnExit();
                }
                return directory;
            }
        }
    }

    /**
     * Android's Unix-domain sockets, which Robolectric's LocalSocket lacks, over Java's: a bound
     * socket's descriptor stands for its listener, which LocalServerSocket takes. Descriptors set
     * for sending are taken and not passed, and none arrive, as Java can't pass them.
     */
    @Implements(LocalSocket.class)
    public static final class Sockets {
        /**
         * Static because ServerSockets looks listeners up here by descriptor; an entry is removed
         * when the bound socket closes.
         */
        private static final Map<FileDescriptor, ServerSocketChannel> listeners = new ConcurrentHashMap<>();
        /**
         * Records every address name that was bound, for tests to check.
         */
        static final List<String> bound = new CopyOnWriteArrayList<>();
        /**
         * A new, unopened FileDescriptor for each socket; it is only an identity key for the
         * listener map and never refers to an OS descriptor.
         */
        private final FileDescriptor descriptor = new FileDescriptor();
        private volatile SocketChannel channel;
        private int timeout;

        @Implementation
        protected void bind(LocalSocketAddress address) throws IOException {
            bound.add(address.getName());
            listeners.put(descriptor, ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                    .bind(UnixDomainSocketAddress.of(address.getName())));
        }

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return descriptor;
        }

        @Implementation
        protected void connect(LocalSocketAddress address) throws IOException {
            // The channel connects while still blocking, and open then switches it to non-blocking
            // so transfer can poll against the timeout.
            open(SocketChannel.open(UnixDomainSocketAddress.of(address.getName())));
        }

        private void open(SocketChannel connected) throws IOException {
            channel = connected;
            channel.configureBlocking(false);
        }

        @Implementation
        protected void setSoTimeout(int millis) {
            timeout = millis;
        }

        /** Waits as a socket with the set timeout does; a closed channel throws at once. */
        private int transfer(ByteBuffer buffer, boolean reading) throws IOException {
            // A timeout of 0 means no limit. Long.MAX_VALUE / 2 keeps the sum with nanoTime from
            // overflowing; a 500 ms timeout gives a deadline 500,000,000 ns ahead.
            long end = System.nanoTime() + (timeout > 0 ? timeout * 1_000_000L : Long.MAX_VALUE / 2);
            while (true) {
                int count = reading ? channel.read(buffer) : channel.write(buffer);
                // Any nonzero count is returned, including -1 at end of stream; 0 is returned only
                // when the buffer had no room left. Otherwise it polls every 2 ms.
                if (count != 0 || !buffer.hasRemaining()) return count;
                if (System.nanoTime() > end) throw new SocketTimeoutException();
                LockSupport.parkNanos(2_000_000L);
            }
        }

        @Implementation
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // The mask maps the byte to 0 to 255, so a 0xff byte is not taken for end of
                    // stream.
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] bytes, int offset, int length) throws IOException {
                    // A zero-length read returns 0 without touching the channel, as the
                    // InputStream contract requires.
                    return length == 0 ? 0 : transfer(ByteBuffer.wrap(bytes, offset, length), true);
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int value) throws IOException {
                    write(new byte[]{(byte) value}, 0, 1);
                }

                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    // A non-blocking write may take only part of the buffer, so it is repeated
                    // until nothing remains.
                    for (ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length); buffer.hasRemaining(); )
                        transfer(buffer, false);
                }
            };
        }

        @Implementation
        protected void setFileDescriptorsForSend(FileDescriptor[] descriptors) {
        }

        @Implementation
        protected FileDescriptor[] getAncillaryFileDescriptors() {
            return null;
        }

        @Implementation
        protected void close() throws IOException {
            // Closes the listener if this socket was bound, then its connected channel if it has
            // one.
            ServerSocketChannel listener = listeners.remove(descriptor);
            if (listener != null) listener.close();
            if (channel != null) channel.close();
        }
    }

    @Implements(LocalServerSocket.class)
    public static final class ServerSockets {
        private ServerSocketChannel listener;

        @Implementation
        protected void __constructor__(FileDescriptor descriptor) {
            // Takes the listener that bind stored under this descriptor, so the descriptor must
            // come from an already bound Sockets instance.
            listener = Sockets.listeners.get(descriptor);
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            // The accept blocks until a client connects; the accepted channel is then placed into
            // a new LocalSocket's shadow and made non-blocking like a connected one.
            LocalSocket socket = new LocalSocket();
            ((Sockets) Shadow.extract(socket)).open(listener.accept());
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            // Closes the listener channel directly; its entry in the descriptor map stays until
            // the bound socket itself closes.
            listener.close();
        }
    }
}
