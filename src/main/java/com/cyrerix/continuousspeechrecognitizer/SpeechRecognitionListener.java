package com.cyrerix.continuousspeechrecognitizer;

public interface SpeechRecognitionListener {

    /**
     * Input level, scaled to 0..1 for AudioWaveView.setAmplitudeNormalized.
     */
    void onAmplitude(float volumeNormalized);

    void onBeginSpeech();

    void onEndSpeech();

    void onError(int errorCode);

    void onPartialResult(String text);

    void onReady();

    void onResult(String text, float confidence);

}
