/*
 * The app's one screen, built in code: the account (status, representative lookup, subscription
 * request, activation), the connection choices that the status allows, the live tunnel status, the
 * connection details switch, the connection history and the speed test. Network calls run one at a
 * time on a background thread and post their results back; a failed call shows its error code, and
 * offers the update page or the request form when the error says so. The live status is reread
 * from TunnelService's static fields on each CHANGED broadcast while the screen is visible.
 */
package ir.lanrono.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen's views as fields so the background callbacks can update them. The receiver is
 * registered only between onStart and onStop, and the call executor is shut down in onDestroy.
 */
public final class MainActivity extends Activity {
    /**
     * A single thread, so network calls run one at a time in the order they were queued. The speed
     * test also runs here, so it waits behind any queued call and holds back later ones until it
     * finishes.
     */
    private final ExecutorService calls = Executors.newSingleThreadExecutor();
    private LinearLayout root;
    private TextView account, message, phase, traffic, representative, history, ping, speed;
    private Button update, more;
    private EditText representativeCode, requestName, activationCode;
    private LinearLayout requestForm;
    private RadioGroup choices;
    private SpeedGraph graph;
    /**
     * The start intent of the checked choice. It is kept while the system consent screen is open
     * so that onActivityResult can start it.
     */
    private Intent pending;
    /**
     * The paging cursor for history. It is 0 until the first page arrives, then takes the page's
     * "before" value; 0 or a missing value means there are no older pages.
     */
    private long before;
    /**
     * Updates that arrive while the screen is stopped are missed, because the receiver is
     * unregistered; onStart catches up by calling showTunnel itself.
     */
    private final BroadcastReceiver changed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTunnel();
        }
    };

    /**
     * Work for the background thread. Whatever it throws becomes the result handed to the UI step,
     * and is not lost on the worker.
     */
    private interface Call {
        Object run() throws Exception;
    }

    /**
     * Runs on the UI thread with the call's result. It may throw (a missing JSON key, a failed
     * cast), and background then reports the failure the same way as a failed call.
     */
    private interface Done {
        void accept(Object result) throws Exception;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px. The graph's height at 371 is
        // ten times this value.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        // The content column sits inside a ScrollView so the long screen can scroll.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // This text must end with "…": background treats an account line that still ends that way
        // as a status that never loaded.
        account = text("در حال دریافت وضعیت اشتراک…");
        message = text("");
        update = button(root, "به‌روزرسانی برنامه",
                view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.UPDATE_URL))));
        // Hidden until a RequestError carries an update.
        update.setVisibility(View.GONE);

        // Shown when the account is not active, or when an error offers a new subscription;
        // showStatus hides it for an active account.
        requestForm = new LinearLayout(this);
        requestForm.setOrientation(LinearLayout.VERTICAL);
        root.addView(requestForm);
        representativeCode = field(requestForm, "کد نماینده");
        representative = new TextView(this);
        requestForm.addView(representative);
        button(requestForm, "جستجوی نماینده", view -> {
            // When the field is empty, required has already written the prompt and no call is
            // made.
            String code = required(representativeCode);
            // A reply without "name" throws in the Done step, and the user sees the generic
            // service error.
            if (code != null) background(() -> new Api(this).representative(code), result ->
                    representative.setText("نماینده: " + ((JSONObject) result).getString("name")));
        });
        requestName = field(requestForm, "نام شما");
        button(requestForm, "درخواست اشتراک", view -> {
            // Both fields are always checked, so when both are empty the message names the second
            // one, because it overwrites the first.
            String code = required(representativeCode), name = required(requestName);
            if (code != null && name != null) background(() -> new Api(this).register(code, name),
                    result -> message.setText("درخواست اشتراک ثبت شد و در انتظار بررسی است"));
        });
        activationCode = field(root, "کد فعال‌سازی");
        button(root, "فعال‌سازی اشتراک", view -> {
            String code = required(activationCode);
            // activate has no result, so the call returns null. On success the status is reloaded
            // so the choices match the new subscription.
            if (code != null) background(() -> {
                new Api(this).activate(code);
                return null;
            }, result -> {
                message.setText("اشتراک فعال شد");
                loadStatus();
            });
        });

        // showStatus fills this group; each button carries its TunnelService start intent as its
        // tag.
        choices = new RadioGroup(this);
        root.addView(choices);
        button(root, "اتصال", view -> connect());
        // Stopping also goes through startService, with the STOP action.
        button(root, "قطع اتصال", view -> startService(new Intent(this, TunnelService.class).setAction(TunnelService.STOP)));
        phase = text("");
        traffic = text("");
        Switch details = new Switch(this);
        details.setText("ثبت جزئیات اتصال برای عیب‌یابی");
        // The flag lives in the "connection_details" preferences under "enabled". This screen
        // reads it only to set the switch, and stores each change with apply.
        details.setChecked(getSharedPreferences("connection_details", MODE_PRIVATE).getBoolean("enabled", false));
        details.setOnCheckedChangeListener((view, on) -> getSharedPreferences("connection_details", MODE_PRIVATE)
                .edit().putBoolean("enabled", on).apply());
        root.addView(details);

        button(root, "آزمون سرعت", view -> speedTest());
        graph = new SpeedGraph(this);
        root.addView(graph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 10));
        ping = text("");
        speed = text("");

        history = text("");
        // Each tap loads the next older page, starting from the before cursor.
        more = button(root, "اتصال‌های قدیمی‌تر", view -> loadHistory());
        more.setVisibility(View.GONE);

        // Request code 2 is kept apart from 1, which onActivityResult uses for the VPN consent.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 2);
        // Status is queued before history, so on the single-thread executor it always runs first.
        // The check at 449 relies on this order.
        loadStatus();
        loadHistory();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(TunnelService.CHANGED);
        // The RECEIVER_NOT_EXPORTED flag exists from API 33. It keeps other apps from delivering
        // CHANGED to this receiver.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(changed, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(changed, filter);
        // Refreshes at once, since changes made while the screen was stopped were not received.
        showTunnel();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(changed);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the queued calls and interrupts the one that is running.
        calls.shutdownNow();
        super.onDestroy();
    }

    /**
     * Appends the view to root, so the order of these calls in onCreate is the order on screen.
     */
    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        root.addView(view);
        return view;
    }

    /**
     * Returns the button so that callers can hide or show it later.
     */
    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }

    /**
     * The hint also names the field in required's empty-field message.
     */
    private EditText field(LinearLayout parent, String hint) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setSingleLine();
        parent.addView(view);
        return view;
    }

    /**
     * Returns the trimmed text, or null after telling the user that the field is empty.
     */
    private String required(EditText field) {
        // Trimming makes a field that holds only whitespace count as empty.
        String value = field.getText().toString().trim();
        if (!value.isEmpty()) return value;
        message.setText(field.getHint() + " را وارد کنید");
        return null;
    }

    /**
     * Runs the call on the executor, catching any exception, and posts the outcome to the UI
     * thread. There a failure, or an exception thrown by done, is shown in the message line and
     * not raised.
     */
    private void background(Call call, Done done) {
        calls.execute(() -> {
            Object result;
            try {
                result = call.run();
            } catch (Exception error) {
                result = error;
            }
            // An effectively final copy, so the UI lambda can capture it.
            Object outcome = result;
            runOnUiThread(() -> {
                try {
                    // Only a failed status call can leave the account line loading: it runs first.
                    if (outcome instanceof Exception && account.getText().toString().endsWith("…"))
                        account.setText("وضعیت اشتراک دریافت نشد");
                    // Rethrowing lets call failures and done failures share the catch clauses
                    // below.
                    if (outcome instanceof Exception) throw (Exception) outcome;
                    done.accept(outcome);
                } catch (Api.RequestError error) {
                    message.setText("خطا: " + error.getMessage());
                    // Any RequestError without an update hides the button again.
                    update.setVisibility(error.update != null ? View.VISIBLE : View.GONE);
                    if (error.canRequestNewSubscription) {
                        requestForm.setVisibility(View.VISIBLE);
                        representativeCode.requestFocus();
                    }
                } catch (Exception error) {
                    // Any other failure (an I/O error, bad JSON, a wrong cast) gets one generic
                    // message.
                    message.setText("خطا در ارتباط با سرویس");
                }
            });
        });
    }

    private void loadStatus() {
        background(() -> new Api(this).status(), result -> showStatus((JSONObject) result));
    }

    /**
     * Fills the connection choices: dedicated when allowed, alternate automatic and each alternate
     * server, and each available protocol; the browser variant is offered with its family xray.
     */
    private void showStatus(JSONObject status) throws Exception {
        // Only "active" and "pending" are told apart; any other status, or none, reads as no
        // subscription.
        boolean active = "active".equals(status.optString("status"));
        account.setText(active ? "اشتراک فعال است" : "pending".equals(status.optString("status"))
                ? "درخواست اشتراک در انتظار بررسی است" : "اشتراکی فعال نیست");
        requestForm.setVisibility(active ? View.GONE : View.VISIBLE);
        choices.removeAllViews();
        // The dedicated choice depends only on dedicated_available, not on the account being
        // active.
        if (status.optBoolean("dedicated_available")) choice("نوع اول · سرور اختصاصی", 1, 0, null);
        JSONArray servers = status.optJSONArray("servers");
        // Alternate servers are listed only for an active account: first automatic, with server 0,
        // then one choice per server id.
        if (active && servers != null) {
            choice("نوع دوم · انتخاب خودکار", 2, 0, null);
            for (int index = 0; index < servers.length(); index++) {
                JSONObject server = servers.getJSONObject(index);
                // A server without "id" throws here, and the whole status fails into the generic
                // error, with the choices only partly built.
                choice(ServerLabels.withFlag(this, "نوع دوم · ", server), 2, server.getInt("id"), null);
            }
        }
        JSONArray protocols = status.optJSONArray("protocols");
        // Only protocols marked available are offered, all in mode 3 and carrying their protocol
        // id.
        for (int index = 0; protocols != null && index < protocols.length(); index++) {
            JSONObject protocol = protocols.getJSONObject(index);
            if (!protocol.optBoolean("available")) continue;
            String id = protocol.getString("id");
            choice(ProtocolEngine.label(id), 3, 0, id);
            // The xray browser variant is placed right after xray, so it appears only when xray is
            // available.
            if ("xray".equals(id)) choice(ProtocolEngine.label(ProtocolEngine.XRAY_BROWSER), 3, 0, ProtocolEngine.XRAY_BROWSER);
        }
        // Checks the first choice. With no choices nothing is checked, and connect asks the user
        // to pick one.
        if (choices.getChildCount() > 0) ((RadioButton) choices.getChildAt(0)).setChecked(true);
    }

    /**
     * Builds the start intent now and keeps it in the button's tag. Server 0 stands for no
     * particular server, and protocol is null outside mode 3.
     */
    private void choice(CharSequence label, int mode, int server, String protocol) {
        RadioButton button = new RadioButton(this);
        button.setText(label);
        button.setTag(new Intent(this, TunnelService.class).setAction(TunnelService.START)
                .putExtra(TunnelService.MODE, mode).putExtra(TunnelService.SERVER, server)
                .putExtra(TunnelService.PROTOCOL, protocol));
        choices.addView(button);
    }

    /**
     * The system's consent comes first when VpnService.prepare asks for it; the start then waits
     * for its result.
     */
    private void connect() {
        // With nothing checked the id is -1 and findViewById returns null.
        View checked = choices.findViewById(choices.getCheckedRadioButtonId());
        if (checked == null) {
            message.setText("نوع اتصال را انتخاب کنید");
            return;
        }
        // Saved before prepare, so the start can run after the consent screen returns.
        pending = (Intent) checked.getTag();
        // prepare returns null once consent has been given, and the service starts directly.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, 1);
        else startService(pending);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A refused consent or another request code starts nothing; pending stays set until the
        // next connect replaces it.
        if (request == 1 && result == RESULT_OK && pending != null) startService(pending);
    }

    private void showTunnel() {
        // The phase must never be null, since a switch on a null String throws
        // NullPointerException.
        String current = TunnelService.phase;
        String words;
        switch (current) {
            case "idle" -> words = "قطع";
            case "connecting" -> words = "در حال اتصال · " + TunnelService.routeLabel();
            case "waiting" -> words = TunnelService.waitingLabel();
            case "connected" -> words = "متصل · " + TunnelService.routeLabel();
            case "stopping" -> words = "در حال قطع اتصال";
            case "failed" -> words = "اتصال برقرار نشد";
            case "report_failed" -> words = "گزارش مصرف پذیرفته نشد و اتصال قطع شد";
            // The constants in these case labels must be compile-time String constants.
            case TunnelService.MANUAL_SERVER_UNAVAILABLE -> words = "سرور انتخابی در دسترس نیست";
            case TunnelService.BROWSER_NO_TRAFFIC -> words = "مرورگر ترافیکی از تونل عبور نداد";
            // An unknown phase is shown as its raw string.
            default -> words = current;
        }
        phase.setText(words);
        // Traffic shows only while connected. In mode 3 it also needs protocolTrafficAvailable;
        // otherwise the line is cleared.
        boolean counted = "connected".equals(current) && (TunnelService.mode != 3 || TunnelService.protocolTrafficAvailable);
        traffic.setText(counted ? "دانلود " + size(TunnelService.downloadPerSecond) + "/s · آپلود "
                + size(TunnelService.uploadPerSecond) + "/s · دریافت " + size(TunnelService.receivedBytes)
                + " · ارسال " + size(TunnelService.sentBytes) : "");
    }

    private String size(long bytes) {
        return Formatter.formatShortFileSize(this, bytes);
    }

    /**
     * The first call (before 0) loads the newest page; each later one continues from the before
     * value that the last page gave.
     */
    private void loadHistory() {
        // Captured before the call, because before changes once a page arrives.
        long from = before;
        background(() -> new Api(this).history(from), result -> {
            JSONObject page = (JSONObject) result;
            JSONArray connections = page.getJSONArray("connections");
            // The first page replaces the history text; later pages are appended to it.
            StringBuilder lines = new StringBuilder(from == 0 ? "" : history.getText());
            if (from == 0) lines.append(connections.length() == 0 ? "هنوز اتصالی ثبت نشده است" : "تاریخچه اتصال:");
            for (int index = 0; index < connections.length(); index++) {
                JSONObject item = connections.getJSONObject(index);
                // optLong gives 0 when the stop time is missing, and the connection is then shown
                // as still running.
                long stopped = item.optLong("stopped_at");
                lines.append('\n').append(time(item.getLong("started_at"))).append(" تا ")
                        .append(stopped > 0 ? time(stopped) : "اکنون");
            }
            history.setText(lines);
            before = page.optLong("before");
            // The "more" button is shown only while an older page remains.
            more.setVisibility(before > 0 ? View.VISIBLE : View.GONE);
        });
    }

    private CharSequence time(long seconds) {
        // Times arrive in seconds, but Date takes milliseconds, hence the multiplication by 1000.
        return DateFormat.format("yyyy-MM-dd HH:mm", new Date(seconds * 1000L));
    }

    private void speedTest() {
        graph.reset();
        ping.setText("در حال آزمون سرعت…");
        speed.setText("");
        // Runs on the call executor, and its listener is called from that thread; every callback
        // therefore posts to the UI thread before touching views.
        calls.execute(() -> new SpeedTest(new Api(this), new SpeedTest.Listener() {
            @Override
            public void sample(boolean uploading, double megabits) {
                runOnUiThread(() -> graph.point(uploading, megabits));
            }

            @Override
            public void ping(long medianMs, long jitterMs) {
                runOnUiThread(() -> ping.setText("پینگ " + medianMs + " ms · جیتر " + jitterMs + " ms"));
            }

            @Override
            public void complete(double download, double upload) {
                // Formats with one decimal place in the default locale.
                runOnUiThread(() -> speed.setText(String.format("دانلود %.1f Mbps · آپلود %.1f Mbps", download, upload)));
            }

            @Override
            public void failure(int status) {
                runOnUiThread(() -> speed.setText("آزمون سرعت ناموفق بود (" + status + ")"));
            }
        }).run());
    }
}
