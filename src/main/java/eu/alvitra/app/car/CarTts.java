package eu.alvitra.app.car;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Reply playback for the car:
 *
 *  - online with an access token → each queued fragment is streamed from the server
 *    under a turn id shared by the whole reply.
 *  - otherwise, or once a stream fails in this reply → fragments are spoken
 *    back-to-back on-device.
 *
 * Audio is routed via AudioAttributes (USAGE_ASSISTANT). On-device playback is
 * sequenced through its own UtteranceProgressListener, one fragment at a time.
 * A generation counter drops stale callbacks after stop().
 */
final class CarTts {

    private static final String TAG = "AlvitraCar";
    /** Speech content for the assistant usage. */
    private static final AudioAttributes ATTRS = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .build();

    interface LineListener { void onLineStarted(String fragment); }

    private final Context ctx;
    private final CarPrefs prefs;
    private final CarAssistantClient client;
    private final AudioManager am;
    private final ConnectivityManager cm;
    /**
     * Hex start time plus a random int, so turn ids differ between instances even though
     * generation restarts at 0.
     */
    private final String turnPrefix =
            Long.toHexString(System.currentTimeMillis()) + "-" + Integer.toHexString(new Random().nextInt());
    private final Handler main = new Handler(Looper.getMainLooper());

    private TextToSpeech nativeTts;
    private volatile boolean nativeReady;
    private volatile int nativeGen;
    private MediaPlayer player;
    private AudioFocusRequest focus;
    private ConnectivityManager.NetworkCallback netCallback;

    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private boolean speaking;
    private boolean streamEnded;
    private boolean streamFailedThisReply;
    private int generation;
    private Runnable onDone;
    private LineListener onLine;
    private volatile boolean online = true;

    CarTts(Context context, CarPrefs prefs, CarAssistantClient client) {
        this.ctx = context.getApplicationContext();
        this.prefs = prefs;
        this.client = client;
        this.am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        initNative();
        trackConnectivity();
    }

    /** Speak a complete reply in one shot (remote stream tried first). */
    void speak(String text) { speak(text, null); }

    void speak(String text, Runnable onComplete) {
        beginReply(onComplete, null);
        enqueue(text);
        finishAfterQueue();
    }

    /** Start a streamed reply; text arrives via enqueue then finishAfterQueue. Stops any current playback. */
    void beginReply(Runnable onComplete, LineListener onLine) {
        // stop() clears the callbacks, so the new ones are stored after it.
        stop();
        this.onDone = onComplete;
        this.onLine = onLine;
    }

    /** Queue a chunk of an in-flight reply; starts speaking if idle. */
    void enqueue(String text) {
        if (text == null) return;
        String s = text.trim();
        // With TTS disabled nothing is queued, so finishAfterQueue completes the reply at once.
        if (s.isEmpty() || !prefs.ttsEnabled()) return;
        queue.add(s);
        if (!speaking) playNext(generation);
    }

    /** Mark the reply fully received; speaking stops once the queue drains. */
    void finishAfterQueue() {
        streamEnded = true;
        // An empty or fully skipped reply completes here, since playNext never ran.
        if (!speaking && queue.isEmpty()) { abandonFocus(); fireDone(); }
    }

    /** Stop everything immediately. */
    void stop() {
        generation++;
        onDone = null;
        onLine = null;
        queue.clear();
        speaking = false;
        streamEnded = false;
        streamFailedThisReply = false;
        stopNative();
        releasePlayer();
        abandonFocus();
    }

    /** Stop and free the TTS engine and the network callback; call when the car session ends. */
    void release() {
        stop();
        nativeTts.shutdown();
        if (netCallback != null) {
            try { cm.unregisterNetworkCallback(netCallback); } catch (Exception ignore) {}
        }
    }

    // --- internals -----------------------------------------------------------

    private void playNext(int gen) {
        // Drops calls scheduled before the last stop(); generation changes only there, so every
        // fragment of one reply carries the same gen.
        if (gen != generation) return;
        String next = queue.poll();
        if (next == null) {
            speaking = false;
            // Done fires only when the reply is marked ended and the queue is drained; an empty
            // queue before that just idles until the next enqueue.
            if (streamEnded) { abandonFocus(); fireDone(); }
            return;
        }
        speaking = true;
        if (onLine != null) onLine.onLineStarted(next);
        String jwt = client.accessTokenOrNull();
        if (isOnline() && jwt != null && !streamFailedThisReply) {
            streamRemote(next, jwt, gen);
        } else {
            nativeSpeak(next, gen);
        }
    }

