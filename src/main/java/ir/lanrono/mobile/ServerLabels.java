/*
 * Builds user-visible server names from a server JSON object. plain joins the label with any flag
 * text. withFlag appends the label and a flag image loaded from assets, and falls back to the text
 * plus plain(server) whenever the image can't be used.
 */
package ir.lanrono.mobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class ServerLabels {
    private ServerLabels() {
    }

    static String plain(JSONObject server) {
        if (server == null) {
            // A null server gets a fixed fallback label.
            return "مسیر انتخابی";
        }
        String label = server.optString(
                "label",
                "مسیر انتخابی"
        );

        String flag = server.optString(
                "flag",
                ""
        );

        // The flag text is appended after a space only when it is non-empty.
        if (!flag.isEmpty()) {
            return label + " " + flag;
        }

        return label;
    }

    static CharSequence withFlag(
            Context context,
            String text,
            JSONObject server
    ) {
        if (server == null) {
            return text + plain(null);
        }
        String countryCode = server.optString("country_code", "");
        // Requiring exactly two lowercase letters also limits the asset path to the form
        // flags/xx.png.
        if (!countryCode.matches("[a-z]{2}")) {
            return text + plain(server);
        }
        try (InputStream stream = context.getAssets().open("flags/" + countryCode + ".png")) {
            Drawable drawable = Drawable.createFromStream(stream, null);
            if (drawable == null) {
                return text + plain(server);
            }
            float density = context.getResources().getDisplayMetrics().density;
            // The flag is sized at 24×15 dp in pixels: at density 2 that is 48×30.
            drawable.setBounds(0, 0, Math.round(24f * density), Math.round(density * 15f));
            // The trailing object replacement character is swapped for the flag image
            SpannableString label = new SpannableString(text + server.optString("label", "مسیر انتخابی") + " \uFFFC");
            label.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
                    label.length() - 1, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return label;
        } catch (IOException exception) {
            return text + plain(server);
        }
    }
}
