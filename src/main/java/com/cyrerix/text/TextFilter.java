package com.cyrerix.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns spoken punctuation into marks, and tidies the spacing of dictated text.
 */
public class TextFilter {

    /**
     * Spoken phrase -> mark. Longer phrases come before the shorter ones they contain.
     */
    private static final String[][] marks = {
            {"full stop", "."}, {"period", "."}, {"comma", ","},
            {"question mark", "?"}, {"exclamation mark", "!"}, {"exclamation point", "!"},
            {"semicolon", ";"}, {"colon", ":"},
            {"open bracket", "("}, {"close bracket", ")"},
            {"open square bracket", "["}, {"close square bracket", "]"},
            {"open curly bracket", "{"}, {"close curly bracket", "}"},
            {"open quote", "“"}, {"close quote", "”"},
            {"new line", "\n"}, {"smiley", ":-)"}, {"sad face", ":-("}
    };

    public static String applyFilters(String text) {
        for (String[] mark : marks) {
            // The \b boundaries keep "comma" inside "commander" as it is, and matching ignores
            // case; quoteReplacement puts each mark in literally. "hello comma world" becomes
            // "hello , world".
            text = Pattern.compile("\\b" + mark[0] + "\\b", Pattern.CASE_INSENSITIVE)
                    .matcher(text).replaceAll(Matcher.quoteReplacement(mark[1]));
        }
        return text;
    }

    /**
     * No space before a closing mark or after an opening one (a smiley's brackets are neither), no
     * doubled spaces, none at either end; newlines stay.
     */
    public static String cleanUp(String text) {
        // Example: "hi , there :-) ( x )" becomes "hi, there :-) (x)"; the space before ":-)"
        // stays because ":" followed by "-(" or "-)" is excluded.
        return text.replaceAll(" {2,}", " ")
                .replaceAll(" *\n *", "\n")
                .replaceAll(" +(?=[.,?!;)\\]}”]|:(?!-[()]))", "")
                .replaceAll("(?<!:-)([(\\[{“]) +", "$1")
                .replaceAll("^ +| +$", "");
    }
}