    private void fireDone() {
        Runnable cb = onDone;
        // Cleared before posting so the callback runs at most once per reply.
        onDone = null;
        if (cb != null) main.post(cb);
    }

    // -- remote stream via MediaPlayer (Bearer auth; MediaPlayer accepts headers)

    private void streamRemote(String text, String jwt, int gen) {
        if (gen != generation) return;
        try {
            // Stop on-device speech so it cannot overlap the stream.
            stopNative();
            releasePlayer();
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + jwt);
            MediaPlayer mp = new MediaPlayer();
            player = mp;
            mp.setAudioAttributes(ATTRS);
            // The turn id is the per-instance prefix plus the reply's gen (e.g. "<prefix>-5"), so
            // all fragments of one reply share it.
            mp.setDataSource(ctx, Uri.parse(client.ttsStreamUrl(text, turnPrefix + "-" + gen)), headers);
            mp.setOnPreparedListener(p -> {
                // A prepare finishing after stop() must not grab focus or start audio.
                if (gen != generation) return;
                requestFocus();
                p.start();
            });
            // Release before advancing so the next stream never overlaps this one.
            mp.setOnCompletionListener(p -> {
                releasePlayer();
                playNext(gen);
            });
            // Returning true keeps MediaPlayer from also calling the completion listener, so the
            // fragment advances once, via nativeSpeak of the same text.
            mp.setOnErrorListener((p, what, extra) -> {
                CarLog.w(TAG, "tts stream error what=" + what + " extra="
                        + extra);
                releasePlayer();
                // A failed stream degrades to on-device for the REST of this
                // reply; the next reply tries streaming again.
                streamFailedThisReply = true;
                nativeSpeak(text, gen);
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            CarLog.w(TAG, "tts stream setup failed: " + e.getMessage());
            releasePlayer();
            streamFailedThisReply = true;
            nativeSpeak(text, gen);
        }
    }

    private void releasePlayer() {
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            try { p.reset(); p.release(); } catch (Exception ignore) {}
        }
    }

    // -- native TTS, line-by-line sequencing

    private void initNative() {
        nativeTts = new TextToSpeech(ctx, status -> {
            if (status == TextToSpeech.SUCCESS) {
                applyLang();
                nativeTts.setAudioAttributes(ATTRS);
                nativeTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    // The utterance id is fixed, so callbacks take the gen set by the latest
                    // nativeSpeak rather than one bound to this utterance.
                    @Override public void onDone(String id) { continueOnMain(nativeGen); }
                    @Override public void onError(String id) { continueOnMain(nativeGen); }
                });
                nativeReady = true;
            }
        });
    }

    private void nativeSpeak(String text, int gen) {
        if (gen != generation) return;
        // Skips the fragment but still advances, so the queue never stalls waiting for a callback
        // that won't come.
        if (!nativeReady || text == null || text.isEmpty()) { continueOnMain(gen); return; }
        releasePlayer();
        applyLang();
        requestFocus();
        nativeGen = gen;
        // QUEUE_FLUSH drops anything pending; sequencing is done here one fragment at a time.
        nativeTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alvitra-reply");
    }

    /** Advance to the next fragment from a TTS callback, hopping to the main thread. */
    private void continueOnMain(int gen) {
        // TTS callbacks arrive off the main thread; posting keeps queue and flags confined to the
        // main thread.
        main.post(() -> playNext(gen));
    }

    private void applyLang() {
        int r = nativeTts.setLanguage(new Locale(prefs.ttsLang()));
        // Falls back to the device locale when the preferred language is unavailable.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            nativeTts.setLanguage(Locale.getDefault());
        }
    }

    private void stopNative() {
        if (nativeReady) {
            try { nativeTts.stop(); } catch (Exception ignore) {}
        }
    }

    // -- connectivity / focus

    private boolean isOnline() {
        try {
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) { return online; }
    }

    private void trackConnectivity() {
        try {
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { online = true; }
                @Override public void onLost(Network network) { online = false; }
            };
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Exception ignore) {}
    }

    private void requestFocus() {
        // Focus is requested once and held across fragments until the reply ends or stop().
        if (am == null || focus != null) return;
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(ATTRS).build();
        am.requestAudioFocus(focus);
    }

    private void abandonFocus() {
        AudioFocusRequest f = focus;
        focus = null;
        if (am != null && f != null) {
            try { am.abandonAudioFocusRequest(f); } catch (Exception ignore) {}
        }
    }
}
