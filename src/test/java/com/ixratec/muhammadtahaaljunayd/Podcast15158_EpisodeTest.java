/*
 * Runs every job of PodcastEpisodeScreenJobs against Podcast15158_Episode, handing the test
 * playlist to Podcast15158_PlaylistManager as that section's list screen would.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The episode screen of the Podcast15158 section. */
@RunWith(RobolectricTestRunner.class)
public class Podcast15158_EpisodeTest extends PodcastEpisodeScreenJobs {

    @Override
    Class<? extends Activity> screenClass() {
        return Podcast15158_Episode.class;
    }

    @Override
    void publish(Playlist playlist) {
        Podcast15158_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
