/*
 * Robolectric tests for CarTts that drive it the way a caller does, through speak or the
 * beginReply, enqueue and finishAfterQueue sequence, and then check three records: the spoken list
 * of the shadow TextToSpeech engine, the streams captured by ShadowStreamPlayer, and the events
 * list filled by the test's callbacks. Settings go into the default SharedPreferences, which
 * CarPrefs reads. Each test idles the main looper so that queued playback and completion callbacks
 * run before the assertions.
 */
package eu.alvitra.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registering the shadow here means every MediaPlayer that CarTts creates during these tests
 * records its data source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarTtsTest.ShadowStreamPlayer.class)
public class CarTtsTest {

    /** Records the Authorization header and URL of each stream, which the stock shadow drops. */
    @Implements(MediaPlayer.class)
    public static class ShadowStreamPlayer extends ShadowMediaPlayer {
        /**
         * The entry is recorded before the stock shadow runs, so a stream still counts as
         * attempted when the shadow then fails to set it up. The last part of
         * failedStreamFallsBackForRestOfReplyOnly relies on this.
         */
        @Implementation
        @Override
        protected void setDataSource(Context c, Uri uri, Map<String, String> headers) throws IOException {
            streams.add(headers.get("Authorization") + " " + uri);
            super.setDataSource(c, uri, headers);
        }
    }

    /**
     * Static because the shadow class has no link to the test instance; setUp clears it so entries
     * do not carry over between tests.
     */
    static final List<String> streams = new ArrayList<>();
    /**
     * Holds "done" from completion callbacks and "line <text>" from line callbacks, in the order
     * they fired.
     */
    private final List<String> events = new ArrayList<>();
    private Context ctx;
    private SharedPreferences sp;
    private CarTts tts;

