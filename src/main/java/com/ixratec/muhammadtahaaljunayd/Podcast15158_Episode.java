/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: AudioService plays the audio, and AudioCacheService downloads files
 * and keeps a status and a resume position for each file. onStart picks the playlist, shows the
 * track through showTrack, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds, unregisters and drops the cached views, so the service fields
 * are null until a connection arrives and again after onStop. The connection callbacks reconcile
 * this activity's playlist with the service's playlist. The receivers feed state, position,
 * download and cache events back into the play/pause buttons, the seek bar, the time and status
 * text and the menu items, while currentTrackIndex is compared with the service's index to tell
 * whether the service is on the shown episode.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * An episode detail screen. The shown episode is held only as an index into playlist, so every
 * helper that reads the current file goes through getCurrentUri and therefore through playlist and
 * currentTrackIndex together.
 */
public class Podcast15158_Episode extends AndromoActivity
{
    /**
     * Index of this activity used to name its analytics events; -1 means not yet computed, and
     * onCreate fills it from ThemeUtils.getActivityIndex before showTrack first logs with it.
     */
    int episodeTrackingId = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none. Every "is the service on
     * this episode" test compares it with audioService.currentTrackIndex or
     * playlist.getCurrentIndex(), and onSaveInstanceState stores it under "Track".
     */
    private int currentTrackIndex = -1;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The episode list being shown. It starts from the playlist manager, but when the service
     * holds a playlist that isSamePlaylist matches, that service instance is adopted so both sides
     * share one current index and playback state.
     */
    private Playlist playlist;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the action bar; when
     * false the item is removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Gates the download, cancel and delete options menu items and the download entries of the
     * context menu; when false, onPrepareOptionsMenu hides all three menu items.
     */
    private static boolean offlineEnabled = true;
    /**
     * How play treats a remote file that is not cached: STREAM sends a play intent at once, and
     * any other mode downloads the file first. onStart reloads it from PodcastPreferences on every
     * start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * The play and pause buttons and the controlsView container are found lazily and cached, so
     * updatePlayPauseButtons and onCreate can each run first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Cached seek bar whose progress and max are in milliseconds. onStop clears it, and
     * setupSeekBar always looks it up again, so a stale view from a previous start is never
     * reused.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by the download progress handler and by hideDownloadProgress; it is shown only
     * while a download of the current file reports bytes below the total.
     */
    private ProgressBar downloadProgressBar;
    /**
     * Time and status views found lazily by their setters; statusTextView is cleared in onStop so
     * it is looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    /**
     * Shared across instances; isParentReachable asks it whether the "material" theme is
     * supported.
     */
    private static MaterialThemeChecker themeChecker = new MaterialThemeChecker();
    /**
     * Bound to the thread that creates the activity; the DELETED cache broadcast uses it to reset
     * the status text 4.5 seconds after showing the deletion message.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause images and text color for the time, status, track and date
     * views; applyThemeColor replaces this starting value when it is given an explicit color or
     * when the toolbar theme yields one.
     */
    private int themeColor = -536870913;
    /**
     * Single instances, so that updatePlayPauseButtons can swap which of them handles taps on
     * controlsView without allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * The receivers are non-null only while registered, from onStart until onStop, and the null
     * checks in onStart keep them from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    /**
     * Bound means the connection callback has delivered a usable service; BindRequested means
     * bindService has been called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that is still pending is also released.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    /**
     * Null before the connection arrives, after onServiceDisconnected and after onStop, so callers
     * test it before every use.
     */
    private AudioService audioService;
    /**
     * Same pair of flags as for the audio service, but set true on connection even when the binder
     * yields no service object.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Handles cache broadcasts such as LOADED, DOWNLOADED and DELETED, registered with
     * broadcastManager between onStart and onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * When the audio service connects, this aligns the service's playlist with this screen's
     * playlist in one of three ways: it hands its playlist to the service, adopts the service's
     * playlist, or, when it has none, takes the service's playlist if it belongs to this activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference that may yield null; in that case the callback
            // returns early and audioServiceBound stays false, so the next onStart may bind again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService == null)
                return;

            // The flag is set before setupSeekBar because setupSeekBar reads audioService to fill
            // the seek bar from the live position.
            audioServiceBound = true;
            setupSeekBar();

            // If we have a current playlist, use it for the initial state
            if (playlist != null)
            {
                // An empty service playlist is given this one. playerType gets the same value
                // that startPlayback sets.
                Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist, so
                // later PLAY intents carrying TRACK_INDEX refer to these items.
                if (currentAudioServicePlaylist == null || currentAudioServicePlaylist.size() == 0)
                {
                    // Restore the audio service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // The same list is already loaded in the service, so its instance replaces
                    // ours; from now on playlist.getCurrentIndex() reflects the track the service
                    // is actually on.
                    if (playlist.isSamePlaylist(currentAudioServicePlaylist))
                    {
                        playlist = currentAudioServicePlaylist;
                    }
                    else
                    {
                        // Restore the audio service playlist if it isn't being used to play something right now
                        AudioService.PlaybackState playbackState = currentAudioServicePlaylist.playbackState;
                        // A different playlist replaces the service's playlist only while the
                        // service is not Preparing, Playing or Paused; otherwise playback of that
                        // other list continues undisturbed and this screen keeps its own copy.
                        if (playbackState != AudioService.PlaybackState.Preparing &&
                            playbackState != AudioService.PlaybackState.Playing &&
                            playbackState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu, since the go-to-current-track item depends on whether
                // the service now holds the same playlist.
                supportInvalidateOptionsMenu();

                // Update the time display if the service is paused on the shown track
                if (audioService != null &&
                    playlist.getCurrentIndex() == currentTrackIndex &&
                    audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    // The blink starts only when the item at the playlist's current index is the
                    // same item the service reports, so a paused track from a different list does
                    // not make this screen flash.
                    AudioItem currentAudioItem = playlist.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isSameAs(audioService.getCurrentItem()))
                    {
                        // The current time flashes while the shown track is paused.
                        startBlinking();
                    }
                }
            }
            else
            {
                // With no playlist of its own, for example when opened without one being set in
                // the manager, the screen adopts the service's list if it is non-empty.
                Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                if (currentAudioServicePlaylist != null && currentAudioServicePlaylist.size() > 0)
                {
                    // Player type 2 is the value this activity stamps on every PLAY intent and on
                    // the service, so only playlists started from this kind of screen are adopted.
                    if (audioService.getPlayerType() == 2)
                    {
                        String activityClassName = getClass().getName();
                        // The playlist belongs here if its owner class name equals this class
                        // name, or if this class name contains its owner name.
                        if (activityClassName.equals(currentAudioServicePlaylist.ownerClassName) || activityClassName.contains(currentAudioServicePlaylist.ownerName))
                        {
                            playlist = currentAudioServicePlaylist;
                            // Shows the track the service is on, which also resyncs the buttons
                            // and the status through syncWithService.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing both fields makes every helper treat the service as absent until a
            // reconnect.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, this selects the main cache, merges this podcast's cache
     * file into it, and refreshes the status, the resume position and the menu items for the shown
     * episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The bound flag is set even if the reference yields null, so onStart will not bind
            // again in that case; the null check below skips all the work.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null)
            {
                // Make sure we're loading the main cache
                cacheService.switchCache("audio_cache.dat");
                // The main cache is selected before the podcast-specific file is merged and
                // deleted; onStart repeats the same two calls when the service is already bound.
                cacheService.mergeAndDeleteFile(mergedAudioCacheFileName);

                // If we have a current playlist, update the menu options
                if (playlist != null)
                {
                    // Update the cache status of the current track
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null)
                    {
                        // The shown episode's cache state becomes the status text, which refreshes
                        // the state that showTrack could not read while the cache service was
                        // unbound.
                        updateCacheStatus(audioItem.uri);

                        // Only reset the progress of the track back to where it was if we aren't currently playing it,
                        // or if we're not currently playing anything at all
                        boolean restoredPlaying = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == currentTrackIndex;
                        // A stored resume position is applied only when the service is not on this
                        // episode; otherwise the live position from setupSeekBar and the
                        // POSITION_CHANGED broadcasts would be overwritten with an older value.
                        if (!restoredPlaying)
                        {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    // Update visibility of items based on download status
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Finds the seek bar the first time it is needed; the callers use the seekBar field directly
     * after this call returns non-null.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Toggled on each blink tick, so the current time view alternates between VISIBLE and
     * INVISIBLE while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Background color taken from the toolbar swatch, applied to the music controls and to the
     * episode header.
     */
    private int toolbarColor;

