package com.cyrerix.cyrerix_personal;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: its switches are stored in "user-preferences", which MainActivity reads
 * when it resumes.
 */
public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the preferences are loaded, so the switches read and write
        // "user-preferences", not the default preferences file.
        getPreferenceManager().setSharedPreferencesName("user-preferences");
        addPreferencesFromResource(R.xml.preferences);
    }
}
