/*
 * Runs the shared episode-screen checks of PodcastEpisodeScreenJobs against the
 * Podcast_1607656096_76286bd778 activity. Each playlist the checks publish is handed to that
 * section's own playlist manager through setCurrentPlaylist.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The episode screen of the Podcast_1607656096_76286bd778 section. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1607656096_76286bd778_EpisodeTest extends PodcastEpisodeScreenJobs {

    @Override
    Class<? extends Activity> screenClass() {
        return Podcast_1607656096_76286bd778_Episode.class;
    }

    @Override
    void publish(Playlist playlist) {
        Podcast_1607656096_76286bd778_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
