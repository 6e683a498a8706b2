/*
 * Robolectric tests of what the main screen shows on launch and of how it handles the record-audio
 * permission. Views are checked by id, dialogs through ShadowAlertDialog, and permission requests
 * through the activity's shadow, after the looper has been idled where needed.
 */
package com.cyrerix.cyrerix_personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class StartTest extends ActivityHarness {

    @Test
    public void launcherStartsANewLogScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so this fails if the launcher entry
        // moves off MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);

        // A fresh screen has no dictation yet: an empty editor titled Log-1 and only the start
        // button among the recording controls.
        assertEquals("Log-1", title());
        assertEquals("", text());
        assertEquals(context.getString(R.string.hint), editor().getHint().toString());
        assertTrue(shown(R.id.fab));
        assertFalse(shown(R.id.fab_stop));
        assertFalse(shown(R.id.audioWaveView));
        assertFalse(shown(R.id.spinner));
        assertEquals("Ad banner (stand-in)", ((TextView) activity.findViewById(R.id.adView)).getText());
        assertEquals("en", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.language).getTitle());
    }

    @Test
    public void recordingPermissionIsAskedForUntilGranted() {
        // Built with setup() so that create, start and resume all run; with the permission not
        // granted, the activity requests it during setup, as the next assertion checks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Denied once: the rationale, whose OK asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // With the rationale flag set, the start button shows the explanation dialog instead of
        // starting recognition.
        tap(R.id.fab);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().startsWith("Please grant permissions"));
        // Kept so the check after OK can tell that a new request was made, not the one from setup.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        // The re-request uses request code 1, the code delivered by hand below, and no recognizer
        // exists while the permission is missing.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // "Never ask again": the way to the app's settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        // No rationale after a denial means "never ask again", so the dialog points to the system
        // settings instead of asking.
        tap(R.id.fab);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Settings/Apps/"));

        // Robolectric shows no system permission dialog, so the grant is set on the application
        // and the result is delivered directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        tap(R.id.fab);
        assertTrue(shown(R.id.fab_stop));
        // The toolbar's default language "en" reaches the recognizer as the en-US locale.
        assertEquals("en-US", engine().getLastRecognizerIntent()
                .getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE));
    }
}
