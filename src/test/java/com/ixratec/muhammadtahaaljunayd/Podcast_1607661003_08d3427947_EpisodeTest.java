/*
 * Runs the shared episode-screen checks of PodcastEpisodeScreenJobs against the
 * Podcast_1607661003_08d3427947 activity. Each playlist the checks publish is handed to that
 * section's own playlist manager through setCurrentPlaylist.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The episode screen of the Podcast_1607661003_08d3427947 section. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1607661003_08d3427947_EpisodeTest extends PodcastEpisodeScreenJobs {

    @Override
    Class<? extends Activity> screenClass() {
        return Podcast_1607661003_08d3427947_Episode.class;
    }

    @Override
    void publish(Playlist playlist) {
        Podcast_1607661003_08d3427947_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
