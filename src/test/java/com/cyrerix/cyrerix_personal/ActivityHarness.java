/*
 * Gives Robolectric tests of MainActivity a shared set of steps. It starts the activity with the
 * recording permission granted, then acts through views, the buttons row, the toolbar menu and the
 * navigation drawer. It fires recognition callbacks at the latest speech recognizer's shadow, and
 * reads back the editor text, view visibility and toolbar title. The clicking and callback steps
 * idle the main looper afterwards, so posted work has run before a test asserts. start() must come
 * first, since the other instance steps use the activity and controller it stores.
 */
package com.cyrerix.cyrerix_personal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drives MainActivity the way a user does: through its buttons, menu and drawer, with
 * Robolectric's recognizer standing in for the speech service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityHarness {

    /**
     * Both fields stay null until start() sets them, and restart-style tests overwrite them with a
     * fresh instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() {
        return start(null);
    }

    /** Starts MainActivity with the recording permission granted, from this intent if any. */
    MainActivity start(Intent intent) {
        // The permission is granted before the activity is built, so it is already held when the
        // activity's setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Runs the tasks on the main looper that are due now. Delayed tasks wait until a test advances
     * the clock, as DictationTest does with a duration.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the button of the buttons row that shows this label. */
    void tapButton(String label) {
        // Labels are matched by exact text and the first match is clicked. Each child of the row
        // is cast to TextView.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.buttonsContainer);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(label)) {
                row.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * performIdentifierAction runs the item's action as if the user had chosen it from the toolbar
     * menu.
     */
    void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Selects a drawer item by id without opening the drawer first.
     */
    void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * This is the recognizer created most recently. After the activity makes a new engine, for
     * example after pause and resume, callbacks reach the new one.
     */
    static ShadowSpeechRecognizer engine() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Puts the words in as the only hypothesis. ContinuousSpeechRecognizer.bestWords takes entry 0
     * as the best and splits it on whitespace.
     */
    static Bundle heard(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList(words)));
        return results;
    }

    void partial(String words) {
        engine().triggerOnPartialResults(heard(words));
        idle();
    }

    void result(String words) {
        engine().triggerOnResults(heard(words));
        idle();
    }

    CEditText editor() {
        return (CEditText) activity.findViewById(R.id.finalResults);
    }

    String text() {
        return editor().getText().toString();
    }

    /**
     * Replaces the whole text and leaves the cursor at its end, without idling the looper.
     */
    void type(String text) {
        editor().setText(text);
        editor().setSelection(text.length());
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }
}
