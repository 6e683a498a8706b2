package com.cyrerix.continuousspeechrecognitizer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Continuous dictation on Android's SpeechRecognizer: after each result it listens again, until
 * stopListening(). The listener gets the open piece of dictation (partials) and each finished one
 * (results), with any marks added in between standing where they were added.
 */
public class ContinuousSpeechRecognizer implements RecognitionListener {

    private static final String TAG = "ContinuousSpeechRecognizer";

    private Context context;
    private SpeechRecognitionListener listener;
    private String languageCode;
    private boolean partialResults;
    private boolean continuous;

    private SpeechRecognizer recognizer;
    private boolean listening = false;

    /**
     * The open piece is prefix followed by the words of the engine's last hypothesis after the
     * first prefixWords of them: the engine repeats an utterance's earlier words in every later
     * partial, and those that a mark has already been placed after are in prefix.
     */
    private String prefix = "";
    /**
     * Worked example from the dictation test: with no prefix and a hypothesis of "thanks a lot",
     * addMark(".") makes prefix "thanks a lot." and prefixWords 3, so the next hypothesis "thanks
     * a lot see" shows as "thanks a lot. see".
     */
    private int prefixWords = 0;
    private String[] lastWords = new String[0];

    /**
     * @param partialResults the listener also gets each partial hypothesis
     * @param continuous     listening goes on after each result, until stopListening()
     */
    public ContinuousSpeechRecognizer(Context context, SpeechRecognitionListener listener,
                                      String languageCode, boolean partialResults,
                                      boolean continuous) {
        this.context = context;
        this.listener = listener;
        this.languageCode = languageCode;
        this.partialResults = partialResults;
        this.continuous = continuous;
    }

    public boolean isListening() {
        return listening;
    }

    public void setLanguage(String languageCode) {
        this.languageCode = languageCode;
    }

    public void startListening() {
        // destroy() releases the engine; a new one is made for the next start.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        }
        listening = true;
        listen();
    }

    private void listen() {
        SmartLogger.log(TAG, "listening in " + languageCode);
        // Whatever the listener has been shown stays; the new utterance follows it.
        prefix = openText();
        // The new session's hypotheses start from its own first word, and prefix already holds the
        // old words; keeping lastWords would show them twice.
        prefixWords = 0;
        lastWords = new String[0];

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        recognizer.startListening(intent);
    }

    /**
     * Stops listening; what was heard of the open utterance is handed on as its result.
     */
    public void stopListening() {
        SmartLogger.log(TAG, "stopped");
        // Cleared before cancel, so that any onResults or onError still delivered ends the session
        // instead of calling listen() again.
        listening = false;
        if (recognizer != null) {
            recognizer.cancel();
        }
        // The last partial is committed as the result, with confidence 0 since no score came with
        // it.
        String heard = openText();
        if (heard.length() > 0) {
            finish(heard, 0);
        }
    }

    /**
     * Releases the engine and forgets the open piece of dictation.
     */
    public void destroy() {
        listening = false;
        // Unlike stopListening(), the open piece is dropped, not handed to the listener.
        forgetOpenText();
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    /**
     * Puts a mark after what has been dictated so far; the words said after it follow it.
     */
    public void addMark(String mark) {
        SmartLogger.log(TAG, "mark " + mark);
        // The mark goes after everything shown so far; when nothing has been heard yet it is the
        // whole prefix.
        prefix = join(openText(), mark);
        // Words already in the engine's hypothesis are now inside prefix, so openText() skips them
        // and appends only later words.
        prefixWords = lastWords.length;
        listener.onPartialResult(prefix);
    }

    private String openText() {
        String text = prefix;
        for (int i = prefixWords; i < lastWords.length; i++) {
            text = join(text, lastWords[i]);
        }
        return text;
    }

    private static String join(String first, String second) {
        // A space only between two non-empty parts: join("", "hi") is "hi", join("a", "b") is "a
        // b".
        return first.length() > 0 && second.length() > 0 ? first + " " + second : first + second;
    }

    private void finish(String text, float confidence) {
        // Cleared before the listener runs, so committed words never reappear in the next open
        // piece, even if the listener starts listening again.
        forgetOpenText();
        listener.onResult(text, confidence);
    }

    private void forgetOpenText() {
        prefix = "";
        prefixWords = 0;
        lastWords = new String[0];
    }

    /**
     * The words of the best hypothesis; none when the engine gave none.
     */
    private static String[] bestWords(Bundle results) {
        ArrayList<String> hypotheses =
                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Hypothesis 0 is taken as the best; a null, empty or blank one gives no words.
        String best = hypotheses == null || hypotheses.isEmpty() ? "" : hypotheses.get(0).trim();
        return best.length() > 0 ? best.split("\\s+") : new String[0];
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        listener.onReady();
    }

    @Override
    public void onBeginningOfSpeech() {
        listener.onBeginSpeech();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // The listener only ever gets levels from 0 to 10.
        listener.onAmplitude(Math.max(0f, Math.min(10f, rmsdB)));
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        listener.onEndSpeech();
    }

    @Override
    public void onError(int error) {
        SmartLogger.log(TAG, "error " + error + ": " + getErrorText(error));
        // Silence ends only the engine's session: listening goes on, so that only the user (or
        // the app's auto-stop) ends it.
        if (listening && (error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
            // The same engine instance is restarted; prefix keeps what the listener was already
            // shown.
            recognizer.cancel();
            listen();
        } else {
            // The engine is kept, so the next startListening() reuses it.
            listening = false;
            listener.onError(error);
        }
    }

    @Override
    public void onPartialResults(Bundle results) {
        String[] words = bestWords(results);
        // An empty partial is ignored, so the shown text does not fall back to the prefix alone.
        if (words.length > 0) {
            lastWords = words;
            listener.onPartialResult(openText());
        }
    }

    @Override
    public void onResults(Bundle results) {
        // Replaced even when empty: the result then is the prefix alone, so marks added during the
        // utterance are still committed.
        lastWords = bestWords(results);
        float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        String heard = openText();
        SmartLogger.log(TAG, "result " + heard);
        if (heard.length() > 0) {
            // Confidence is 0 when the engine sends no scores.
            finish(heard, scores == null || scores.length == 0 ? 0 : scores[0]);
        }
        // Ends when stopListening() has run or the recognizer was built with continuous off.
        if (listening && continuous) {
            listen();
        } else {
            listening = false;
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * A readable message for each of SpeechRecognizer's error codes.
     */
    public static String getErrorText(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network timeout";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Network error";
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_SERVER:
                return "Error from the server";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Client side error";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "The recognition service is busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "Too many requests";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "The recognition service is disconnected";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return "This language is not supported";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "This language is not available yet";
            default:
                return "Didn't understand, please try again.";
        }
    }
}
