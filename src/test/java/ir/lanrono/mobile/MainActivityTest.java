/*
 * Opens MainActivity under Robolectric against the service process that StandIn starts, and drives
 * it only through its shown views. Buttons, fields and radio buttons are found by their text or
 * hint and clicked, and StandIn.await runs the main looper until the expected text appears. Every
 * opened screen is kept so that close can let its background calls and their posted results finish
 * before destroying it. The tests share one service and its data, so an activation code used in
 * one test stays used for later ones. They cover the account steps, status errors, VPN consent and
 * tunnel start intents, live tunnel status, paged history and the speed test.
 */
package ir.lanrono.mobile;

import static ir.lanrono.mobile.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/** What the screen does, through its own views, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void service() throws Exception {
        // start returns at once when something already answers on port 443, so the service process
        // is launched at most once across the tests.
        StandIn.start();
    }

    /**
     * Kept so that close tears down every screen a test opened, including a second screen opened
     * during the same test.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    private MainActivity open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Each screen's calls finish and post their results within its test; then the screen closes. */
    @After
    public void close() throws Exception {
        // Reads MainActivity's private calls executor by reflection so its work can be waited on.
        Field field = MainActivity.class.getDeclaredField("calls");
        field.setAccessible(true);
        for (ActivityController<MainActivity> controller : opened) {
            ExecutorService calls = (ExecutorService) field.get(controller.get());
            // Waits up to 60 s for a no-op task submitted after the queued calls. Running the
            // looper may post work that queues further calls, so the loop repeats until the looper
            // stays idle.
            calls.submit(() -> null).get(60, TimeUnit.SECONDS);
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                calls.submit(() -> null).get(60, TimeUnit.SECONDS);
            }
            // Only after the calls and posted results have drained is the screen taken through
            // pause, stop and destroy.
            controller.pause().stop().destroy();
        }
    }

    /** The shown views of a type, in screen order. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        // Depth-first with each parent before its children, which gives screen order. isShown also
        // checks ancestors, so views under a hidden parent are left out as well.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                found.addAll(views(((ViewGroup) view).getChildAt(index), type));
        }
        return found;
    }

    static List<TextView> texts(View view) {
        return views(view, TextView.class);
    }

    private static String text(Activity screen, String start) {
        // Returns the first shown text that starts with the prefix, or an empty string when none
        // does.
        return texts(screen.getWindow().getDecorView()).stream().map(view -> view.getText().toString())
                .filter(text -> text.startsWith(start)).findFirst().orElse("");
    }

    /** The shown view whose text (or hint) is the label. */
    private static <T extends TextView> T view(Activity screen, Class<T> type, String label) {
        // The hint is compared through String.valueOf, so a view with no hint never matches a real
        // label. The AssertionError lets a bare lookup serve as an assertion that the view is
        // shown.
        for (TextView view : texts(screen.getWindow().getDecorView())) {
            if (type.isInstance(view) && (label.equals(view.getText().toString())
                    || label.equals(String.valueOf(view.getHint())))) return type.cast(view);
        }
        throw new AssertionError("no " + label);
    }

    private static boolean shows(Activity screen, String text) {
        // Matches on a substring, so a label can be found inside a longer line such as a status or
        // history row.
        return texts(screen.getWindow().getDecorView()).stream().anyMatch(view -> view.getText().toString().contains(text));
    }

    private static void click(Activity screen, String label) {
        view(screen, Button.class, label).performClick();
        // Runs what the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountLooksUpARepresentativeRequestsAndActivates() throws Exception {
        MainActivity screen = open();
        // A fresh install starts on the screen that reports no active subscription.
        await(() -> shows(screen, "اشتراکی فعال نیست"), 10);
        // Looking up with an empty code field must show a prompt for the code without calling the
        // service.
        click(screen, "جستجوی نماینده");
        assertTrue(shows(screen, "کد نماینده را وارد کنید"));
        view(screen, EditText.class, "کد نماینده").setText("R100");
        click(screen, "جستجوی نماینده");
        await(() -> shows(screen, "نماینده: فروشگاه آفتاب"), 10);
        view(screen, EditText.class, "نام شما").setText("سارا");
        click(screen, "درخواست اشتراک");
        await(() -> shows(screen, "درخواست اشتراک ثبت شد"), 10);
        // A second, newly opened screen must show the pending request, so that state comes from
        // the service and not from the first screen.
        MainActivity reopened = open();
        await(() -> shows(reopened, "درخواست اشتراک در انتظار بررسی است"), 10);

        // An unknown code must be reported with the service's error name invalid_code.
        view(screen, EditText.class, "کد فعال‌سازی").setText("X0000");
        click(screen, "فعال‌سازی اشتراک");
        await(() -> shows(screen, "خطا: invalid_code"), 10);
        // Earlier tests in the same run may already have used some lasting codes, so each one is
        // tried in turn; code_used is accepted and the loop stops at the first activation.
        for (String code : StandIn.codes(false)) {
            view(screen, EditText.class, "کد فعال‌سازی").setText(code);
            click(screen, "فعال‌سازی اشتراک");
            await(() -> shows(screen, "اشتراک فعال شد") || shows(screen, "خطا: code_used"), 10);
            if (shows(screen, "اشتراک فعال شد")) break;
        }
        await(() -> shows(screen, "اشتراک فعال است"), 10);
        // Each choice must exist as a shown radio button, because view throws when it finds none.
        for (String choice : new String[]{"نوع اول · سرور اختصاصی", "نوع دوم · انتخاب خودکار", "OpenVPN TCP",
                "Xray", "Xray مرورگر", "Xray WebSocket مرورگر", "NaïveProxy", "TrustTunnel"}) {
            view(screen, RadioButton.class, choice);
        }
        // Servers carry their flag image where an asset exists.
        view(screen, RadioButton.class, "نوع دوم · آلمان \uFFFC");
    }

    @Test
    public void statusErrorsOfferANewRequestOrTheUpdate() throws Exception {
        // Activates with a short-lived code and waits 1.1 s before opening, after which the screen
        // must report subscription_expired.
        StandIn.subscribe(app, true);
        Thread.sleep(1_100);
        MainActivity expired = open();
        await(() -> shows(expired, "خطا: subscription_expired"), 10);
        // After that error no loading text may remain, and focus must sit in the representative
        // code field, ready for a new request.
        assertFalse(shows(expired, "در حال دریافت"));
        assertTrue(view(expired, EditText.class, "کد نماینده").isFocused());

        // With the installed versionCode set to 0, the next screen's status call must come back as
        // update_required.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        MainActivity old = open();
        await(() -> shows(old, "خطا: update_required"), 10);
        click(old, "به‌روزرسانی برنامه");
        // The update button must start an activity whose data is Api.UPDATE_URL.
        assertEquals(Api.UPDATE_URL, shadowOf(old).getNextStartedActivity().getDataString());
        click(old, "آزمون سرعت");
        // The speed test then fails as well, showing the service's HTTP 426.
        await(() -> shows(old, "آزمون سرعت ناموفق بود (426)"), 10);
    }

    @Test
    public void connectAsksConsentThenStartsTheChosenTunnel() throws Exception {
        StandIn.subscribe(app, false);
        MainActivity screen = open();
        await(() -> shows(screen, "اشتراک فعال است"), 10);
        view(screen, RadioButton.class, "OpenVPN UDP").performClick();
        click(screen, "اتصال");
        // Connecting must first start the consent activity for a result; no service may start
        // until that result comes back RESULT_OK.
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(shadowOf(app).getNextStartedService() == null);
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.START, start.getAction());
        // The chosen OpenVPN UDP option must start the tunnel in mode 3 with protocol openvpn_udp.
        assertEquals(3, start.getIntExtra(TunnelService.MODE, 0));
        assertEquals("openvpn_udp", start.getStringExtra(TunnelService.PROTOCOL));

        // A null prepare result means consent was already given, so the next connect starts the
        // service at once without asking.
        ShadowVpnService.setPrepareResult(null);
        view(screen, RadioButton.class, "نوع دوم · آلمان \uFFFC").performClick();
        click(screen, "اتصال");
        start = shadowOf(app).getNextStartedService();
        // The German server option of the second type must start mode 2 with server 2.
        assertEquals(2, start.getIntExtra(TunnelService.MODE, 0));
        assertEquals(2, start.getIntExtra(TunnelService.SERVER, 0));
        click(screen, "قطع اتصال");
        assertEquals(TunnelService.STOP, shadowOf(app).getNextStartedService().getAction());
        // The diagnostics switch keeps the preference that TunnelService reads.
        views(screen.getWindow().getDecorView(), Switch.class).get(0).performClick();
        // Turning the first shown switch on must store enabled in the connection_details
        // preferences.
        assertTrue(app.getSharedPreferences("connection_details", 0).getBoolean("enabled", false));
    }

    @Test
    public void liveStatusFollowsTheTunnelsBroadcasts() throws Exception {
        MainActivity screen = open();
        // The screen reads these static TunnelService fields whenever a CHANGED broadcast arrives.
        // setPackage keeps each broadcast inside this app.
        TunnelService.mode = 3;
        TunnelService.protocol = "xray";
        TunnelService.phase = "connected";
        TunnelService.protocolTrafficAvailable = false;
        app.sendBroadcast(new Intent(TunnelService.CHANGED).setPackage(app.getPackageName()));
        await(() -> shows(screen, "متصل · Xray"), 5);
        // While protocolTrafficAvailable is false, no received-traffic line may appear.
        assertFalse(shows(screen, "دریافت"));
        TunnelService.protocolTrafficAvailable = true;
        TunnelService.receivedBytes = 5_000_000L;
        app.sendBroadcast(new Intent(TunnelService.CHANGED).setPackage(app.getPackageName()));
        // 5,000,000 bytes must read as 5.0 MB, so the screen divides by 1,000,000 and not by
        // 1,048,576.
        await(() -> shows(screen, "دریافت 5.0 MB"), 5);
        TunnelService.phase = TunnelService.BROWSER_NO_TRAFFIC;
        app.sendBroadcast(new Intent(TunnelService.CHANGED).setPackage(app.getPackageName()));
        // The browser no-traffic phase must show its own message and hide the traffic line again.
        await(() -> shows(screen, "مرورگر ترافیکی از تونل عبور نداد") && !shows(screen, "دریافت"), 5);
    }

    @Test
    public void historyPagesNewestFirst() throws Exception {
        StandIn.subscribe(app, false);
        Api api = new Api(app);
        // Records twelve starts, ref0 to ref11, then stops ref11, so the newest entry is closed
        // and the one after it is still open.
        for (int index = 0; index < 12; index++) api.connectionEvent("ref" + index, "start");
        api.connectionEvent("ref11", "stop");
        MainActivity screen = open();
        await(() -> shows(screen, "تاریخچه اتصال:"), 10);
        String[] first = text(screen, "تاریخچه").split("\n");
        assertEquals(11, first.length);
        assertFalse(first[1].endsWith("اکنون"));
        assertTrue(first[2].endsWith("اکنون"));
        click(screen, "اتصال‌های قدیمی‌تر");
        // Loading the older entries adds the last two, 13 lines in all, and the older button must
        // then disappear because nothing more is left.
        await(() -> text(screen, "تاریخچه").split("\n").length == 13, 10);
        assertFalse(shows(screen, "اتصال‌های قدیمی‌تر"));
    }

    @Test
    public void speedTestDrawsSamplesAndReportsRates() throws Exception {
        // Runs the speed test against the service process; up to 30 s are allowed for a rate to
        // show.
        MainActivity screen = open();
        click(screen, "آزمون سرعت");
        await(() -> shows(screen, "Mbps"), 30);
        assertTrue(shows(screen, "پینگ") && shows(screen, "دانلود") && shows(screen, "آپلود"));
        SpeedGraph graph = views(screen.getWindow().getDecorView(), SpeedGraph.class).get(0);
        // Reads SpeedGraph's private download list by reflection; it must hold at least one
        // sample.
        java.lang.reflect.Field download = SpeedGraph.class.getDeclaredField("download");
        download.setAccessible(true);
        assertFalse(((List<?>) download.get(graph)).isEmpty());
    }
}
