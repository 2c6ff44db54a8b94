/*
 * STAND-IN for the AmneziaWG native backend (a Go library behind JNI), which can't be had here. It
 * keeps the calls that TunnelService makes: awgTurnOn takes the settings text that Profile builds and
 * refuses (-1) one without a private key, public key or endpoint. Its "handshake" is a datagram sent
 * to the settings' endpoint every few seconds; the peer's answer counts as the handshake. It moves no
 * tunnel traffic: the byte counts are the datagrams it sent and got.
 */
package org.amnezia.awg;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GoBackend {
    private static final Pattern ENDPOINT = Pattern.compile("(?m)^endpoint=\\[?([^\\]]+?)\\]?:([0-9]+)$");
    private static final Map<Integer, Tunnel> TUNNELS = new ConcurrentHashMap<>();
    private static final AtomicInteger HANDLES = new AtomicInteger();

    private GoBackend() {
    }

    public static int awgTurnOn(String name, int fd, String settings) {
        Matcher endpoint = ENDPOINT.matcher(settings);
        if (!settings.contains("private_key=") || !settings.contains("public_key=") || !endpoint.find()) return -1;
        try {
            Tunnel tunnel = new Tunnel(fd, settings,
                    new InetSocketAddress(endpoint.group(1), Integer.parseInt(endpoint.group(2))));
            int handle = HANDLES.incrementAndGet();
            TUNNELS.put(handle, tunnel);
            tunnel.start();
            return handle;
        } catch (IOException failure) {
            return -1;
        }
    }

    public static String awgGetConfig(int handle) {
        Tunnel tunnel = TUNNELS.get(handle);
        if (tunnel == null) return null;
        return tunnel.settings + "last_handshake_time_sec=" + tunnel.handshake + "\ntx_bytes=" + tunnel.sent
                + "\nrx_bytes=" + tunnel.received + "\n";
    }

    public static int awgGetSocketV4(int handle) {
        return -1;
    }

    public static int awgGetSocketV6(int handle) {
        return -1;
    }

    public static void awgTurnOff(int handle) {
        Tunnel tunnel = TUNNELS.remove(handle);
        if (tunnel == null) return;
        tunnel.socket.close();
        try {
            ParcelFileDescriptor.adoptFd(tunnel.fd).close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static final class Tunnel extends Thread {
        final int fd;
        final String settings;
        final DatagramSocket socket = new DatagramSocket();
        volatile long handshake, sent, received;

        Tunnel(int fd, String settings, InetSocketAddress endpoint) throws IOException {
            super("awg-handshake");
            setDaemon(true);
            this.fd = fd;
            this.settings = settings;
            socket.connect(endpoint);
            socket.setSoTimeout(3000);
        }

        @Override
        public void run() {
            Matcher key = Pattern.compile("(?m)^public_key=(.*)$").matcher(settings);
            byte[] hello = ("handshake " + (key.find() ? key.group(1) : "")).getBytes(StandardCharsets.US_ASCII);
            byte[] answer = new byte[1500];
            while (!socket.isClosed()) {
                try {
                    socket.send(new DatagramPacket(hello, hello.length));
                    sent += hello.length;
                    DatagramPacket reply = new DatagramPacket(answer, answer.length);
                    socket.receive(reply);
                    received += reply.getLength();
                    handshake = System.currentTimeMillis() / 1000L;
                    Thread.sleep(3000);
                } catch (IOException | InterruptedException noAnswer) {
                    // No peer there (yet), or closed: the loop tries again or ends.
                    try { Thread.sleep(500); } catch (InterruptedException ignored) { }
                }
            }
        }
    }
}
