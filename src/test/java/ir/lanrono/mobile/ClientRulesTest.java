/*
 * Robolectric tests of client rules against StandIn, which is started before each test. They check
 * that the built apk's resources, manifest icon and activity theme resolve to the R ids, that the
 * install token keeps its format and stays the same, which status code and offer flags Api's
 * RequestError carries for each kind of refusal, and how server labels append a flag image or a
 * text code.
 */
package ir.lanrono.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.res.XmlResourceParser;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.json.JSONObject;
import org.junit.Before;
import org.xmlpull.v1.XmlPullParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install's identity, Api's error handling and the server labels. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void service() throws Exception {
        StandIn.start();
    }

    @Test
    public void theBuiltResourcesCarryTheIdsOfR() throws Exception {
        // These lookups fail if the packaged resource ids don't match the ones R was generated
        // with.
        assertNotNull(app.getResources().getDrawable(R.drawable.ic_vpn_status, null));
        assertNotNull(app.getResources().getDrawable(R.drawable.vbt_icon, null));
        // The manifest's icon and theme are references held in compiled XML, so their ids are
        // checked as well.
        assertEquals(R.drawable.vbt_icon, app.getApplicationInfo().icon);
        assertEquals(R.style.AppTheme, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, MainActivity.class), 0).getThemeResource());
        assertEquals("network-security-config", nextTag(app.getResources().getXml(R.xml.network_security_config)));
    }

    private static String nextTag(XmlResourceParser parser) throws Exception {
        // Skips everything before the first start tag, such as the document start.
        while (parser.next() != XmlPullParser.START_TAG) { }
        return parser.getName();
    }

    @Test
    public void theTokenIsMadeOnceAndKeysTheAccount() throws Exception {
        String token = InstallIdentity.token(app);
        // 32 random bytes in URL-safe Base64 without padding give ceil(32 × 4 / 3) = 43
        // characters.
        assertTrue(token.matches("[A-Za-z0-9_-]{43}"));
        assertEquals(token, InstallIdentity.token(app));
        assertEquals(token, app.getSharedPreferences("install_identity", 0).getString("token", null));
        new Api(app).register("R200", "سارا");
        // A fresh Api instance sees the pending request, so the stored token must be what keys the
        // account.
        assertEquals("pending", new Api(RuntimeEnvironment.getApplication()).status().getString("status"));
    }

    @Test
    public void failedRepliesCarryTheirStatusCodeAndOffers() throws Exception {
        // An unknown representative gives 404, and its error code comes back as the exception
        // message, with no offer of a new subscription.
        Api.RequestError unknown = assertThrows(Api.RequestError.class, () -> new Api(app).representative("R999"));
        assertEquals(404, unknown.status);
        assertEquals("unknown_representative", unknown.getMessage());
        assertFalse(unknown.canRequestNewSubscription);

        StandIn.subscribe(app, true);
        // Waits just over a second after StandIn.subscribe(app, true); profile is then refused
        // with 403 and the new-subscription offer.
        Thread.sleep(1_100);
        Api.RequestError expired = assertThrows(Api.RequestError.class, () -> new Api(app).profile());
        assertEquals(403, expired.status);
        assertTrue(expired.canRequestNewSubscription);

        // Lowering the installed versionCode to 0 makes the next call fail with 426 and carry an
        // update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        Api.RequestError old = assertThrows(Api.RequestError.class, () -> new Api(app).representative("R100"));
        assertEquals(426, old.status);
        assertNotNull(old.update);
    }

    @Test
    public void serverLabelsShowAFlagImageWhereOneExists() throws Exception {
        JSONObject server = new JSONObject().put("label", "آلمان").put("flag", "DE").put("country_code", "de");
        Spanned label = (Spanned) ServerLabels.withFlag(app, "نوع دوم · ", server);
        // The flag image replaces the trailing U+FFFC object character, and exactly one ImageSpan
        // covers it.
        assertEquals("نوع دوم · آلمان \uFFFC", label.toString());
        assertEquals(1, label.getSpans(label.length() - 1, label.length(), ImageSpan.class).length);
        // Without an image, as expected for fr, the text flag code follows the label.
        assertEquals("نوع دوم · فرانسه FR", ServerLabels.withFlag(app, "نوع دوم · ",
                server.put("label", "فرانسه").put("flag", "FR").put("country_code", "fr")).toString());
        // A three-letter country code also falls back to the text flag.
        assertEquals("x فرانسه FR", ServerLabels.withFlag(app, "x ", server.put("country_code", "FRA")).toString());
        // A null server gives the prefix followed by a fixed fallback label.
        assertEquals("xمسیر انتخابی", ServerLabels.withFlag(app, "x", null).toString());
    }
}
