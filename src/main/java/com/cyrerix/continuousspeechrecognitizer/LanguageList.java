/*
 * Holds two parallel static arrays: display names for a picker, and the language codes given to
 * the recognizer. The entry at index i of one matches the entry at index i of the other, so an
 * index picked from the names selects the code at that same index.
 */
package com.cyrerix.continuousspeechrecognitizer;

/**
 * The languages offered for dictation: names and the recognizer's language codes, in the same
 * order.
 */
public class LanguageList {

    /**
     * Both arrays have 24 entries. A language added or removed here must be added or removed at
     * the same position in the codes below, or names and codes fall out of step.
     */
    private static final String[] languageNames = {
            "English-US", "English-UK", "English-Australia", "English-Canada", "English-India",
            "Spanish-Spain", "Spanish-Mexico", "French-France", "French-Canada", "German-Germany",
            "Italian-Italy", "Portuguese-Brazil", "Portuguese-Portugal", "Dutch-Netherlands",
            "Swedish-Sweden", "Danish-Denmark", "Polish-Poland", "Russian-Russia",
            "Turkish-Turkey", "Greek-Greece", "Hindi-India", "Japanese-Japan", "Korean-Korea",
            "Chinese-China"
    };

    private static final String[] languageCodes = {
            "en-US", "en-GB", "en-AU", "en-CA", "en-IN",
            "es-ES", "es-MX", "fr-FR", "fr-CA", "de-DE",
            "it-IT", "pt-BR", "pt-PT", "nl-NL",
            "sv-SE", "da-DK", "pl-PL", "ru-RU",
            "tr-TR", "el-GR", "hi-IN", "ja-JP", "ko-KR",
            "zh-CN"
    };

    /**
     * Returns the static array itself. PickerTest compares a dialog's items against it in order.
     */
    public static String[] getLanguageNames() {
        return languageNames;
    }

    public static String[] getLanguageCodes() {
        return languageCodes;
    }
}
