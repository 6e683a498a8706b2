/*
 * Tests how dictated and typed text becomes the editor's content: spoken punctuation words turn
 * into marks, and pieces are spaced and capitalised to follow the text before them. Other tests
 * cover the Del and Type buttons. The activity tests use inherited harness helpers, while the
 * TextFilter tests call its static applyFilters and cleanUp directly.
 */
package com.cyrerix.cyrerix_personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;

import com.cyrerix.text.TextFilter;

import org.junit.Test;

public class TextTest extends ActivityHarness {

    @Test
    public void dictationIsPunctuatedSpacedAndCapitalised() {
        start();
        tap(R.id.fab);
        // Each final result ends with a newline, so the next piece starts a line and is
        // capitalised.
        result("hello world period");
        result("how are you question mark");
        assertEquals("Hello world.\nHow are you?\n", text());
    }

    @Test
    public void piecesFollowTheTextBeforeThem() {
        start();
        tap(R.id.fab);
        type("Well");
        // The partial is lower-cased to continue "Well" mid-sentence, and the next partial
        // replaces it rather than appending.
        partial("Then I said");
        assertEquals("Well then I said", text());
        partial("I said");
        assertEquals("Well I said", text());
        // The final result replaces the last partial, and the brackets and full stop close up
        // against the words.
        result("open bracket yes close bracket full stop");
        assertEquals("Well (yes).\n", text());

        type("It rained. ");
        // After a sentence-ending mark and a space, the piece is capitalised and no extra space is
        // added.
        result("so");
        assertEquals("It rained. So\n", text());
    }

    @Test
    public void spokenMarksBecomeMarks() {
        assertEquals("a, b; c: d! e?", TextFilter.cleanUp(TextFilter.applyFilters(
                "a Comma b semicolon c colon d exclamation mark e QUESTION MARK")));
        // applyFilters leaves the spacing to cleanUp, and "periodic" shows that only whole words
        // are matched.
        assertEquals("periodic “ x ” \n :-) :-(", TextFilter.applyFilters(
                "periodic open quote x close quote new line smiley sad face"));
    }

    @Test
    public void cleanUpTidiesSpacing() {
        assertEquals("one (two) [three] {four}, five.\nsix",
                TextFilter.cleanUp("  one ( two )  [ three ] { four } , five . \n six "));
        // Emoticons keep their brackets instead of being closed up like real brackets, while
        // doubled spaces still collapse.
        assertEquals("fine :-) sad :-( so", TextFilter.cleanUp("fine :-) sad :-(  so"));
    }

    @Test
    public void backspaceDeletesTheWordBeforeTheCaret() {
        start();
        type("Hello big world");
        tapButton("Del");
        // The first press removes the word but keeps the space before it, and the second removes
        // that space.
        assertEquals("Hello big ", text());
        tapButton("Del");
        assertEquals("Hello big", text());
        type("Hello\nworld");
        tapButton("Del");
        // The deletion stops at the line break.
        assertEquals("Hello\n", text());
    }

    @Test
    public void keyboardButtonSwapsWithTheButtonsRow() {
        start();
        tapButton("Type");
        assertFalse(shown(R.id.buttonsContainer));
        // A Back key sent to the editor before the input method hides the keyboard and brings the
        // button row back.
        editor().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shown(R.id.buttonsContainer));

        tapButton("Type");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        assertTrue(shown(R.id.buttonsContainer));
    }
}
