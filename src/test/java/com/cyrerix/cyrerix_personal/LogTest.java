/*
 * Checks the log side of MainActivity. Each new log takes the next number in its title. Save
 * writes the text to a private file named after the log. Share sends the text, or a link ending in
 * the app's package id. Settings stored by the Settings screen apply after resume. The open log,
 * its cursor and the numbering survive pause and a full restart. restart() destroys the activity
 * and builds a new one on the same app data, so files and preferences carry over.
 */
package com.cyrerix.cyrerix_personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class LogTest extends ActivityHarness {

    /**
     * Reads a log file from the activity's private files directory as UTF-8.
     */
    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(activity.getFileStreamPath(name).toPath()), "UTF-8");
    }

    private void restart() {
        // Pause, stop and destroy follow the lifecycle order before start() builds a fresh
        // instance.
        controller.pause().stop().destroy();
        start();
    }

    @Test
    public void newLogIsEmptyAndNumberedOn() {
        start();
        type("old");
        tapButton(",");
        menu(R.id.menu_new);
        assertEquals("Log-2", title());
        assertEquals("", text());
        // The mark's open dictation stays with the old log; the new one takes what is said next.
        tap(R.id.fab);
        result("first words");
        assertEquals("First words\n", text());
        drawer(R.id.nav_new);
        assertEquals("Log-3", title());
        // The numbering goes on across a restart: the new activity opens Log-4 rather than reusing
        // Log-3.
        restart();
        assertEquals("Log-4", title());
    }

    @Test
    public void saveWritesTheLogFile() throws Exception {
        start();
        type("Dear diary");
        menu(R.id.menu_save);
        // The file holds exactly the typed text, with no newline added.
        assertEquals("Dear diary", file("Log-1.txt"));
    }

    private Intent sent() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent;
    }

    @Test
    public void shareSendsTheTextOrTheAppLink() {
        start();
        type("Shared words");
        menu(R.id.send_text);
        // The shared text is the log's text preceded by a newline, from both the toolbar item and
        // the drawer's send item.
        assertEquals("\nShared words", sent().getStringExtra(Intent.EXTRA_TEXT));
        drawer(R.id.nav_send);
        assertEquals("\nShared words", sent().getStringExtra(Intent.EXTRA_TEXT));
        drawer(R.id.nav_share);
        assertTrue(sent().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=com.cyrerix.cyrerix_personal"));
    }

    @Test
    public void settingsAreAppliedOnReturn() throws Exception {
        start();
        drawer(R.id.nav_manage);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ListView list = settings.getListView();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The screen has three preferences. Clicking the one at list position 0 stores
        // auto-save-mode as true.
        assertEquals(3, screen.getPreferenceCount());
        list.performItemClick(null, 0, 0);
        assertTrue(activity.getSharedPreferences("user-preferences", Context.MODE_PRIVATE)
                .getBoolean("auto-save-mode", false));

        // With auto-save on, starting a new log writes the old log's text to its file without Save
        // being chosen.
        controller.pause().resume();
        type("kept without saving");
        menu(R.id.menu_new);
        assertEquals("kept without saving", file("Log-1.txt"));
    }

    @Test
    public void logIsKeptAcrossPauseAndRestart() {
        start();
        type("Keep me");
        // The cursor position is expected to survive pause and resume along with the text.
        editor().setSelection(4);
        controller.pause().resume();
        assertEquals("Keep me", text());
        assertEquals(4, editor().getSelectionEnd());
        assertEquals("Log-1", title());

        // Without open-last-session-mode, a restart opens an empty log with the next number.
        restart();
        assertEquals("Log-2", title());
        assertEquals("", text());

        type("Last one");
        // commit() writes synchronously, so the setting is stored before the activity is
        // destroyed.
        activity.getSharedPreferences("user-preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("open-last-session-mode", true).commit();
        restart();
        assertEquals("Log-2", title());
        assertEquals("Last one", text());
        // The reopened log comes back without having been written to Log-2.txt.
        assertFalse(new File(activity.getFilesDir(), "Log-2.txt").exists());
    }
}
