/*
 * Records one connection attempt for diagnostics, made by TunnelService when the user has turned
 * connection details on. Each observe call becomes one snapshot, a JSON object of the observed
 * values and the kind, saved through Api.saveConnectionDetails under one reference for the whole
 * attempt with a sequence number counting up from 1. Snapshots are sent in order on one background
 * thread, because observe is called on the main thread and on TunnelService's worker; a failed send
 * is dropped and never disturbs the connection. Nothing is sent after the finished snapshot.
 */
package ir.lanrono.mobile;

import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionDetails {
    private final Api api;
    private final String kind;
    private final String ref = UUID.randomUUID().toString().replace("-", "");
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private int sequence;
    private boolean finished;

    ConnectionDetails(Context context, String kind) {
        this.api = new Api(context);
        this.kind = kind;
    }

    /**
     * Synchronized so that the sequence number and the order of the queued sends agree.
     */
    synchronized void observe(String phase, String route, String endpoint, String destination,
                              List<String> addresses, long sent, long received, long lastResponse,
                              int attempt, boolean finished) {
        if (this.finished) return;
        this.finished = finished;
        JSONObject details;
        try {
            // Null values (no endpoint or destination yet) are left out of the object.
            details = new JSONObject().put("kind", kind).put("phase", phase).put("route", route)
                    .put("endpoint", endpoint).put("destination", destination)
                    .put("addresses", new JSONArray(addresses)).put("sent", sent)
                    .put("received", received).put("last_response", lastResponse)
                    .put("attempt", attempt).put("finished", finished);
        } catch (JSONException ignored) {
            return;
        }
        int number = ++sequence;
        sender.execute(() -> {
            try {
                api.saveConnectionDetails(ref, number, details);
            } catch (Exception ignored) {
            }
        });
        // The queued sends still run; the thread ends after the last one.
        if (finished) sender.shutdown();
    }
}