    /**
     * Returns NONE whenever the cache service is not bound, which lets resolveCacheStatus fall
     * back to the state implied by playback.
     */
    private CacheItem.CacheState getCacheStatus(String currentUri)
    {
        if (cacheService != null)
        {
            return cacheService.getStatus(currentUri);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Prefers a real cache state over the fallback. For example, if the file is DOWNLOADED and
     * playback is Playing, the status reads DOWNLOADED; if the state is NONE, because the service
     * is unbound or the file is unknown, the fallback such as PLAYING is used.
     */
    private CacheItem.CacheState resolveCacheStatus(String currentUri, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState status = getCacheStatus(currentUri);
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    /**
     * A null or empty name never matches, even when getCurrentUri also returns "" because no track
     * is shown.
     */
    private boolean isCurrentFile(String file)
    {
        String currentFile = getCurrentUri();
        return (file != null) && (file.length() > 0) && (file.equals(currentFile));
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrackIndex, including the case
     * where the index is -1.
     */
    private String getCurrentUri()
    {
        // Find the current audio file
        AudioItem audioItem;
        String currentUri = "";
        if (playlist != null)
        {
            audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null)
                currentUri = audioItem.uri;
        }
        return currentUri;
    }

    /**
     * True when the service is bound, holds the same playlist and its track index equals the shown
     * index; it says nothing about whether audio is actually playing, so callers combine it with
     * isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == currentTrackIndex;
    }

    /**
     * Uses the playlist's own current index, which after adoption tracks the service, to tell
     * whether the shown track is the playlist's active one.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Only checks that the service holds the same playlist; the rewind and stop actions use it, so
     * they act on whatever track of this list the service is on.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Download is allowed only with a bound cache service and a state other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. For example, a CANCELLED file can be downloaded again,
     * while a QUEUED file cannot.
     */
    private boolean canDownload(String currentUri)
    {
        boolean enabled = false;
        if (cacheService != null)
        {
            CacheItem.CacheState status = cacheService.getStatus(currentUri);
            enabled = (status != CacheItem.CacheState.QUEUED &&
                       status != CacheItem.CacheState.DOWNLOADING &&
                       status != CacheItem.CacheState.DOWNLOADED &&
                       status != CacheItem.CacheState.PLAYING);
        }
        return enabled;
    }

    /**
     * True only for DOWNLOADING. updateMenuItems uses this test for the cancel item, while
     * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading, which also counts
     * QUEUED.
     */
    private boolean isDownloading(String currentUri)
    {
        boolean downloading = false;
        if (cacheService != null)
        {
            CacheItem.CacheState status = cacheService.getStatus(currentUri);
            downloading = (status == CacheItem.CacheState.DOWNLOADING);
        }

        return downloading;
    }

    /**
     * True for QUEUED or DOWNLOADING, meaning a download exists that cancelDownload can act on; it
     * is false when unbound.
     */
    private boolean isQueuedOrDownloading(String currentUri)
    {
        boolean enabled = false;
        if (cacheService != null)
        {
            CacheItem.CacheState status = cacheService.getStatus(currentUri);
            enabled = (status == CacheItem.CacheState.QUEUED ||
                       status == CacheItem.CacheState.DOWNLOADING);
        }

        return enabled;
    }

    /**
     * A color of -1 means "look it up": the primary text color of the toolbar theme becomes
     * themeColor, and if the theme attribute resolves to 0, the previous themeColor is kept. Any
     * other value is used directly. The result then tints the play and pause images and colors the
     * five text views.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            // Attempt to get a theme color
            int theme = ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                // Get the color from the themed context
                color = themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            themeColor = color;
        }

        // SRC_IN keeps each icon's shape and alpha but paints it entirely in themeColor.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(themeColor);
    }

    /*
     * Updates the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows exactly one of the play and pause buttons and points taps on the surrounding
        // controls area at the matching action, so tapping the area while playing pauses and
        // tapping it while stopped plays.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (controlsView == null)
        {
            controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null)
        {
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Taps on pause or on the controls area while playing; pausePlayback does nothing unless the
     * service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Starts the shown track in the mode chosen in preferences and logs a Play analytics event for
     * this podcast.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playbackMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode",
                    "Play",
                    "Podcast15158");
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the bar cannot be found, and is
     * used as the SEEK_TO start point and as the stored resume position.
     */
    private int getSeekProgress()
    {
        int currentPosition = 0;
        if (getSeekBar() != null)
            currentPosition = seekBar.getProgress();

        return currentPosition;
    }

    /**
     * Needs a valid currentTrackIndex. Local and asset files always get a PLAY intent. A remote
     * file gets a PLAY intent if it is already cached, or if the mode is STREAM. Otherwise it is
     * queued for download. Each path that plays first stores the current seek position in the
     * cache so that it can resume from there.
     */
    private void startPlayback(PlayerType playerMode)
    {
        if (playlist != null &&
            playlist.isValidIndex(currentTrackIndex))
        {
            if (audioService != null)
            {
                // The bound service is given this playlist and marked active before the intent is
                // sent, so the TRACK_INDEX in the intent refers to these items.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            if (audioItem != null)
            {
                // Local files are played directly
                if (audioItem.isLocal() || audioItem.isAsset())
                {
                    // The intent carries the shown index, player type 2 and the seek position;
                    // startAudioService starts the service and binds to it if it is not yet bound.
                    Intent playIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
                    // The seek bar position, for example 65000 ms after the user dragged it to
                    // 1:05, becomes both the start point and the stored resume position.
                    int currentPosition = getSeekProgress();
                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", currentPosition);

                    // Update the cache database so we can resume playing from where we are now if we need to
                    if (cacheService != null)
                        cacheService.setProgress(audioItem.uri, currentPosition);

                    // Update the status text
                    updateStatusText(CacheItem.CacheState.PLAYING);

                    // The status text was set to PLAYING just before, so the screen reacts before
                    // the service sends its first STATE_CHANGED broadcast.
                    startAudioService(playIntent);
                }
                else
                {
                    // A remote live stream gets no action here; only other remote files are
                    // played, streamed or downloaded.
                    if (audioItem.isLiveStream())
                    {
                    }
                    else if (audioItem.isRemote())
                    {
                        if (cacheService != null)
                        {
                            // Is the current file already in the cache?
                            String currentFile = audioItem.uri;
                            // A cached copy exists, so a play intent is sent regardless of
                            // playbackMode.
                            if (cacheService.isDownloaded(currentFile))
                            {
                                // Send a Play Intent
                                Intent playIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", currentTrackIndex);
                                playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
                                int currentPosition = getSeekProgress();
                                playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", currentPosition);

                                // Update the cache database so we can resume playing from where we are now if we need to
                                cacheService.setProgress(audioItem.uri, currentPosition);

                                // Reads STREAMING when the service is already streaming this very
                                // file, for example when the download finished while the stream
                                // was running; otherwise it reads PLAYING.
                                CacheItem.CacheState initialState = (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;

                                // Update the status text
                                updateStatusText(initialState);

                                startAudioService(playIntent);
                            }
                            else
                            {
                                // In STREAM mode an uncached file plays straight from its remote
                                // address.
                                if (playerMode == PlayerType.STREAM)
                                {
                                    // Send a Play Intent
                                    Intent playIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", currentTrackIndex);
                                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
                                    int currentPosition = getSeekProgress();
                                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", currentPosition);

                                    // Update the cache database so we can resume playing from where we are now if we need to
                                    cacheService.setProgress(audioItem.uri, currentPosition);

                                    // The reverse choice: if the service is already playing the
                                    // downloaded copy of this file, the label stays PLAYING;
                                    // otherwise it reads STREAMING.
                                    CacheItem.CacheState initialState = (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingDownloadedFile()) ?
                                            CacheItem.CacheState.PLAYING :
                                            CacheItem.CacheState.STREAMING;

                                    // Update the status text
                                    updateStatusText(initialState);

                                    startAudioService(playIntent);
                                }
                                else
                                {
                                    // Download it and also play it when the download is complete
                                    if (canDownload(audioItem.uri))
                                    {
                                        // First, get the file URI
                                        String currentUri = audioItem.uri;
                                        // An empty uri gives no download and no error message.
                                        if ((currentUri != null) && (currentUri.length() > 0))
                                        {
                                            // The download needs external storage; without it, the
                                            // user gets a toast and no download starts.
                                            if (NetworkState.isExternalStorageAvailable())
                                            {
                                                // Remember the progress of the file
                                                int currentPosition = getSeekProgress();
                                                // The position is stored first, so that when the
                                                // downloaded file later plays it can resume from
                                                // where the seek bar was.
                                                cacheService.setProgress(audioItem.uri, currentPosition);

                                                // Start downloading the file in the background
                                                if (!cacheService.download(currentUri, true))
                                                {
                                                    // A false return from download means the request was
                                                    // not accepted, and the user is told; if it was
                                                    // accepted, progress arrives through
                                                    // FileDownloaderReceiver.
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else
                                            {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Remote files cannot be played or downloaded without the cache
                            // service, so the user is told it could not be reached.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and on the shown index; the cache entry is
     * marked PAUSED before the PAUSE intent goes out, so cache broadcasts and status lookups
     * already show the paused state.
     */
    private void pausePlayback()
    {
        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == currentTrackIndex)
        {
            if (cacheService != null)
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);

            Intent pauseIntent = new Intent(
                    "com.ixratec.muhammadtahaaljunayd.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label, for example DOWNLOADED
     * shows the label that CacheItem provides for it.
     */
    private void updateStatusText(CacheItem.CacheState status)
    {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null)
        {
            String statusString = (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) ?
                    "" :
                    status.getLabel(this);

            statusTextView.setText(statusString);
        }
    }

    /**
     * Shows free text instead of a state label; used for buffering, download byte counts, deletion
     * and error messages.
     */
    private void setStatusMessage(String message)
    {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null)
        {
            statusTextView.setText(message);
        }
    }

    /**
     * Shows the item when the service is bound, a track is shown, the service holds this playlist
     * and the playlist's current index differs from the shown index. The menu is invalidated only
     * when visibility actually flips, so repeated calls are cheap.
     */
    private void updateGotoCurrentTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null && currentTrackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());

            if (isVisible != shouldBeVisible)
            {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);

                // invalidate the options menu so the buttons can update
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the stored position only when it is above 0, so a position of 0 or a missing entry
     * leaves the seek bar as it is.
     */
    private void restoreProgress(String currentUri)
    {
        if (cacheService != null)
        {
            int currentProgress = cacheService.getProgress(currentUri);
            if ((currentProgress > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(currentProgress);
                setCurrentTimeText(TimeFormatter.formatMillis(currentProgress));
            }
        }
    }

    /**
     * Hides the download bar; showTrack calls this for every state except DOWNLOADING, so a bar
     * from another episode does not linger.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the cache service is unbound; the cache connection callback calls it
     * again once the service arrives.
     */
    private void updateCacheStatus(String currentUri)
    {
        if (cacheService != null)
            updateStatusText(cacheService.getStatus(currentUri));
    }

    /**
     * Fills every episode view for the item at index and then brings status, progress, menus and
     * play/pause state in line with the services. An index with no item returns before
     * currentTrackIndex changes, so the previous episode stays shown.
     */
    private void showTrack(int index)
    {
        if (playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        // The index is committed only after the item lookup succeeded; all later helpers read the
        // current file through this field.
        currentTrackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;

        String dateString = "";
        // A date that DateParser can read is shown as abbreviated relative text at minute
        // resolution; one it cannot read is shown as the raw string, and a missing or empty date
        // hides the date view.
        if ((audioItem.date != null) && (audioItem.date.length() > 0))
        {
            Date releaseDate = DateParser.parse(audioItem.date);
            Date currentDate = new Date();
            if (releaseDate != null)
                dateString = DateUtils.getRelativeTimeSpanString(
                        releaseDate.getTime(),
                        currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateString = audioItem.date;
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        textView = (TextView) findViewById(R.id.track_text);
        if ((currentTrackIndex != -1) && (playlist != null))
        {
            // Shown as a one-based position; for example, index 2 in a 10-item playlist passes 3
            // and 10 to the x_of_y string.
            String trackString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (textView != null)
            {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if ((dateString != null) && (dateString.length() > 0))
        {
            if (textView != null)
            {
                textView.setText(dateString);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null)
        {
            // Only a null description falls back to the no_description text; an empty string is
            // shown as empty.
            textView.setText((description == null) ?
                    getString(R.string.no_description) :
                    description);
        }

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artistString = "";

        if (artistString.length() > 0)
        {
            // Show the artist text view
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null)
            {
                artistTextView.setText(artistString);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Hide the artist text view
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // The status text comes from the cache state, which stays blank for STOPPED and READY and
        // is unchanged while the cache service is unbound.
        updateCacheStatus(audioItem.uri);

        CacheItem.CacheState currentCacheStatus = getCacheStatus(audioItem.uri);
        // Only a download in progress keeps its bar; the next PROGRESS broadcast for this file
        // makes it visible again.
        if (currentCacheStatus != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Moves the seek bar to the stored resume point before the duration is set, so a track
        // that is not playing still opens at its saved place.
        restoreProgress(audioItem.uri);

        // The item's duration is in seconds and the seek bar uses milliseconds; for example, 1800
        // s shows a total of 30:00 and sets max to 1,800,000. setupSeekBar later replaces this max
        // with the service's own duration when the service is on this track.
        if (audioItem.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null)
            {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Menu visibility and play/pause state are refreshed last, after currentTrackIndex has
        // changed, because each of them compares that index with the service.
        updateGotoCurrentTrackItem();

        updateMenuItems();

        syncWithService();

        getActivityTitleForAnalytics();
        // The event category includes the activity name found from episodeTrackingId, and the
        // label is the episode title.
        Analytics.logEvent("Podcast (" + ThemeUtils.getActivityName(this, episodeTrackingId) + ")", "Show Track", title);
    }

	/**
	 * Stops the blink and forces the time visible, so a blink stopped on an invisible tick does
	 * not leave the time hidden; it does nothing until currentTimeView has been found.
	 */
	private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * The paused state of the shown track starts this; playing, stopping or preparing stops it.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Each tick flips the current time view between VISIBLE and INVISIBLE; BlinkController decides
     * how often the tick runs.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Needs a bound service. When the service is prepared and on the shown track, the bar takes
     * its max, position and total time from the service and the once-a-second updater starts if
     * audio is playing. Otherwise it shows the cached resume position. In both cases it attaches
     * the drag listener and sets the play/pause buttons.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        // Find out if we're currently playing this file
        boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == currentTrackIndex;

        if (audioService.isPrepared() && isCurrentTrackPlaying)
        {
            // The service's duration in milliseconds overrides the estimate that showTrack made
            // from the item's duration.
            seekBar.setMax(audioService.getDuration());

            int newProgress = audioService.getCurrentPosition();
            if (newProgress > 0)
            {
                seekBar.setProgress(newProgress);
                setCurrentTimeText(TimeFormatter.formatMillis(newProgress));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // Show the total time
            int duration = audioService.getDuration();
            String totalTimeString = "0:00";
            if (duration > 0)
                totalTimeString = TimeFormatter.formatMillis(duration);
            setTotalTimeText(totalTimeString);

            // Starts the progressUpdater loop, which keeps posting itself every second while the
            // service plays.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            // The service is elsewhere or not prepared, so the position shown is the one stored in
            // the cache, or 0:00 if none is stored.
            AudioItem currentAudioItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
            if (cacheService == null || currentAudioItem == null)
            {
                seekBar.setProgress(0);
            }
            else
            {
                // Get the progress from the cache
                int cacheProgress = cacheService.getProgress(currentAudioItem.uri);
                if (cacheProgress > 0)
                {
                    seekBar.setProgress(cacheProgress);
                    setCurrentTimeText(TimeFormatter.formatMillis(cacheProgress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
        }

        // Only drags by the user count. The service seeks only when it is on this track, but the
        // time text and the stored cache position always follow the drag, so a later play starts
        // from the dragged point through SEEK_TO.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                // When the user scrolls the seekbar, update the service
                if ((fromUser) && (audioService != null))
                {
                    // Find out if we're currently playing this file
                    boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == currentTrackIndex;
                    if (isCurrentTrackPlaying)
                    {
                        audioService.seekTo(progress);
                    }

                    // Update the current time text
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));

                    // Update the cache with the new position
                    if (cacheService != null)
                    {
                        cacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Play is shown unless the service is playing this very track; for example, if the service
        // is playing another track of the list, play is shown here.
        boolean showPlay = !audioService.isPlaying() || !isCurrentTrackPlaying;
        updatePlayPauseButtons(!showPlay);
    }

    /**
     * Runs every second while the service plays: it copies the service position into the seek bar
     * and time text if the service is on the shown track. When playback is paused it updates once
     * and does not post itself again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Skips everything, including the repost, once the bar is gone or the service is
            // unbound, so the loop ends after onStop clears them.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // Find out if we're currently playing this file
                boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == currentTrackIndex;
                if (isCurrentTrackPlaying)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Finds the current time view on first use and caches it; stopBlinking and the blink tick need
     * this cached field.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Finds the total time view on first use; showTrack and setupSeekBar write the formatted
     * duration here.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * startService keeps the service running on its own, apart from the binding. If the service is
     * not bound yet, it binds now and the connection callback fills the seek bar; if it is already
     * bound, no new callback will arrive, so the seek bar is refreshed here directly.
     */
    private void startAudioService(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (! audioServiceBound)
        {
            audioBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Maps the service's playback state onto the screen: Playing refreshes the seek bar and shows
     * the cache or PLAYING status, Paused blinks, Stopped resets to 0:00, and Preparing shows
     * "buffering" for an uncached remote file. It does nothing while the service is unbound.
     */
    private void syncWithService()
    {
        if (audioService == null)
            return;

        // make sure UI stays in sync
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            stopBlinking();
            // A cache state such as STREAMING or DOWNLOADED wins over the plain PLAYING label.
            updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            startBlinking();
            updateStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            // A stopped service resets the bar and the time to zero, but the status still prefers
            // the cache state, for example DOWNLOADED over a blank STOPPED.
            resetProgress();
            stopBlinking();
            updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            stopBlinking();
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(currentTrackIndex);
                if (audioItem != null)
                {
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        // Only an uncached remote file is buffering; local or already downloaded
                        // files leave the status text unchanged while preparing.
                        boolean isDownloaded = cacheService != null && cacheService.isDownloaded(audioItem.uri);
                        if (!isDownloaded)
                        {
                            setStatusMessage(getString(R.string.buffering));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the seek bar if needed and sets it and the time text to zero; the time text is reset
     * even when no seek bar exists.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Builds the screen before any service is bound: it inflates the controls, wires the buttons
     * and their context menus, computes the analytics index, restores the track index and loads
     * the ad. playlist is still null when this runs unless it was set earlier, so onStart is where
     * the track is normally shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15158_activity_title);

        // Attempt to inflate the music controls from the inflation stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the episode_controls layout; if inflation yields no view, the
        // stub is hidden instead.
        if (stub != null)
        {
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering the play button, the pause button and the controls area lets a long
            // press on any of them open onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null)
        {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null)
        {
            registerForContextMenu(controlsView);
        }

        // Calculate the activity ID for tracking statistics
        if (episodeTrackingId == -1)
        {
            // Computed only once per instance, since -1 marks it as not yet set.
            episodeTrackingId = ThemeUtils.getActivityIndex(
                    this,
                    "com.ixratec.muhammadtahaaljunayd.Podcast15158");
        }

        // Load data from a previous instance of the Activity
        if (savedInstanceState != null)
        {
            // Restores the index saved under "Track" in onSaveInstanceState, so onStart can show
            // the same episode after recreation.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (currentTrackIndex != -1))
            {
                showTrack(currentTrackIndex);
            }
        }

        // Use track index from the Intent as well
        if ((playlist != null) && (currentTrackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // A missing TRACK_INDEX extra gives -1, which showTrack rejects because there is
                // no item at that index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15158_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // this will cause the hardware volume controls to affect music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor look up the toolbar theme color until a swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * A color of -1 means no swatch, and the backgrounds are left unchanged. The text color is
     * always applied, and a text color of -1 again falls back to the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
            {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base activity; onCreate's findViewById calls rely on it,
        // including the music_controls stub.
        setContentView(R.layout.audio_episode_main);
    }

    /** Called when the Activity is being resumed from a paused state */
    @Override
    public void onResume()
    {
        // No extra work on resume; binding and receivers are tied to onStart and onStop instead.
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only the track index is saved; the playlist is taken again from the playlist manager in
        // onStart.
        super.onSaveInstanceState(savedInstanceState);

        // Save the activity state that needs to be saved
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    /**
     * Receives broadcasts from the audio service
     **/
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns service broadcasts into screen updates: STATE_CHANGED drives the buttons, the
         * blink and the status for the shown track, POSITION_CHANGED moves the bar and stores the
         * position, TRACK_CHANGED follows the service to a new track, and ERROR shows the error
         * status.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check broadcast action and update the text
            if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action))
            {
                // The state is the name of a PlaybackState constant; the player type defaults to
                // 0, which fails the type-2 check below.
                String state = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");
                int playerType = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = (AudioItem) intent.getParcelableExtra("com.ixratec.muhammadtahaaljunayd.extra.CURRENT_ITEM");

                // Only update the UI if the state is for the current track
                if ((playerType == 2) &&
                    (playlist != null) &&
                    (currentAudioItem != null) &&
                    playlist.getCurrentIndex() == currentTrackIndex &&
                    currentAudioItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Update play/pause buttons
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    // Only Playing shows the pause button; Paused, Stopped and Preparing all show
                    // play.
                    boolean isCurrentTrackPlaying = (playbackState == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(isCurrentTrackPlaying);

                    CacheItem.CacheState initialState;

                    // The status label is chosen per state, and each state that shows a label
                    // falls through to updateStatusText below.
                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        // Playing rereads the duration and position from the service and restarts
                        // the progress loop.
                        setupSeekBar();

                        stopBlinking();

                        initialState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        initialState = CacheItem.CacheState.PAUSED;
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();
                        // Like syncWithService, stopping prefers a cache state such as DOWNLOADED
                        // over the blank STOPPED label.
                        initialState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(currentTrackIndex);
                            if (audioItem != null)
                            {
                                if ((audioItem != null) && audioItem.isRemote())
                                {
                                    boolean isDownloaded = cacheService != null && cacheService.isDownloaded(audioItem.uri);
                                    if (!isDownloaded)
                                    {
                                        setStatusMessage(getString(R.string.buffering));
                                        return;
                                    }
                                }
                            }
                        }
                        // Preparing never reaches updateStatusText, so the status either reads
                        // "buffering" or keeps its previous text.
                        return;
                    }
                    else
                    {
                        // Any other state leaves the screen as the button update above set it.
                        return;
                    }

                    // Update the cache status text
                    updateStatusText(initialState);

                    // Starting playback may move the playlist's current index, so the
                    // go-to-current-track item is recomputed.
                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        // update the Go To Current Track menu item
                        updateGotoCurrentTrackItem();
                    }
                }
                else
                {
                    // The broadcast is for another player or another track, so this screen shows
                    // the stopped look: position zero, play button and no blink.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position applies only when the FILE extra equals the shown file's uri.
                String currentUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");

                // Only handle the event if it applies to the current track
                if (isCurrentFile(currentUri))
                {
                    // The position is in milliseconds; for example, 90000 moves the bar to 90000
                    // and shows 1:30, and the same value is stored as the resume point.
                    int seekPosition = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                    // Update the cache with the new position
                    if (cacheService != null)
                    {
                        cacheService.setProgress(currentUri, seekPosition);
                    }
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to a new track, skipping the redraw when the index already
                // matches; a missing extra gives -1, which showTrack ignores.
                int trackIndex = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex)
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action))
            {
                // The audio service encountered an error
                if (audioService != null)
                {
                    // The error label is shown only while the service is bound.
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reflects download progress, cancellation and errors for the shown file only; events for
     * other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check broadcast action and update the text
            if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // The event applies only when FROM_URI equals the shown file; an empty or null uri
                // never matches.
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

                // Only handle the event if it applies to the current track
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    long progressBytes = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.extra.TOTAL_BYTES", 0);
                    // A positive total shows "x of y" text and a determinate bar; a total of 0
                    // means the size is unknown, and only the downloaded byte count is shown.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion, so the bar's max and
                        // progress share one unit, and the bar hides once progress reaches the
                        // total.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(progress);
                            downloadProgressBar.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatBytes(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Download progress can change which of the download, cancel and delete items
                    // should be visible.
                    updateMenuItems();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

                // Only handle the event if it applies to the current file
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    // A cancelled download shows the CANCELLED label and hides the progress bar.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

                // Only handle the event if it applies to the current file
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    String errorMessage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
                    // A message supplied with the broadcast is shown in the error_message format;
                    // without one, the generic ERROR label is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
                        updateStatusText(cacheState);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service
     **/
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles cache events: LOADED refreshes the menus, DOWNLOADING refreshes them for the
            // shown file, DOWNLOADED or ALREADY_IN_CACHE finishes a download, DELETED shows a
            // message that resets after 4.5 seconds, and CANCELLED, ERROR and STATUS_CHANGE update
            // the status text.
            String action = intent.getAction();

            // Only loads of the main cache file or of this podcast's merged cache file affect the
            // menus; other cache files are ignored.
            if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED".equals(action))
            {
                // File cache data is now loaded
                String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");

                // Update menu items if this was the main cache file
                // that was loaded into memory
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals(mergedAudioCacheFileName)))
                {
                    updateMenuItems();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

                // Only handle the event if it applies to the current file
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    updateMenuItems();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

                // Only handle the event if it applies to the current file
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    // A finished download hides the bar, shows the delete item instead of
                    // download, and labels the file DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);

                    // First, get the file URI
                    String currentUri = fromUri;
                    // Records DOWNLOADED in the cache. When the audio service is bound, its
                    // current position is stored with that status, so playback of the downloaded
                    // copy can resume there; without the service, only the status changes.
                    if ((currentUri != null) && (cacheService != null) && (playlist != null))
                    {
                        int currentPosition = -1;
                        if (audioService != null)
                            currentPosition = audioService.getCurrentPosition();
                        if (currentPosition != -1)
                            cacheService.setProgressWithStatus(currentUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        else
                            cacheService.setStatus(currentUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

                // Only handle the event if it applies to the current file
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    // The deletion message stays for 4500 ms, after which the runnable restores
                    // the normal status from the service or the cache.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    // Reset the status
                                    if (audioService != null)
                                    {
                                        // The service's live state wins while it is playing or
                                        // paused; otherwise the cache state of the shown file is
                                        // shown again.
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        else
                                        {
                                            if (cacheService != null)
                                                updateStatusText(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    else
                                    {
                                        if (cacheService != null)
                                            updateStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                    // The menus are refreshed after the delay so the download item
                                    // reappears for the now uncached file.
                                    updateMenuItems();
                                }
                            },
                            4500);
                    }
                    Toast.makeText(Podcast15158_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // For this action the file name is read from the FILENAME extra and compared with
                // the shown uri.
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");

                // Only handle the event if it applies to the current file
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR".equals(action))
            {
                // Cache errors name the file in the FILE extra, unlike the downloader errors,
                // which use FROM_URI.
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");

                // Only handle the event if it applies to the current file
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    String errorMessage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Download status has changed, update the UI
                String fileName = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");

                // Only handle the event if it applies to the current file
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri())))
                {
                    // The STATUS extra is the name of a CacheState constant; a missing extra is
                    // ignored.
                    String newStatus = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATUS");
                    if (newStatus != null)
                    {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(newStatus);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /** Called when the Activity is being started */
    @Override
    public void onStart()
    {
        // Each start takes the manager's playlist if none is held, shows the saved or intent
        // track, reloads the play mode preference, binds both services, registers the receivers
        // and prepares the seek bar. The services connect asynchronously, so their callbacks
        // finish the job.
        super.onStart();

        // Restore the playlist
        if (playlist == null)
            playlist = Podcast15158_PlaylistManager.getCurrentPlaylist();

        // Show the track
        if (playlist != null)
        {
            // A restored or earlier index wins; otherwise the TRACK_INDEX from the launching
            // intent is used, and -1 leaves the screen without a track.
            int currentIndex = -1;
            if (currentTrackIndex != -1)
            {
                currentIndex = currentTrackIndex;
                showTrack(currentIndex);
            }
            else
            {
                Intent sourceIntent = getIntent();
                if (sourceIntent != null)
                {
                    currentIndex = sourceIntent.getIntExtra("TRACK_INDEX", -1);
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                    }
                }
            }
        }

        // Get the playback mode to use from the saved preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to the Audio Service
        if (!audioServiceBound && !audioBindRequested)
        {
            // The audio service is only bound here, with player type 2; it is started as well only
            // when playback begins through startAudioService.
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent(
                    "com.ixratec.muhammadtahaaljunayd.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            audioServiceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
            bindService(
                    audioServiceIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Connect to the Audio Cache Service
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent audioCacheServiceIntent = new Intent(
                    "com.ixratec.muhammadtahaaljunayd.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running when the
            // binding ends in onStop.
            startService(audioCacheServiceIntent);
            bindService(
                    audioCacheServiceIntent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // If we're already bound, switch to the main cache
            if (cacheServiceBound)
            {
                // Already connected, so the callback will not run again; the main cache is
                // selected and this podcast's file is merged here instead.
                if (cacheService != null)
                {
                    // Make sure we're loading the main cache
                    cacheService.switchCache("audio_cache.dat");
                    cacheService.mergeAndDeleteFile(mergedAudioCacheFileName);
                }
            }
        }

        // Each receiver is created and registered only when it is null, which is after
        // construction or after onStop released it.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (fileDownloadReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null)
                broadcastManager.registerReceiver(fileDownloadReceiver, downloadFilter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Usually returns early because the audio service has not connected yet; the connection
        // callback calls it again.
        setupSeekBar();
    }

    /** Called when the Activity is being stopped */
    @Override
    public void onStop()
    {
        // Saves the cache, releases both bindings, unregisters the three receivers and forgets
        // cached views, which returns every flag to the state that onStart expects.
        super.onStop();

        // Saving happens before the unbind while cacheService still points at the service; the
        // name suggests nothing is written when nothing changed.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Disconnect from the Audio Playing Service
        if (audioServiceBound || audioBindRequested)
        {
            // Unbinding also covers a bind that was requested but never connected, and the fields
            // are then reset so the next onStart binds fresh.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Disconnect from the Audio Caching Service
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.fileDownloadReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.fileDownloadReceiver);
            this.fileDownloadReceiver = null;
        }

        if (this.cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Clear control references
        statusTextView = null;
        // The seek bar is dropped so setupSeekBar and getSeekBar look it up again after a restart.
        seekBar = null;
    }

    /**
     * Keeps references to the four dynamic items, so updateMenuItems and onPrepareOptionsMenu can
     * toggle them without searching the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Always show the share action in the action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /** Called when this activity is destroyed */
    @Override
    public void onDestroy()
    {
        // No extra cleanup; bindings and receivers are already released in onStop.
        super.onDestroy();
    }

    /* Update the menu items before the menu is shown */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Setup the menu state
        if (gotoCurrentTrackItem != null)
        {
            // The go-to item shows only while the service holds this playlist, that playlist has a
            // current index, and that index differs from the shown one; for example, the service
            // on track 4 while track 2 is shown.
            if ((playlist != null) && (audioService != null))
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean isPlaying = isPlaylistPlaying && (currentIndex != -1);
                boolean diffTrack = isPlaying && (currentIndex != currentTrackIndex);
                gotoCurrentTrackItem.setVisible(diffTrack);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        // Download needs a remote, uncached file and a cache state that allows it; cancel needs a
        // queued or running download; delete needs a remote file that is cached. Without a bound
        // cache service or without offline support, all three are hidden.
        if (offlineEnabled)
        {
            if ((cacheService != null) && (playlist != null))
            {
                String currentUri = getCurrentUri();
                AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
                boolean canDownload = ((currentAudioItem != null) && currentAudioItem.isRemote() && !cacheService.isDownloaded(currentUri));

                if (downloadItem != null)
                {
                    downloadItem.setVisible(canDownload && this.canDownload(currentUri));
                }
                if (cancelDownloadItem != null)
                {
                    cancelDownloadItem.setVisible(canDownload && this.isQueuedOrDownloading(currentUri));
                }
                if (deleteItem != null)
                {
                    deleteItem.setVisible((currentAudioItem != null) && currentAudioItem.isRemote() && cacheService.isDownloaded(getCurrentUri()));
                }
            }
            else
            {
                if (downloadItem != null)
                    downloadItem.setVisible(false);
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(false);
                if (deleteItem != null)
                    deleteItem.setVisible(false);
            }
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Closes this screen on back rather than navigating elsewhere first.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /* Respond to menu item selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Starts a download of the shown file without autoplay; without a bound cache service
            // the same request is sent as a DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false);
                }
                else
                {
                    // Send a download intent
                    Intent downloadIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            // Cancelling needs the bound service; when it is unbound the item does nothing.
            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }
            // Deletes the cached copy directly, or through a DELETE intent when unbound; the
            // DELETED broadcast then updates the status text and the menus.
            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    // Send a delete intent
                    Intent deleteIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }

                return true;
            }
            // Shares a line such as "title (artist, album, formatted date) uri" through the
            // listening_to string. Missing parts drop out with their commas; a release date alone
            // is appended without a comma, and an unparsable date is skipped. With no parts at
            // all, the line is the title, a space and the uri.
            case R.id.share:
            {
                // Create the text message with a string
                String description = "";
                String activityTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null)
                    {
                        String songDescription = audioItem.title;
                        String songArtist = audioItem.artist;
                        String songAlbum = audioItem.album;
                        String songReleaseDate = audioItem.date;

                        boolean haveArtist = ((songArtist != null) && (songArtist.length() > 0));
                        boolean haveAlbum = ((songAlbum != null) && (songAlbum.length() > 0));
                        boolean haveReleaseDate = ((songReleaseDate != null) && (songReleaseDate.length() > 0));

                        if (haveArtist || haveAlbum || haveReleaseDate)
                        {
                            songDescription += " (";
                            if (haveArtist)
                            {
                                songDescription += songArtist;
                                if (haveAlbum)
                                    songDescription += ", " + songAlbum;
                                if (haveReleaseDate)
                                {
                                    Date date = DateParser.parse(songReleaseDate);
                                    if (date != null)
                                        songDescription += ", " + DateUtils.formatDateTime(
                                                Podcast15158_Episode.this,
                                                date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                                }
                            }
                            else
                            {
                                if (haveAlbum)
                                {
                                    songDescription += songAlbum;
                                    if (haveReleaseDate)
                                    {
                                        Date date = DateParser.parse(songReleaseDate);
                                        if (date != null)
                                            songDescription += ", " + DateUtils.formatDateTime(
                                                    Podcast15158_Episode.this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            // Only the release date is known
                            if (haveReleaseDate && !haveArtist && !haveAlbum)
                            {
                                Date date = DateParser.parse(songReleaseDate);
                                if (date != null)
                                    songDescription += DateUtils.formatDateTime(
                                            Podcast15158_Episode.this,
                                            date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            songDescription += ")";
                        }

                        songDescription += " ";

                        songDescription += audioItem.uri;

                        description = songDescription;
                    }

                    // Whenever a playlist exists, the built text replaces the activity title in
                    // the shared message.
                    activityTitle = description;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(sendIntent);
                return true;
            }
            // Jumps to the playlist's current track; with no current track or no playlist, the
            // user gets a toast instead.
            case R.id.goto_current_track:
            {
                int errorMessage;

                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                        return true;
                    }
                    else
                        errorMessage = R.string.no_current_track;
                }
                else
                    errorMessage = R.string.error_no_playlist;

                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
            {
                // Launcher to the preferences panel
                Intent launchPreferencesIntent = new Intent().setClass(this, PodcastPreferences.class);
                startActivity(launchPreferencesIntent);
                return true;
            }
            // Seeks the service to 0 if it holds this playlist and clears the stored position of
            // the playlist's current item. The seek bar is reset only when the service is on the
            // shown track, since otherwise the bar shows a different episode.
            case R.id.rewind:
            {
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    // Update the cache database so we don't resume playing at the old current position
                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null)
                                cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // We *might* already be playing this track, so just reset the position
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            // Sends STOP only when the service holds this playlist, so this screen never stops
            // playback of another list.
            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    Intent stopIntent = new Intent(
                            "com.ixratec.muhammadtahaaljunayd.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds an item only if no item with that id exists yet, so an entry that appears in more than
     * one branch, such as PAUSE_FILE, is never duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int menuItem, int menuItemText)
    {
        if (contextMenu.findItem(menuItem) == null)
        {
            contextMenu.add(Menu.NONE, menuItem, Menu.NONE, menuItemText);
        }
    }

    /**
     * These references stay null until onCreateOptionsMenu runs, and every toggle checks them
     * first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Computes the same visibility rules as onPrepareOptionsMenu but flips only the items whose
     * visibility changed and invalidates the menu once, and only when something changed; with no
     * cache service or no playlist, all three items are hidden.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;

        if ((cacheService == null) || (playlist == null))
        {
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        else
        {
            String currentUri = getCurrentUri();
            AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
            boolean canDownload = ((currentAudioItem != null) && currentAudioItem.isRemote() && !cacheService.isDownloaded(currentUri));
            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && this.canDownload(currentUri);

                if (isVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                // The cancel item follows isDownloading here, so a QUEUED file does not show it
                // until its download starts.
                boolean shouldBeVisible = canDownload && this.isDownloading(currentUri);

                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (currentAudioItem != null) && currentAudioItem.isRemote() && cacheService.isDownloaded(getCurrentUri());

                if (isVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /*
     * Called when creating a context menu (the menu that appears when the user presses and holds a view).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the long-press menu for the shown file. Local, asset or cached files get play,
        // pause and stop by service state. Uncached remote files get download, cancel, stream,
        // pause and stop. Both then get rewind when the bar is past 0 and delete when the file is
        // cached. Nothing is added without a cache service and a playlist.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null))
        {
            AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
            // This branch covers files that can play without a download: a missing item, a
            // non-remote file or a cached remote file.
            if ((currentAudioItem == null) || !currentAudioItem.isRemote() || cacheService.isDownloaded(getCurrentUri()))
            {
                if (audioService == null)
                {
                    // Add Play Menu Item if we are not currently playing the current track
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, PLAY_FILE, R.string.audio_context_menu_play);
                }
                else
                {
                    // Add Play Menu Item if we are not currently playing the current track
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, PLAY_FILE, R.string.audio_context_menu_play);

                    // Add Pause Menu Item if we are currently playing the current track
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, PAUSE_FILE, R.string.audio_context_menu_pause);

                    // Add Stop Menu Item if we are currently playing the current track
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, STOP_FILE, R.string.audio_context_menu_stop);
                }
            } else {
                // Add Download and Play Menu Item if we are not currently playing the current track and we have some to download
                if (offlineEnabled && canDownload(getCurrentUri()))
                {
                    // Both download entries appear together, only with offline support on and a
                    // cache state that allows a new download.
                    addMenuItemIfMissing(menu, DOWNLOAD_AND_PLAY_FILE, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, DOWNLOAD_FILE, R.string.audio_context_menu_download);
                }

                // Add Cancel Download Menu Item if we still have some to download
                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItemIfMissing(menu, CANCEL_DOWNLOAD_FILE, R.string.audio_context_menu_cancel_download);

                // Add Stream Menu Item if we are not currently playing the current track and it isn't downloaded already
                String currentUri = getCurrentUri();
                CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(currentUri) : null;
                // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED; for example, a QUEUED file can still be streamed.
                boolean canStream = cacheService != null &&
                                    (status != CacheItem.CacheState.STREAMING &&
                                     status != CacheItem.CacheState.DOWNLOADING &&
                                     status != CacheItem.CacheState.DOWNLOADED &&
                                     status != CacheItem.CacheState.PLAYING &&
                                     status != CacheItem.CacheState.PAUSED);
                if (canStream)
                    addMenuItemIfMissing(menu, STREAM_FILE, R.string.audio_context_menu_stream);

                // Add Pause Menu Item if we are currently playing the current track
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, PAUSE_FILE, R.string.audio_context_menu_pause);

                // Add Stop Menu Item if we are currently playing the current track
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, STOP_FILE, R.string.audio_context_menu_stop);
            }

            // Add Rewind Menu Item if we are not at the beginning
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfMissing(menu, REWIND_FILE, R.string.audio_context_menu_rewind);

            // Add Delete Menu Item if we are downloaded the file
            if (cacheService.isDownloaded(getCurrentUri()))
            {
                // Delete depends only on whether a cached copy exists, whichever branch above ran.
                addMenuItemIfMissing(menu, DELETE_FILE, R.string.audio_context_menu_delete);
            }
        }
    }

    // Context menu item id for playing the current file
    private final static int PLAY_FILE = 15;

    // Context menu item id for pausing the current file
    private final static int PAUSE_FILE = 16;

    // Context menu item id for stopping the current file
    private final static int STOP_FILE = 17;

    // Context menu item id for downloading and playing the current file
    private final static int DOWNLOAD_AND_PLAY_FILE = 11;

    // Context menu item id for downloading the current file
    private final static int DOWNLOAD_FILE = 12;

    // Context menu item id for deleting the downloaded current file
    private final static int DELETE_FILE = 19;

    // Context menu item id for streaming the current file
    private final static int STREAM_FILE = 14;

    // Context menu item id for rewinding the current file
    private final static int REWIND_FILE = 18;

    // Context menu item id for cancelling the download of the current file
    private final static int CANCEL_DOWNLOAD_FILE = 13;

    /*
     * Called when the user selects a context menu item
     * The menu-handling method must return true
     * to stop the handling of the menu by the operating system
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // If another class uses the context menu, it is possible that the menu's item-selected
        // event will be sent to this method. Therefore, check the menu id of the selected menu
        // item to ensure that it's a menu item that this method should act on
        switch (item.getItemId())
        {
            // Plays using the preferred mode, the same as tapping the play button.
            case PLAY_FILE:
                startPlayback(playbackMode);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast15158");

                return true;

            // Forces streaming even when the preference is to download first.
            case STREAM_FILE:
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast15158");

                return true;

            // Builds a pending intent that plays this track once its download completes, using a
            // fresh id from IdGenerator, and hands it to the cache service; when the service is
            // unbound, it sends a DOWNLOAD intent with AUTOPLAY true and the same pending intent.
            case DOWNLOAD_AND_PLAY_FILE:
            {
                if (playlist != null)
                {
                    AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
                    if (currentAudioItem != null)
                    {
                        // Generate an id for the autoplay pending intent
                        int id = IdGenerator.nextId();

                        // Create an autoplay pending intent to automatically start playing once the file is downloaded
                        PendingIntent autoPlayIntent = Podcast15158.buildPlayPendingIntent(this, playlist, currentTrackIndex, currentAudioItem.title, id);

                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
                        }
                        else
                        {
                            // Send a download intent
                            Intent downloadIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast15158");
                    }
                }

                return true;
            }

            // Downloads without autoplay, either directly or through a DOWNLOAD intent when the
            // cache service is unbound.
            case DOWNLOAD_FILE:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false);
                }
                else
                {
                    // Send a download intent
                    Intent downloadIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            // As with the options menu, cancelling needs a bound cache service.
            case CANCEL_DOWNLOAD_FILE:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case DELETE_FILE:
                if (cacheService != null)
                {
                    // Delete the file
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    // Send a delete intent
                    Intent deleteIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;

            // Pauses only when the service is on the shown track; pausePlayback checks the same
            // condition again.
            case PAUSE_FILE:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            // Same rule as the options menu stop: only playback of this playlist is stopped.
            case STOP_FILE:
                if (isPlaylistPlaying())
                {
                    Intent stopIntent = new Intent(
                            "com.ixratec.muhammadtahaaljunayd.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Same sequence as the options menu rewind: seek the service to 0, clear the stored
            // position of the current item, and reset the bar only when it shows the track being
            // played.
            case REWIND_FILE:
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    // Update the cache database so we don't resume playing at the old current position
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }

                    // We *might* already be playing this track, so just reset the position
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Tells the base activity to show its toolbar; the swatch callback above colors the controls
     * from it.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Enables an up (back) button on the left of the action bar
     *
     * @return true if the up button is shown; false otherwise
     */
    @Override
    protected boolean isDetailActivity()
    {
        // Returning true makes the base activity show an up button on the action bar.
        return true;
    }

    /**
     * Returns the class names of this activity's parents
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activities are listed in the activity_000_classes string array resource.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return whether the parent activity can be navigated to
     */
    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to the parent is allowed only when the material theme is supported.
        return themeChecker.isThemeSupported(this, "material");
    }

    /**
     * @return the type for the activity that is to be used for logging with an analytics system
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Category used for analytics events from this screen, the same text that the Play events
        // log.
        return "Podcast Episode";
    }

    /**
     * @return the title of the activity that is to be used for logging with an analytics system
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Returns the podcast's activity title string; the play handlers call this before logging,
        // but their events use fixed text.
        return getString(R.string.Podcast15158_activity_title);
    }

    /**
     * @return whether or not the activity will handle drawing the window background color
     * if it is set in the style
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Leaves drawing of any window background color from the style to the base activity.
        return false;
    }

    /**
     * This podcast's own cache file, merged into the main cache whenever the cache service is
     * connected or reused; the LOADED handler also reacts to it.
     */
    private static final String mergedAudioCacheFileName = "Podcast15158_cache.dat";

    /**
     * When the base activity reports a delayed ad load, the content ad is loaded again into the
     * same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Nothing extra is restored here; onCreate already reads the "Track" index from the saved
     * state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * A new intent replaces the stored one, the manager's playlist is taken if it has one, and the
     * screen switches to the new TRACK_INDEX. A missing index keeps the current episode, even if
     * the playlist was just replaced.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Replace the intent that this activity is associated with
            setIntent(intent);

            // Regardless of whether or not we have the current playlist,
            // check if the playlist manager has one and use it
            Playlist newPlaylist = Podcast15158_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            // Get the track index out of the intent
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }
}
