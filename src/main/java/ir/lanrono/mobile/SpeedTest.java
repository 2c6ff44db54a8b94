/*
 * Measures latency, download speed and upload speed against a speed-test service, and reports
 * progress through a Listener. run first asks the Api for a ticket and a byte count. It stores the
 * ticket in a field that every later request sends as a header. It then makes four ping requests,
 * one download and one upload, strictly in that order. Each transfer reports throttled progress
 * samples and then its final rate. Any failure ends the run with a single failure callback, whose
 * status comes from the request error or is zero.
 */
package ir.lanrono.mobile;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class SpeedTest {
    private static final String ROOT = "https://speed.example/api/v1/mobile/speed-test/";
    private final Api api;
    private final Listener listener;
    private String ticket;

    SpeedTest(Api api, Listener listener) {
        this.api = api;
        this.listener = listener;
    }

    void run() {
        try {
            final JSONObject start = api.startSpeedTest();
            ticket = start.getString("ticket");
            final int bytes = start.getInt("bytes");
            // The size must lie between 1 byte and 16 MiB, which also keeps the int byte totals
            // below from overflowing.
            if (bytes <= 0 || bytes > 16 * 1024 * 1024)
                throw new IllegalStateException("Invalid test size");

            long[] samples = new long[4];
            for (int i = 0; i < samples.length; i++) {
                long t = SystemClock.elapsedRealtime();
                HttpsURLConnection c = open("ping");
                try (InputStream in = c.getInputStream()) {
                    while (in.read() != -1) {
                    }
                } finally {
                    c.disconnect();
                }
                samples[i] = SystemClock.elapsedRealtime() - t;
            }
            // Jitter is the mean absolute difference between consecutive samples 1 to 3, so 40, 50
            // and 44 ms give (10 + 6) / 2 = 8; the integer division truncates.
            long jitter = (Math.abs(samples[1] - samples[2])
                    + Math.abs(samples[2] - samples[3])) / 2;
            // Sorting samples 1 to 3 and taking the middle one gives their median; sample 0 is
            // left out of both the median and the jitter.
            long[] measured = Arrays.copyOfRange(samples, 1, samples.length);
            Arrays.sort(measured);
            listener.ping(measured[1], jitter);

            final double download = download(bytes);
            final double upload = upload(bytes);
            listener.complete(download, upload);
        } catch (Api.RequestError e) {
            listener.failure(e.status);
        } catch (InterruptedException e) {
            // Restore the interrupt status instead of reporting a failure.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other exception, such as an I/O or JSON error or a failed size check, is
            // reported as status 0.
            listener.failure(0);
        }
    }

    /**
     * The ticket field must already be set by run. Identity encoding keeps the bytes counted equal
     * to the payload size rather than a compressed size.
     */
    private HttpsURLConnection open(String operation) throws Exception {
        HttpsURLConnection c = api.open(new URL(ROOT + operation), true);
        c.setRequestProperty("X-VBT-Speed-Ticket", ticket);
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setReadTimeout(20000);
        return c;
    }

    private double download(int bytes) throws Exception {
        HttpsURLConnection c = open("download");
        byte[] buffer = new byte[64 * 1024];
        int total = 0;
        long started = SystemClock.elapsedRealtime();
        long lastUi = started;
        try (InputStream in = c.getInputStream()) {
            for (int read; (read = in.read(buffer)) != -1; ) {
                // Stop promptly if the thread was interrupted.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                total += read;
                long now = SystemClock.elapsedRealtime();
                // Samples are throttled to at most one per 170 ms, but the read that completes the
                // expected size always emits one.
                if (now - lastUi >= 170 || total == bytes) {
                    listener.sample(false, rate(total, now - started));
                    lastUi = now;
                }
                // This overall 120 s cap is checked only after a read returns; a read that blocks
                // is bounded only by the 20 s read timeout.
                if (now - started > 120000) throw new IllegalStateException("Speed test timed out");
            }
        } finally {
            c.disconnect();
        }
        // Receiving fewer or more bytes than announced both fail the test.
        if (total != bytes) throw new IllegalStateException("Incomplete download");
        return rate(total, SystemClock.elapsedRealtime() - started);
    }

    private double upload(int bytes) throws Exception {
        HttpsURLConnection c = open("upload");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        // The declared length must match the bytes written, so the loop writes exactly that many.
        c.setFixedLengthStreamingMode(bytes);
        byte[] chunk = new byte[64 * 1024];
        // One random chunk is generated and reused for every write.
        new SecureRandom().nextBytes(chunk);
        int total = 0;
        long started = SystemClock.elapsedRealtime();
        long lastUi = started;
        try {
            try (OutputStream out = c.getOutputStream()) {
                while (total < bytes) {
                    // Stop promptly if the thread was interrupted.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    int write = Math.min(chunk.length, bytes - total);
                    out.write(chunk, 0, write);
                    total += write;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastUi >= 170 || total == bytes) {
                        listener.sample(true, rate(total, now - started));
                        lastUi = now;
                    }
                    if (now - started > 120000) throw new IllegalStateException("Speed test timed out");
                }
            }
            try (InputStream in = c.getInputStream()) {
                byte[] body = new byte[1024];
                int read = in.read(body);
                // Only the first read of at most 1024 bytes is parsed, and its bytes field must
                // equal the size sent.
                JSONObject result = new JSONObject(new String(body, 0, read, StandardCharsets.UTF_8));
                if (result.getInt("bytes") != bytes) throw new IllegalStateException("Incomplete upload");
            }
            // The upload rate includes the time spent waiting for the server's reply.
            return rate(bytes, SystemClock.elapsedRealtime() - started);
        } finally {
            c.disconnect();
        }
    }

    private double rate(int bytes, long elapsedMs) {
        // Converts bytes and milliseconds to megabits per second: 1,000,000 bytes in 800 ms gives
        // 8,000,000 / 800 / 1000 = 10. Clamping the time to 1 ms avoids dividing by zero.
        return bytes * 8d / Math.max(1, elapsedMs) / 1000d;
    }

    /**
     * All callbacks are invoked on the thread that calls run.
     */
    interface Listener {
        void sample(boolean uploading, double megabits);
        void ping(long medianMs, long jitterMs);
        void complete(double download, double upload);
        void failure(int status);
    }
}
