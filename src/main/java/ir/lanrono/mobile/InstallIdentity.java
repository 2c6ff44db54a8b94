/*
 * The install's bearer token for authenticated calls. It is made once, on first use, from a secure
 * random source and kept in the app's private preferences, so every later call and every later
 * start of the app sends the same one; the service keys the subscription, its requests and its
 * history on it.
 */
package ir.lanrono.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;

final class InstallIdentity {
    private InstallIdentity() {
    }

    /**
     * Synchronized so that two first calls on different threads can't make two tokens.
     */
    static synchronized String token(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("install_identity", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            // commit rather than apply: the token must be stored before any call carries it.
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }
}
