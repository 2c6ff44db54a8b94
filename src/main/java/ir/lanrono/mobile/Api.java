/*
 * Talks to the service's mobile HTTPS API and returns its JSON replies. Each public method builds
 * a path and an optional JSON body and hands them to request, which opens the connection through
 * open, sends the body, reads a size-limited reply and parses it. Calls marked authenticated carry
 * a bearer token from InstallIdentity, and every call reports the app's build number. Non-2xx
 * replies become a RequestError carrying the status, the server's error code and any update
 * details.
 */
package ir.lanrono.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    static final String UPDATE_URL = "https://service.example/android";
    private static final String ROOT = "https://service.example/api/v1/mobile";
    private final Context context;

    Api(Context context) {
        // Keeping the application context means this long-lived object never holds on to the
        // caller's activity.
        this.context = context.getApplicationContext();
    }

    JSONObject representative(String code) throws Exception {
        // The body is null, so this is a GET, and the code is URL-encoded because it goes into the
        // query string.
        return request("/representative?code=" + URLEncoder.encode(code, "UTF-8"), null, false);
    }

    JSONObject register(String code, String name) throws Exception {
        return request("/requests", new JSONObject().put("code", code).put("name", name).put("platform", "android"), true);
    }

    void activate(String code) throws Exception {
        request("/activate", new JSONObject().put("code", code), true);
    }

    JSONObject protocolProfile(String protocol) throws Exception {
        // The empty JSON body makes this a POST. The protocol is appended to the path without
        // encoding.
        return request("/protocol/" + protocol, new JSONObject(), true).getJSONObject("profile");
    }

    JSONObject status() throws Exception {
        return request("/status", null, true);
    }

    void saveConnectionDetails(String serverRef, int sequence, JSONObject profile) throws Exception {
        request("/connection-details", new JSONObject()
                .put("ref", serverRef).put("sequence", sequence).put("details", profile), true);
    }

    JSONObject history(long before) throws Exception {
        // Any value of zero or below leaves out the query, so the newest page is asked for; for
        // example, 1700 gives "/connections?before=1700".
        String suffix = before > 0 ? "?before=" + before : "";
        return request("/connections" + suffix, null, true);
    }

    JSONObject alternateProfile(int serverId) throws Exception {
        return request("/alternate", new JSONObject().put("operation", "profile").put("server_id", serverId), true);
    }

    boolean alternateUsage(String lease, int serverId, long upload, long download, boolean stop) throws Exception {
        JSONObject value = request("/alternate", new JSONObject()
                .put("operation", "usage").put("lease", lease).put("server_id", serverId)
                .put("upload", upload).put("download", download).put("stop", stop), true);
        // A missing or non-boolean "active" field yields false.
        return value.optBoolean("active");
    }

    void connectionEvent(String ref, String event) throws Exception {
        request("/connections", new JSONObject().put("ref", ref).put("event", event), true);
    }

    String profile() throws Exception {
        return request("/profile", null, true).getString("configuration");
    }

    JSONObject startSpeedTest() throws Exception {
        return request("/speed-test/start", new JSONObject(), true);
    }

    HttpsURLConnection open(URL url, boolean authenticated) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply is handled as a failure by request.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(6500);
        connection.setReadTimeout(6500);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-VBT-App-Build", Integer.toString(versionCode()));
        connection.setRequestProperty("X-VBT-VPN-Endpoints", "1");
        // Only authenticated calls carry the token; representative is the one call here that sends
        // none.
        if (authenticated) connection.setRequestProperty("Authorization", "Bearer " + InstallIdentity.token(context));
        return connection;
    }

    private JSONObject request(String path, JSONObject body, boolean authenticated) throws Exception {
        HttpsURLConnection connection = open(new URL(ROOT + path), authenticated);
        try {
            // A null body leaves the default GET method. Any body, even an empty object, switches
            // to POST.
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The exact byte length is declared up front, so the body is streamed without
                // buffering and must match payload.length.
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            // Reading the status sends the request and waits for the reply, within the 6.5 second
            // timeouts set in open.
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // Non-2xx replies are read from the error stream, which can be null when there is no
            // body; that case becomes transport_failure.
            try (InputStream stream = ok ? connection.getInputStream() : connection.getErrorStream()) {
                if (stream == null) throw new RequestError(code, "transport_failure");
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int count;
                while ((count = stream.read(chunk)) != -1) {
                    // The check runs before each write, so at most 16,384 bytes are kept; for
                    // example, with 16,000 buffered, a 1,024-byte chunk makes 17,024 and aborts
                    // with invalid_response.
                    if (response.size() + count > 16_384) throw new RequestError(code, "invalid_response");
                    response.write(chunk, 0, count);
                }
                // A body that is not a JSON object throws a JSONException here, on error replies
                // as well as successful ones.
                JSONObject json = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
                // The server's "error" string becomes the exception message, with
                // transport_failure when it is missing.
                if (!ok) throw new RequestError(code, json.optString("error", "transport_failure"),
                        json.optJSONObject("update"), json.optBoolean("can_request_new_subscription"));
                return json;
            }
        } finally {
            // The connection is dropped on every path, including thrown errors.
            connection.disconnect();
        }
    }

    private int versionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            // The app's own package is looked up, so the checked exception is rethrown unchecked
            // rather than declared.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Carries the HTTP status, plus the optional "update" object and subscription flag from a
     * failed reply, for callers to act on.
     */
    static final class RequestError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject update;
        final boolean canRequestNewSubscription;

        RequestError(int status, String message) {
            this(status, message, null, false);
        }

        RequestError(int status, String message, JSONObject update, boolean canRequestNewSubscription) {
            super(message);
            this.status = status;
            this.update = update;
            this.canRequestNewSubscription = canRequestNewSubscription;
        }
    }
}
