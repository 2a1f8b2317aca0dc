/*
 * Sets the summary of every list preference on a preference screen, nested groups included, to the
 * label of its current choice. bindPreferenceSummaryToValue starts the walk at the fragment's
 * screen.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/** Helpers for the preference screens. */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    /** Shows the chosen entry of each list preference on the fragment's screen as its summary. */
    public static void bindPreferenceSummaryToValue(PreferenceFragmentCompat fragment) {
        bindSummaries(fragment.getPreferenceScreen());
    }

    private static void bindSummaries(PreferenceGroup group) {
        // A fragment with no screen yet has nothing to bind.
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof ListPreference) {
                // getEntry gives the label for the current value, read once at this call, not on
                // later changes.
                preference.setSummary(((ListPreference) preference).getEntry());
            } else if (preference instanceof PreferenceGroup) {
                bindSummaries((PreferenceGroup) preference);
            }
        }
    }
}
