package eu.alvitra.app.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The car settings, read from the app's default SharedPreferences:
 *
 *  - tts_enabled  → whether replies are spoken at all (default on).
 *  - tts_lang     → preferred speech language code, e.g. "de" (default the device's).
 *  - server_url   → base URL of the assistant server (default this machine).
 *  - access_token → token of the signed-in user, absent when signed out.
 */
final class CarPrefs {

    private final SharedPreferences sp;

    CarPrefs(Context context) {
        this.sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    boolean ttsEnabled() { return sp.getBoolean("tts_enabled", true); }

    String ttsLang() { return sp.getString("tts_lang", Locale.getDefault().getLanguage()); }

    String serverUrl() { return sp.getString("server_url", "http://localhost:8080"); }

    String accessTokenOrNull() { return sp.getString("access_token", null); }
}
