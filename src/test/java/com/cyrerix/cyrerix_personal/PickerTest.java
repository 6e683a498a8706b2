/*
 * Checks the two list pickers that MainActivity shows. The language picker opens from two toolbar
 * items and lists LanguageList's names. It stores and applies the code at the picked index. The
 * open-file picker lists "Back to Current" first, then the saved logs newest first with their day,
 * and loads the one picked. Dialogs are fetched through Robolectric's latest-dialog shadow and
 * picked by clicking their list rows.
 */
package com.cyrerix.cyrerix_personal;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerix.continuousspeechrecognitizer.LanguageList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class PickerTest extends ActivityHarness {

    /**
     * The dialog is the most recently shown one. Its title is checked so that a different dialog
     * on top fails the test at once.
     */
    private AlertDialog picker(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private String[] items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        // Reads the labels through the list's adapter, so items are compared as strings in list
        // order.
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return items;
    }

    private void pick(AlertDialog dialog, int index) {
        // Clicking a row reaches the dialog's item listener with which equal to index.
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    @Test
    public void languagePickerSetsTheRecognizersLanguage() {
        start();
        // The index is looked up by name, so the test holds wherever French-France sits in the
        // list.
        int french = Arrays.asList(LanguageList.getLanguageNames()).indexOf("French-France");
        // Both menu items open the same picker, and each pick is applied.
        for (int item : new int[]{R.id.change_language, R.id.language}) {
            menu(item);
            AlertDialog dialog = picker("Select Language");
            assertEquals(Arrays.asList(LanguageList.getLanguageNames()), Arrays.asList(items(dialog)));
            pick(dialog, french);
        }
        // After the pick, the toolbar's language item shows "fr" for fr-FR. The code is stored
        // under languageCode, and the next recognition intent carries it.
        assertEquals("fr", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.language).getTitle());
        assertEquals("fr-FR", activity.getSharedPreferences("user-preferences", Context.MODE_PRIVATE)
                .getString("languageCode", null));
        tap(R.id.fab);
        assertEquals("fr-FR", engine().getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void openPickerListsTheLogsNewestFirst() {
        start();
        type("first");
        menu(R.id.menu_save);
        menu(R.id.menu_new);
        type("second");
        menu(R.id.menu_save);
        menu(R.id.menu_new);
        type("current");
        File first = activity.getFileStreamPath("Log-1.txt");
        File second = activity.getFileStreamPath("Log-2.txt");
        File broken = activity.getFileStreamPath("Log-9.txt");
        // Log-9.txt is made a directory, so it is listed like a log but cannot be loaded as one.
        broken.mkdir();
        // The modification times are set apart so the newest-first order is fixed: broken, then
        // second, then first.
        first.setLastModified(1_000_000_000_000L);
        second.setLastModified(1_100_000_000_000L);
        broken.setLastModified(1_200_000_000_000L);
        // Each label gives the file's modification day as dd-MMM, in the default locale.
        SimpleDateFormat day = new SimpleDateFormat("dd-MMM");

        drawer(R.id.nav_open);
        AlertDialog dialog = picker("Open File...");
        // The current log, Log-3, has never been saved, so it has no file and is not listed.
        assertEquals(Arrays.asList("Back to Current",
                "Log-9, " + day.format(broken.lastModified()),
                "Log-2, " + day.format(second.lastModified()),
                "Log-1, " + day.format(first.lastModified())), Arrays.asList(items(dialog)));
        // Back to Current keeps the current text and log.
        pick(dialog, 0);
        assertEquals("current", text());
        assertEquals("Log-3", title());

        drawer(R.id.nav_open);
        pick(picker("Open File..."), 3);
        // The loaded text ends with a newline that the saved "first" did not have, and the title
        // changes to Log-1.
        assertEquals("first\n", text());
        assertEquals("Log-1", title());

        drawer(R.id.nav_open);
        // Index 1 is Log-9, the directory. Loading it shows the corrupted-file toast, and the
        // title stays Log-1.
        pick(picker("Open File..."), 1);
        assertEquals("Oops, it seems like the file is corrupted...", ShadowToast.getTextOfLatestToast());
        assertEquals("Log-1", title());
    }
}
