/*
 * Exercises dictation end to end through MainActivity. The mic button starts recognition, partial
 * hypotheses appear in the editor, and results commit them followed by a newline. Marks tapped
 * from the buttons row fall between words. Silence restarts listening quietly, while other errors
 * stop it with a toast. The wave view grows with the amplitude. Engine callbacks are fired by hand
 * on the shadow recognizer, and timed behaviour is reached by advancing the main looper's clock.
 */
package com.cyrerix.cyrerix_personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class DictationTest extends ActivityHarness {

    /**
     * Reads the window flag directly. The flag is expected set while listening and cleared after
     * stopping.
     */
    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void micDictatesContinuouslyUntilStopped() {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        tap(R.id.fab);
        assertTrue(engine().getLastRecognizerIntent()
                .getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertTrue(shown(R.id.fab_stop));
        assertFalse(shown(R.id.fab));
        assertTrue(shown(R.id.audioWaveView));
        assertTrue(screenKeptOn());
        // The music stream is expected muted while listening and unmuted again after stop.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        engine().triggerOnReadyForSpeech(null);
        assertTrue(shown(R.id.spinner));
        partial("hello");
        // Each partial replaces the open text rather than adding to it. "hello" then "hello world"
        // leaves a single "Hello world", with its first letter capitalised in the editor.
        partial("hello world");
        assertEquals("Hello world", text());
        result("hello world");
        assertEquals("Hello world\n", text());

        // Listening goes on: the next utterance follows.
        partial("and more");
        // The second utterance starts on the new line and is capitalised as well.
        result("and more");
        assertEquals("Hello world\nAnd more\n", text());

        // Stopping commits what was heard, as a result.
        partial("the end");
        // stopListening hands the open "the end" on as a result, so it is committed with a newline
        // like an utterance the engine finished itself.
        tap(R.id.fab_stop);
        assertEquals("Hello world\nAnd more\nThe end\n", text());
        assertTrue(shown(R.id.fab));
        assertFalse(shown(R.id.fab_stop));
        assertFalse(screenKeptOn());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // onPause destroys the engine; the mic works again after resuming.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        controller.pause().resume();
        tap(R.id.fab);
        // A different recognizer shows that a new one was created, as startListening does once
        // destroy() has left the field null.
        assertNotSame(before, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        partial("again");
        assertTrue(text().endsWith("Again"));
    }

    @Test
    public void autoStopsAMinuteAfterTheLastResult() {
        start();
        tap(R.id.fab);
        // The partial at 50 s restarts the countdown. At 100 s from the start the mic is still on,
        // 50 s after that partial. At 111 s, 61 s after it, the mic has stopped.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        partial("still here");
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertTrue(shown(R.id.fab_stop));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertFalse(shown(R.id.fab_stop));
        assertTrue(shown(R.id.fab));
    }

    @Test
    public void marksLandAtTheEndOfTheDictation() {
        start();
        type("Dear Sam");
        // With no dictation open, marks go straight after the typed text with no space: "Dear Sam"
        // then "," then "!" gives "Dear Sam,!".
        tapButton(",");
        tapButton("!");
        assertEquals("Dear Sam,!", text());

        // In the middle of an utterance: after the words so far, before the words said next,
        // which the engine repeats in its later hypotheses.
        tap(R.id.fab);
        partial("thanks");
        // The dictation follows the typed text after one space and keeps its lower case here.
        assertEquals("Dear Sam,! thanks", text());
        partial("thanks a lot");
        // The mark goes after "thanks a lot", so prefixWords becomes 3. The hypothesis "thanks a
        // lot see" then adds only "see", and the result "thanks a lot see you" adds "see you",
        // giving "thanks a lot. see you".
        tapButton(".");
        partial("thanks a lot see");
        result("thanks a lot see you");
        assertEquals("Dear Sam,! thanks a lot. see you\n", text());
    }

    @Test
    public void loudSpeechRaisesTheWaveOfANarrowView() {
        start();
        tap(R.id.fab);
        activity.onBeginSpeech();
        // 10 is the top of the 0..10 range that onRmsChanged clamps to, so it is the loudest level
        // the view can receive.
        engine().triggerOnRmsChanged(10f);
        idle();
        View wave = activity.findViewById(R.id.audioWaveView);
        // Room for ten bars, fewer than the 16 that the wave's width is divided by.
        wave.layout(0, 0, 60, 40);
        // Keeps the largest startY minus stopY over all drawLine calls, the height of a bar drawn
        // upward.
        final float[] tallest = {0};
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                tallest[0] = Math.max(tallest[0], startY - stopY);
            }
        };
        // Ten frames are drawn, and only the tallest bar across all of them is checked.
        for (int frame = 0; frame < 10; frame++) {
            wave.draw(canvas);
        }
        assertTrue(tallest[0] > 2);
    }

    @Test
    public void silenceRestartsQuietlyAndOtherErrorsStop() {
        start();
        tap(R.id.fab);
        // NO_MATCH and SPEECH_TIMEOUT while listening make the recognizer cancel and listen again
        // without calling the listener's onError. So no toast appears and the next partial is
        // still taken.
        engine().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        engine().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idle();
        assertTrue(shown(R.id.fab_stop));
        assertEquals(0, ShadowToast.shownToastCount());
        partial("still listening");
        assertEquals("Still listening", text());

        // Any other error clears listening and reaches the listener. The activity then shows
        // getErrorText's message as a toast and brings back the mic button.
        engine().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.fab));
        assertFalse(shown(R.id.fab_stop));
    }
}
