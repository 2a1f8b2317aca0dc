/*
 * Hosts the podcast settings fragment under a toolbar and gives other screens a static way to read
 * the saved play mode. getPlayerType reads DEFAULT_PLAY_MODE from the default shared preferences
 * and turns the stored name back into a PlayerType.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;

/** The podcast settings screen, and the podcast screens' way to read the chosen play mode. */
public class PodcastPreferences extends AndromoActivity {

    /**
     * Key for the mode in the default shared preferences; the value stored under it is a
     * PlayerType constant name.
     */
    static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    /** The play mode chosen on this screen; STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(DEFAULT_PLAY_MODE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text is not exactly a PlayerType
        // constant name.
        return PlayerType.valueOf(mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.podcast_preferences_title);
        // A recreated activity gets its fragment back from the fragment manager, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_container, new PodcastPreferencesFragment())
                    .commit();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_preferences);
    }

    /** Back returns to the podcast screen that opened this one. */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.podcast_preferences_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Preferences";
    }
}
