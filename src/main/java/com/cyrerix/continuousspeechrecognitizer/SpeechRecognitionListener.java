package com.cyrerix.continuousspeechrecognitizer;

public interface SpeechRecognitionListener {

    /**
     * Input level, 0 (silence) to 10 (loudest), the range of onRmsChanged.
     */
    void onAmplitude(float volumeNormalized);

    void onBeginSpeech();

    void onEndSpeech();

    void onError(int errorCode);

    void onPartialResult(String text);

    void onReady();

    void onResult(String text, float confidence);

}
