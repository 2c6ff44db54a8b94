package ir.lanrono.mobile;

import android.content.Context;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class BrowserDialer implements AutoCloseable {
    /**
     * Android accepts a data directory suffix only before the first WebView of the process is
     * created, so this flag limits the call to once per process.
     */
    private static boolean directoryConfigured;
    private final WebView view;

    BrowserDialer(Context context, String pageUrl, String key, String host, boolean webSocket, Runnable ready, Runnable failed) {
        if (!ProtocolEngine.validHost(host)) throw new IllegalArgumentException("Invalid browser tunnel host");
        String origin = (webSocket ? "wss://" : "https://") + host;
        if (Build.VERSION.SDK_INT >= 28 && !directoryConfigured) {
            WebView.setDataDirectorySuffix("xray-browser");
            directoryConfigured = true;
        }
        view = new WebView(context);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView source, WebResourceRequest request) {
                // Only the exact page URL in the main frame is served by browserPage. Returning
                // null lets every other request load normally.
                return request.isForMainFrame() && pageUrl.equals(request.getUrl().toString())
                        ? browserPage(pageUrl, key, origin)
                        : null;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
                // Returning true blocks every navigation, so the view never leaves the dialer
                // page.
                return true;
            }

            @Override public void onReceivedError(WebView source, WebResourceRequest request, WebResourceError error) {
                // Errors on subresources are ignored; only the page load itself counts as a
                // failure.
                if (request.isForMainFrame()) failed.run();
            }

            @Override public void onReceivedHttpError(WebView source, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) failed.run();
            }

            @Override public boolean onRenderProcessGone(WebView source, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView the crash was handled, so the app is not
                // killed; the view is unusable afterwards.
                failed.run();
                return true;
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            private boolean reported;
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Console output is swallowed and never logged.
                return true;
            }

            @Override public void onReceivedTitle(WebView source, String title) {
                // The reported flag keeps ready from running again if the title is set more than
                // once.
                if (!reported && "VBT Browser Dialer Ready".equals(title)) {
                    reported = true;
                    ready.run();
                }
            }
        });
        view.loadUrl(pageUrl, Collections.singletonMap("X-VBT-Browser-Key", key));
    }

    private static WebResourceResponse browserPage(String pageUrl, String key, String origin) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(pageUrl);
            if (!"http".equals(url.getProtocol()) || !"127.0.0.1".equals(url.getHost())
                    || url.getPort() <= 0 || !"/".equals(url.getFile())) {
                throw new IOException("Invalid browser dialer address");
            }
            // NO_PROXY keeps the loopback fetch from going through any configured proxy.
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestProperty("X-VBT-Browser-Key", key);
            if (connection.getResponseCode() != 200) throw new IOException("Browser page unavailable");
            String policy = connection.getHeaderField("Content-Security-Policy");
            // The policy must contain the placeholder source followed by a space, or the page is
            // refused.
            if (policy == null || !policy.contains("connect-src https://service.example ")) {
                throw new IOException("Invalid browser page security policy");
            }
            // Allow the page to connect only to the tunnel origin instead of the default host.
            Map<String, String> headers = new HashMap<>();
            // Every occurrence of the placeholder is swapped for the tunnel origin, keeping the
            // trailing space so the following sources stay separate.
            headers.put("Content-Security-Policy", policy.replace(
                    "connect-src https://service.example ", "connect-src " + origin + " "));
            headers.put("Cache-Control", "no-store");
            headers.put("Referrer-Policy", "no-referrer");
            // An effectively final copy is needed so the anonymous stream can reach the
            // connection.
            HttpURLConnection response = connection;
            return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                    new FilterInputStream(connection.getInputStream()) {
                        @Override public void close() throws IOException {
                            try { super.close(); } finally { response.disconnect(); }
                        }
                    });
        } catch (IOException ignored) {
            // Any I/O failure, including a malformed URL, is answered with an empty 502 page; the
            // main-frame HTTP error then triggers failed.
            if (connection != null) connection.disconnect();
            return new WebResourceResponse("text/plain", "UTF-8", 502, "Bad Gateway",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    @Override
    public void close() {
        // Loading is stopped before destroy; the view cannot be used after this.
        view.stopLoading();
        view.destroy();
    }
}
