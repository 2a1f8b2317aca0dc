/*
 * Opens the podcast preferences screen under Robolectric and finds its play-mode list preference.
 * It then checks that the shown summary and PodcastPreferences.getPlayerType both follow the
 * stored value, first with nothing chosen and then after DOWNLOAD is chosen.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.os.Looper;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeShowsItsEntryAndAChangeIsSavedAndShown() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Running queued main-looper work first lets any pending fragment transaction complete
        // before the fragment is looked up in its container.
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.preferences_container);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        String[] entries = screen.getResources().getStringArray(R.array.podcast_prefs_play_mode_entries);
        assertEquals(entries[0], playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(screen));

        // Entries pair with values by position: STREAM shows entries[0] and DOWNLOAD shows
        // entries[1], so reordering either array breaks this test.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(entries[1], playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(screen));
    }
}
