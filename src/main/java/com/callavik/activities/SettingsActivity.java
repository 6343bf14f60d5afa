package com.callavik.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.callavik.R;

/**
 * The notification settings, stored under the keys CpGcmListenerService reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
