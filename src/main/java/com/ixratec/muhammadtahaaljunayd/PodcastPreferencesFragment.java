/*
 * Shows a settings screen built from two XML preference resources and keeps list preferences'
 * summaries showing the label of their chosen entry. The play-mode summary is refreshed in
 * onResume. A shared-preference listener is registered in onResume and removed in onPause, so
 * summaries update on value changes only while the screen is in the foreground.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
					implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Looked up once in onCreatePreferences; onResume reads its entry, so the DEFAULT_PLAY_MODE
	 * key must exist in one of the two XML files.
	 */
	private ListPreference playModePreference;

	// Builds the preference screen from the XML resources
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_prefs);
		addPreferencesFromResource(R.xml.one_signal_preferences);
		PreferenceUtils.bindPreferenceSummaryToValue(this);
		this.playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
	}

	/////////////////////////
	// Fragment Life Cycle //
	/////////////////////////

	@Override
	public void onPause() {
		super.onPause();
		// Same default preferences object that onResume registered with, so this pairing removes
		// the listener.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	////////////////////////////////////
	// SharedPreferencesChangeListner //
	////////////////////////////////////

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys that are not on this screen give null, and the instanceof test then skips them.
		Preference fragmentPreference = findPreference(key);
		if (fragmentPreference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)fragmentPreference;
			// getEntry gives the human-readable label for the stored value, not the value itself.
			fragmentPreference.setSummary(listPreference.getEntry());
		}
	}
}