    @Before
    public void setUp() {
        streams.clear();
        ctx = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** Builds CarTts as a caller does; the engine reports SUCCESS unless told otherwise. */
    private CarTts carTts(boolean engineReady) {
        // The constructor creates the TextToSpeech that getLastTextToSpeechInstance then returns.
        // With engineReady false, onInit is never delivered and the engine stays uninitialised.
        CarPrefs prefs = new CarPrefs(ctx);
        CarTts t = new CarTts(ctx, prefs, new CarAssistantClient(prefs));
        if (engineReady) {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                    .onInit(TextToSpeech.SUCCESS);
        }
        return t;
    }

    private ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Online with a stored token; every stream plays for 100 ms, or fails 10 ms in. */
    private void online(boolean streamFails) {
        // commit writes synchronously, so CarPrefs sees the token at once.
        sp.edit().putString("access_token", "tok").commit();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the internet capability; tokenWithoutInternetSpeaksOnDevice
        // stores a token but skips this step.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The MediaInfo has a duration of 100 ms and a preparation delay of 10 ms. The error, when
        // scheduled, fires 10 ms into playback, and the provider hands this same info to every
        // source.
        MediaInfo media = new MediaInfo(100, 10);
        if (streamFails) media.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
    }

    private void idle() {
        // Five seconds of looper time is far more than any 100 ms stream or engine utterance
        // needs, so every pending callback has run by the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void reply(String... fragments) {
        tts.beginReply(() -> events.add("done"), line -> events.add("line " + line));
        for (String f : fragments) tts.enqueue(f);
        tts.finishAfterQueue();
    }

    @Test
    public void speaksWholeReplyOnDevice() {
        tts = carTts(true);
        tts.speak("Turn left", () -> events.add("done"));
        idle();
        assertEquals(Arrays.asList("Turn left"), engine().getSpokenTextList());
        assertEquals(Arrays.asList("done"), events);
    }

    @Test
    public void fragmentsPlayInOrderAndCompleteOnceAfterTheLast() {
        tts = carTts(true);
        reply("One.", "Two.");
        // The second fragment waits for the first to finish.
        assertEquals(Arrays.asList("One."), engine().getSpokenTextList());
        idle();
        assertEquals(Arrays.asList("One.", "Two."), engine().getSpokenTextList());
        assertEquals(Arrays.asList("line One.", "line Two.", "done"), events);
    }

    @Test
    public void streamsEachFragmentWithTokenAndOneTurnId() {
        online(false);
        tts = carTts(true);
        reply("Turn left", "then right");
        idle();
        // Strips the "Bearer tok " prefix from the first entry to read its turn id, then requires
        // both URLs to carry that same id. The space in each fragment appears as %20.
        String turn = Uri.parse(streams.get(0).substring("Bearer tok ".length())).getQueryParameter("turn");
        assertEquals(Arrays.asList(
                "Bearer tok http://localhost:8080/tts/stream?text=Turn%20left&turn=" + turn,
                "Bearer tok http://localhost:8080/tts/stream?text=then%20right&turn=" + turn), streams);
        // While streams succeed, the device engine speaks nothing.
        assertTrue(engine().getSpokenTextList().isEmpty());
        assertEquals(Arrays.asList("line Turn left", "line then right", "done"), events);
    }

    @Test
    public void failedStreamFallsBackForRestOfReplyOnly() {
        online(true);
        tts = carTts(true);
        reply("One.", "Two.");
        idle();
        // A failure in the first stream stops streaming for the rest of that reply: only one
        // stream is tried, and both fragments are spoken on the device.
        assertEquals(1, streams.size());
        assertEquals(Arrays.asList("One.", "Two."), engine().getSpokenTextList());
        assertEquals(Arrays.asList("line One.", "line Two.", "done"), events);

        // The next reply streams again, so the engine's count stays at two.
        online(false);
        reply("Three.");
        idle();
        assertEquals(2, streams.size());
        assertEquals(2, engine().getSpokenTextList().size());

        // A stream that cannot even be set up falls back the same way.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        reply("Four.", "Five.");
        idle();
        assertEquals(3, streams.size());
        assertEquals(Arrays.asList("One.", "Two.", "Four.", "Five."), engine().getSpokenTextList());
    }

    @Test
    public void tokenWithoutInternetSpeaksOnDevice() {
        sp.edit().putString("access_token", "tok").commit();
        tts = carTts(true);
        tts.speak("Hello");
        idle();
        assertTrue(streams.isEmpty());
        assertEquals(Arrays.asList("Hello"), engine().getSpokenTextList());
    }

    @Test
    public void stopDropsQueueAndIgnoresStaleCallbacks() {
        tts = carTts(true);
        reply("One.", "Two.");
        tts.stop();
        assertTrue(engine().isStopped());

        // The stopped fragment's late onDone must not advance the next reply.
        online(false);
        reply("Next.", "Last.");
        idle();
        // Two. was dropped by stop and never spoken. The next reply streams both of its fragments,
        // and the only "done" belongs to that reply.
        assertEquals(Arrays.asList("One."), engine().getSpokenTextList());
        assertEquals(2, streams.size());
        assertEquals(Arrays.asList("line One.", "line Next.", "line Last.", "done"), events);

        tts.release();
        assertTrue(engine().isShutdown());
    }

    @Test
    public void speechOffSpeaksNothingAndCompletesAtOnce() {
        sp.edit().putBoolean("tts_enabled", false).commit();
        tts = carTts(true);
        reply("One.");
        idle();
        assertTrue(engine().getSpokenTextList().isEmpty());
        assertEquals(Arrays.asList("done"), events);
    }

    @Test
    public void usesPreferredLanguageElseDevices() {
        // German is made available to the engine, but French is not, so "fr" falls back to the
        // device locale.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        sp.edit().putString("tts_lang", "de").commit();
        tts = carTts(true);
        tts.speak("Hallo");
        idle();
        assertEquals(Locale.GERMAN, engine().getCurrentLanguage());

        sp.edit().putString("tts_lang", "fr").commit();
        tts.speak("Bonjour");
        idle();
        assertEquals(Locale.getDefault(), engine().getCurrentLanguage());
    }

    @Test
    public void blankAndNullFragmentsAreSkipped() {
        tts = carTts(true);
        // The null and whitespace-only fragments produce nothing, and " Hi " is spoken and
        // reported trimmed.
        reply(null, "  ", " Hi ");
        idle();
        assertEquals(Arrays.asList("Hi"), engine().getSpokenTextList());
        assertEquals(Arrays.asList("line Hi", "done"), events);
    }

    @Test
    public void replyCompletesBeforeEngineIsReady() {
        // With the engine never initialised, nothing is spoken, yet the completion still fires.
        tts = carTts(false);
        tts.speak("Hello", () -> events.add("done"));
        idle();
        assertTrue(engine().getSpokenTextList().isEmpty());
        assertEquals(Arrays.asList("done"), events);
    }

    @Test
    public void completionWaitsForFinishAfterQueue() {
        tts = carTts(true);
        // A null line callback is accepted. Completion waits for finishAfterQueue even after the
        // queued fragment has finished.
        tts.beginReply(() -> events.add("done"), null);
        tts.enqueue("One.");
        idle();
        assertTrue(events.isEmpty());
        tts.finishAfterQueue();
        idle();
        assertEquals(Arrays.asList("done"), events);
    }
}
