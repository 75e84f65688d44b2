package com.obnevo.scanwords;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obnevo.R;

/**
 * The settings screen: its values go to the default preferences, which Game reads back through
 * Settings.loadSettings when it resumes.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Changes reach Game only on its next onResume.
		addPreferencesFromResource(R.xml.preferences);
	}
}
