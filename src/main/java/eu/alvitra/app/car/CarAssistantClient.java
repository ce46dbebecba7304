package eu.alvitra.app.car;

import android.net.Uri;

/**
 * The assistant server as the car sees it: the signed-in user's access token (sign-in itself
 * happens elsewhere in the app) and the URL that streams the speech of one reply fragment.
 */
final class CarAssistantClient {

    private final CarPrefs prefs;

    CarAssistantClient(CarPrefs prefs) {
        this.prefs = prefs;
    }

    /** The stored access token, or null when none is stored. */
    String accessTokenOrNull() { return prefs.accessTokenOrNull(); }

    /** Server base URL + /tts/stream, with the fragment and the reply's turn id as query parameters. */
    String ttsStreamUrl(String text, String turnId) {
        return Uri.parse(prefs.serverUrl()).buildUpon()
                .appendEncodedPath("tts/stream")
                .appendQueryParameter("text", text)
                .appendQueryParameter("turn", turnId)
                .build().toString();
    }
}
