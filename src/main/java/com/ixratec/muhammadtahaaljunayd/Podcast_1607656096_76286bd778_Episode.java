/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. In onStart the activity takes the playlist from
 * the playlist manager, binds an AudioService and an AudioCacheService, and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. Service broadcasts and connection callbacks feed showCacheState, showStatusText,
 * setupSeekBar, updateControls and updateMenuItems, and all of these key off currentTrack and
 * getCurrentFile. User actions call a bound service directly or, when it is not bound, send it a
 * start intent. Seek positions are written into the cache service so a later visit can restore
 * them.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
 * All fields below are shared by the receivers, the service connections and the view callbacks.
 * LocalBroadcastManager receivers, ServiceConnection callbacks and this Handler all run on the
 * main thread, so that state is only touched from one thread.
 */
public class Podcast_1607656096_76286bd778_Episode extends AndromoActivity {

    /**
     * Read by onPrepareOptionsMenu and onCreateContextMenu. When false, the download, cancel and
     * delete options items stay hidden, and the context menu leaves out its two download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static final AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();
    /**
     * Bound to the thread that creates the activity. The DELETED branch uses it to put back the
     * playback or cache status after a delay.
     */
    private final Handler handler = new Handler();

    // Context menu item ids
    private static final int DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int DOWNLOAD_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_ITEM = 13;
    private static final int STREAM_ITEM = 14;
    private static final int PLAY_LOCAL_ITEM = 15;
    private static final int PAUSE_PLAYING_ITEM = 16;
    private static final int STOP_PLAYING_ITEM = 17;
    private static final int REWIND_ITEM = 18;
    private static final int DELETE_ITEM = 19;


    /**
     * Updates the screen from cache service broadcasts. Apart from LOADED, which names a cache
     * file, each branch first checks that the broadcast's URI equals getCurrentFile, so events for
     * other episodes are ignored. The length checks reject empty URIs, so nothing matches while no
     * episode is shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");
                // LOADED only counts for the two cache file names that onServiceConnected and
                // onStart pass to switchCache and mergeAndDeleteFile.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1607656096_76286bd778_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A finished or already cached download hides the progress bar and shows
                    // DOWNLOADED. When a playlist exists, the bound audio service's position is
                    // saved together with the status so the resume point survives. Without the
                    // audio service, seekPosition stays -1 and only the status is written.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheState(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null) {
                        if (playlist != null) {
                            int seekPosition = -1;
                            if (audioService != null)
                                seekPosition = audioService.getCurrentPosition();
                            if (seekPosition != -1) {
                                cacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message appears at once. After 4500 ms the runnable shows
                    // PLAYING or PAUSED if the audio service is in that state, and otherwise the
                    // cache's status for whatever file is current by then. It then refreshes the
                    // menu items.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheState(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheState(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast is shown at the same moment as the status text, not after the
                    // delay.
                    Toast.makeText(Podcast_1607656096_76286bd778_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED".equals(action)) {
                // For this action the URI is read from the FILENAME extra, and it is compared with
                // the current file in the same way as the other branches.
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR".equals(action)) {
                // ERROR and STATUS_CHANGE carry the URI in the FILE extra.
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message format string. A
                    // missing or empty message falls back to the generic ERROR state label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for any string that is not a
                        // CacheState constant name, so the sender must use the enum's names.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        showCacheState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts onto the controls. Only STATE_CHANGED checks player type
     * and item identity. POSITION_CHANGED matches by file, TRACK_CHANGED moves the screen to the
     * service's new index, and ERROR shows the error label only while the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");
                int playerType = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixratec.muhammadtahaaljunayd.extra.CURRENT_ITEM");
                // A state change is handled as for a different episode when any of these holds:
                // the player type is not 2 (the value this screen sets on the service and in its
                // PLAY intents), there is no playlist or item, the playlist's current index is not
                // currentTrack, or the items differ. In that case the time goes back to 0:00, the
                // play button shows and blinking stops.
                if (playerType != 2 || playlist == null
                        || currentItem == null || playlist.getCurrentIndex() != currentTrack || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updateControls(false);
                    stopTimeBlink();
                    return;
                }
                // stateString must be a PlaybackState constant name; valueOf rejects anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                updateControls(state == AudioService.PlaybackState.Playing);
                if (state == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    stopTimeBlink();
                    String file = getCurrentFile();
                    // Playing shows the cache's own status when it has one, such as DOWNLOADED,
                    // and shows PLAYING only when the cache reports NONE or is unbound.
                    // updateGotoItem then checks whether the goto item should appear.
                    CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.PLAYING);
                    showCacheState(cacheState);
                    updateGotoItem();
                } else if (state == AudioService.PlaybackState.Paused) {
                    // Paused makes the current time blink until a Playing, Stopped or Preparing
                    // state stops it.
                    startTimeBlink();
                    showCacheState(CacheItem.CacheState.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopTimeBlink();
                    String file = getCurrentFile();
                    CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.STOPPED);
                    showCacheState(cacheState);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    // While preparing, the buffering text appears only for a downloadable item
                    // that isDownloaded reports as not cached. Otherwise the status line is left
                    // as it was.
                    stopTimeBlink();
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(currentTrack);
                        if (playlistItem != null && playlistItem.isDownloadable()) {
                            boolean cached = (cacheService != null && cacheService.isDownloaded(playlistItem.uri));
                            if (!cached)
                                showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");
                // Positions are also written into the cache service. restoreProgress and
                // setupSeekBar read them back when this episode is shown without live playback.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        String posStr = TimeFormatter.formatMillis(pos);
                        setCurrentTime(posStr);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, pos);
                    }
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update on this screen.
            } else if ("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrack = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", -1);
                // Only a different index is followed. showTrack then redraws the texts, status,
                // progress and menus for the new item.
                if (newTrack != currentTrack) {
                    showTrack(newTrack);
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress broadcasts, limited to the current file. PROGRESS drives the
     * status text and the progress bar, while CANCELLED and ERROR hide the bar and refresh the
     * menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.extra.TOTAL_BYTES", 0);
                    // With a known total, both sizes are shown and the bar is scaled. With a total
                    // of 0 or less, only the received bytes are shown and the bar is left as it
                    // is.
                    if (totalBytes > 0) {
                        String progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(progressText);
                        // Both values go through toProgressUnits, so progress and max share one
                        // scale. The bar stays visible only while progress is below max, so the
                        // broadcast that reaches the total hides it.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        // The bar is looked up once and kept in downloadProgress, which
                        // hideDownloadProgress shares.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(progressText);
                    }
                    updateMenuItems();
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Flipped by the blink runnable; it holds the visibility the next tick will apply.
     */
    private boolean statusBlinkOn;
    /**
     * Stays -1 until onCreate resolves it. It names the analytics category used in showTrack.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack changes it only
     * after getItem returns an item, and onSaveInstanceState stores it under "Track".
     */
    private int currentTrack = -1;
    /**
     * Set by onToolbarSwatchReady and used as the background of the controls and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareItem = true;
    /**
     * STREAM until onStart reads the user's preference. For an episode not yet downloaded,
     * startPlayback streams in STREAM mode and starts a download in any other mode.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * onServiceConnected may swap this for the audio service's own instance of the same playlist,
     * so both then work on one object and its current index.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Kept from onCreateOptionsMenu so that updateMenuItems and updateGotoItem can change
     * visibility outside menu preparation. They are null until the menu exists, and every user
     * checks for null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The setters look these views up on first use and keep them. onStop clears statusText and
     * seekBar so they are found again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Color for the control icons and texts. applyTint always overwrites it, except when asked to
     * derive the color from a theme that has no toolbar_theme attribute, in which case this value
     * is kept.
     */
    private int tintColor = 0xdfffffff;

    /**
     * One instance each, so updateControls can switch the buttons container's click between them.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Plays with the playMode taken from preferences and logs a Play event for this podcast.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast_1607656096_76286bd778");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * audioBindRequested is set when bindService is called, and audioServiceBound only once the
     * connection delivers a service. onStart binds only when both flags are false, and onStop
     * unbinds when either is true, so a bind still in flight is also released. The cache flags
     * work the same way.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;

    /**
     * Looks the seek bar up lazily. It returns null if the layout has none, and every caller
     * checks for that.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache's status for file and uses fallbackState only when that status is NONE or
     * the cache is unbound. For example, a downloaded file that is playing gives DOWNLOADED, while
     * a file unknown to the cache with fallback PLAYING gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState cacheState = cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
        return cacheState != CacheItem.CacheState.NONE ? cacheState : fallbackState;
    }

    /**
     * A tint of -1 means the color is derived from the primary text color of the theme named by
     * the toolbar_theme attribute; if that attribute resolves to 0, the old tintColor stays. The
     * color then goes to the play and pause icons through an SRC_IN filter, which recolors them
     * while keeping their shape, and to the time, status, track and date texts. Views the layout
     * lacks are skipped.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            int attribute = ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                int primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attribute));
                tintColor = primaryColor;
            }
        } else {
            tintColor = tint;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Starts the service with the play intent, then binds with the same intent if no bind exists
     * yet. When already bound, it only refreshes the seek bar, because the connection callback
     * that would otherwise do so does not fire again.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Ids that are already present are skipped, so an entry added from two separate checks still
     * appears only once.
     */
    private static void addMenuItem(ContextMenu menu, final int id, final int resourceId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, resourceId);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label from
     * getLabel.
     */
    private void showCacheState(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                String statusStr = status.getLabel(this);
                statusText.setText(statusStr);
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Playback only starts for a valid shown track. Local or asset items play directly, and
     * live or non-downloadable items do nothing. Anything else needs the cache service: a
     * downloaded file plays from cache, STREAM mode streams it, and otherwise a download is
     * started if none is pending.
     */
    private void startPlayback(final PlayerType playMode) {
        if (!(playlist != null && playlist.isValidIndex(currentTrack)))
            return;
        // The service gets this playlist and player type 2 before the PLAY intent arrives, so the
        // TRACK_INDEX extra refers to this playlist's items.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
        }
        AudioItem item = playlist.getItem(currentTrack);
        if (item == null)
            return;
        if (item.isLocal() || item.isAsset()) {
            Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
            // The seek bar position is sent as SEEK_TO and saved to the cache, so playback starts
            // where the bar shows. For example, a bar left at 90000 after a previous session
            // resumes at 90 seconds.
            int seekTo = getSeekProgress();
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", seekTo);
            if (cacheService != null)
                cacheService.setProgress(item.uri, seekTo);
            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
            showCacheState(status);
            startAndBind(intent);
        } else if (item.isLiveStream() || !item.isDownloadable()) {
            // Nothing to do for this item.
        } else {
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (cacheService.isDownloaded(item.uri)) {
                Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", seekTo);
                cacheService.setProgress(item.uri, seekTo);
                // For a downloaded file, STREAMING is shown only if the service's current item is
                // this episode and the service reports streaming; otherwise PLAYING is shown.
                CacheItem.CacheState status = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                showCacheState(status);
                startAndBind(intent);
            } else {
                if (playMode == PlayerType.STREAM) {
                    Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(item.uri, seekTo);
                    // This is the reverse check. If the service already plays a downloaded copy of
                    // this episode, PLAYING is shown; otherwise STREAMING.
                    CacheItem.CacheState status = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingDownloadedFile() ?
                        CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                    showCacheState(status);
                    startAndBind(intent);
                } else if (canDownload(item.uri)) {
                    String fromUri = item.uri;
                    if (fromUri == null || fromUri.length() <= 0)
                        return;
                    // The resume position is stored before the download starts. A false result
                    // from download, or missing external storage, is reported with a toast.
                    if (NetworkState.isExternalStorageAvailable()) {
                        cacheService.setProgress(item.uri, getSeekProgress());
                        boolean result = cacheService.download(fromUri, true);
                        if (!result) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the buttons container's click at the matching
     * action, so a tap on the container while playing pauses.
     */
    private void updateControls(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * False with no cache service, and false while the file is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. Any other status, such as CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getStatus(file);
        return status != CacheItem.CacheState.QUEUED &&
            status != CacheItem.CacheState.DOWNLOADING &&
            status != CacheItem.CacheState.DOWNLOADED &&
            status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Switches the shown episode and rebuilds everything that depends on it. An index for which
     * getItem returns null leaves currentTrack and the screen unchanged.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;
        final AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        currentTrack = index;
        String title = item.title;
        String description = item.description;
        // A date that DateParser can read is shown relative to now, with minute resolution and
        // abbreviated units. A date it cannot parse is shown as the raw string, and an empty or
        // missing date hides the date view.
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            Date dateValue = DateParser.parse(item.date);
            Date currentTime = new Date();
            if (dateValue != null) {
                date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null) {
            // Track info counts from one: index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y format.
            final String trackInfo = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackInfo);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description text instead of leaving the old
            // episode's text.
            final String descriptionInfo =
                    description != null ? description :
                    getString(R.string.no_description);
            descriptionText.setText(descriptionInfo);
        }
        String artist = "";
        TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist != null && artist.length() > 0) {
            if (artistHeader != null)
                artistHeader.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeader != null)
                artistHeader.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }
        // Status and saved position come from the cache. The download bar stays visible only while
        // this file is DOWNLOADING, so moving to another episode hides a bar left over from the
        // previous one.
        updateStatusFor(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();
        restoreProgress(item.uri);
        // duration is in seconds and the seek bar works in milliseconds, so a 300 s episode gives
        // a max of 300000. With no duration, the earlier max stays until setupSeekBar sets one
        // from a prepared service on this track.
        if (item.duration > 0) {
            String totalTime = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(totalTime);
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // Goto and download items, then the play or pause controls, are synced to the new track
        // before the analytics event is sent.
        updateGotoItem();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        Analytics.logEvent(
                "Podcast (" + ThemeUtils.getActivityName(this, podcastId) + ")",
                "Show Track",
                title
        );
    }

    /**
     * True while bound and the service holds this playlist, whatever track it is on.
     * isPlayingCurrentTrack narrows this to the shown index.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String file) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getStatus(file);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track, not the service's track
     * index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * The context menu and onPrepareOptionsMenu use this wider check for the cancel entry, while
     * updateMenuItems uses isDownloading.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getStatus(file);
        return status == CacheItem.CacheState.QUEUED ||
            status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
    }

    /**
     * Null or empty names never match, even when no episode is shown.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private CacheItem.CacheState getCacheStatus(String filename) {
        return cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this playlist and the shown track. The cache is marked
     * PAUSED before the PAUSE intent is sent; for any other track nothing happens.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
            if (cacheService != null)
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void showStatusText(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * currentTrack. Callers that need a real file reject that value through their length checks.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private void updateStatusFor(String file) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(file);
            showCacheState(status);
        }
    }

    /**
     * Uses the same cached downloadProgress field that the PROGRESS handler fills.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only a positive stored position is applied. Zero leaves the seek bar and time text as
     * showTrack and earlier updates left them.
     */
    private void restoreProgress(String file) {
        if (cacheService != null) {
            int seekPosition = cacheService.getProgress(file);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                String progressStr = TimeFormatter.formatMillis(seekPosition);
                setCurrentTime(progressStr);
            }
        }
    }

    /**
     * The goto item should show when the service is bound, a track is shown, the service holds
     * this playlist and that playlist's current index is not the shown track. For example, the
     * service is on index 4 while the user views index 2. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean shouldShow = (audioService != null && currentTrack != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != shouldShow) {
                gotoCurrentItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    /**
     * Without a cache service or playlist, all three download items are hidden. Otherwise,
     * download shows only for a downloadable, not yet downloaded file that canDownload accepts;
     * cancel shows only while it is DOWNLOADING; delete shows only once it is downloaded.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        } else {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);
            // Download and cancel apply only to downloadable items that are not yet fully
            // downloaded; delete only to downloaded ones.
            boolean isDownloadableInfo = item != null && item.isDownloadable() && !cacheService.isDownloaded(file);
            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean shouldShow = isDownloadableInfo && canDownload(file);
                if (itemVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = isDownloadableInfo && isDownloading(file);
                if (itemVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                boolean shouldShow = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile());
                if (itemVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
        }
        // The menu is invalidated once, and only when some visibility changed, so repeated
        // broadcasts do not keep rebuilding it.
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }

    /**
     * Applies the service's present state directly, with the same per-state handling as the
     * STATE_CHANGED broadcast. A track shown while the service is already playing or paused
     * therefore matches at once, without waiting for the next broadcast. Returns early when the
     * service is not bound.
     */
    private void syncPlaybackState() {
        if (audioService == null)
            return;
        boolean playing = audioService.isPlaying();
        updateControls(playing);
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopTimeBlink();
            String file = getCurrentFile();
            CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.PLAYING);
            showCacheState(cacheState);
        } else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            showCacheState(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopTimeBlink();
            String file = getCurrentFile();
            CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.STOPPED);
            showCacheState(cacheState);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(currentTrack);
                if (playlistItem != null && playlistItem.isDownloadable()) {
                    boolean cached = (cacheService != null && cacheService.isDownloaded(playlistItem.uri));
                    if (!cached)
                        showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Puts the bar and the time text back to the start; this also looks the seek bar up if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        String progressStr = "0:00";
        setCurrentTime(progressStr);
    }

    /**
     * Polls the service once a second and moves the seek bar only when the service is on this
     * playlist and the shown track. The repost stops as soon as the service is no longer playing;
     * setupSeekBar starts the loop again.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrackForService = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.currentTrackIndex == currentTrack) {
                        isCurrentTrackForService = true;
                    }
                }
                if (isCurrentTrackForService) {
                    int pos = audioService.getCurrentPosition();
                    // A position of 0 or less shows 0:00, so a service that has not started yet
                    // never shows a negative time.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        String posStr = TimeFormatter.formatMillis(pos);
                        setCurrentTime(posStr);
                    } else {
                        seekBar.setProgress(0);
                        String posStr = "0:00";
                        setCurrentTime(posStr);
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Always looks the seek bar up again, since onStop clears the cached field. With a prepared
     * service on the shown track, the bar takes the live duration and position and starts polling.
     * Otherwise it shows the position stored in the cache, or 0 when there is none. The controls
     * are then updated.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            AudioItem currentPlaylistItem = null;
            boolean isCurrentTrackForService = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == currentTrack) {
                    isCurrentTrackForService = true;
                }
            }
            if (audioService.isPrepared() && isCurrentTrackForService) {
                seekBar.setMax(this.audioService.getDuration());
                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    String posStr = TimeFormatter.formatMillis(pos);
                    setCurrentTime(posStr);
                } else {
                    seekBar.setProgress(0);
                    String posStr = "0:00";
                    setCurrentTime(posStr);
                }
                int durationMs = audioService.getDuration();
                String totalStr = durationMs > 0 ? TimeFormatter.formatMillis(durationMs) : "0:00";
                setTotalTime(totalStr);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                if (playlist != null) {
                    currentPlaylistItem = playlist.getItem(currentTrack);
                }
                if (cacheService != null && currentPlaylistItem != null) {
                    int pos = cacheService.getProgress(currentPlaylistItem.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        String posStr = TimeFormatter.formatMillis(pos);
                        setCurrentTime(posStr);
                    } else {
                        seekBar.setProgress(0);
                        String posStr = "0:00";
                        setCurrentTime(posStr);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags are handled. The service seeks only if it is on this track, but the
            // time text and the stored position always follow the drag, so dragging on an idle
            // episode sets where playback will start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrackForService = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.currentTrackIndex == currentTrack) {
                                isCurrentTrackForService = true;
                            }
                        }
                        if (isCurrentTrackForService) {
                            audioService.seekTo(progress);
                        }
                        String posStr = TimeFormatter.formatMillis(progress);
                        setCurrentTime(posStr);
                        if (cacheService != null) {
                            String file = getCurrentFile();
                            cacheService.setProgress(file, progress);
                        }
                    }
                }
            });
            // Pause shows only when the service is playing the shown track; playback of another
            // track shows play.
            updateControls(audioService.isPlaying() && isCurrentTrackForService);
        }
    }

    /**
     * Links this screen's playlist with the audio service's once the bind completes, and fills the
     * seek bar from the service.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the reference comes back null, the callback ends here and audioServiceBound stays
            // false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;
            audioServiceBound = true;
            setupSeekBar();
            if (playlist != null) {
                // If the service has no playlist, it takes ours. If it holds the same playlist,
                // this screen adopts the service's instance so both share one current index. If it
                // holds a different playlist, ours replaces it only when that playlist is not
                // preparing, playing or paused, so active playback elsewhere is left alone.
                Playlist tmp = audioService.getPlaylist();
                if (tmp == null || tmp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(tmp)) {
                    playlist = tmp;
                } else {
                    boolean servicePlaylistBusy =
                        tmp.playbackState == AudioService.PlaybackState.Preparing ||
                        tmp.playbackState == AudioService.PlaybackState.Playing ||
                        tmp.playbackState == AudioService.PlaybackState.Paused;
                    if (!servicePlaylistBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The menu is rebuilt because the goto item depends on the service's playlist.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, the time blinks so the
                // display matches the paused state.
                if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist when it is
                // non-empty, uses player type 2, and names this class as its owner through
                // ownerClassName or ownerName. The screen then shows that playlist's current
                // track.
                Playlist tmp = audioService.getPlaylist();
                if (tmp != null && tmp.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(tmp.ownerClassName) || className.contains(tmp.ownerName)) {
                        playlist = tmp;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clearing audioService makes every service-dependent branch fall back to its unbound
        // path.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, this callback selects the cache file, merges the
     * per-podcast file into it, and then refreshes the status, stored position and menus for the
     * shown episode.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // switchCache always receives the shared file name, and mergeAndDeleteFile the
                // per-podcast one. onStart repeats both calls when the service is already bound.
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast_1607656096_76286bd778_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // The stored position is restored only when the audio service is not on
                        // this track. When it is, setupSeekBar shows the live position instead.
                        boolean isCurrentTrackForService =
                            audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == currentTrack;
                        if (!isCurrentTrackForService)
                            restoreProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        // With cacheService null, the status and menu helpers take their no-cache branches.
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 leaves the controls and header backgrounds unchanged. The tint is always
     * applied, and -1 there means it is derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyTint(tintColor);
    }

    // Toggles the current time display while playback is paused
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        // Each run flips the current time between visible and invisible. Nothing happens until
        // setCurrentTime has looked the view up.
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    private void startTimeBlink() {
        if (statusBlinker != null)
            statusBlinker.start();
    }

    /**
     * Does nothing until setCurrentTime has looked up currentTimeText. After stopping the blinker,
     * the time is forced visible so it stays shown.
     */
    private void stopTimeBlink() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parent screen is reachable only when the material theme is supported.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1607656096_76286bd778_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Keeps the four items that other methods show and hide, then sets share to always appear as
     * an action with its icon, or removes it when showShareItem is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        final boolean shareAvailable = showShareItem;
        if (shareAvailable) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes every visibility each time the menu is prepared, so it agrees with the service
     * state even if no broadcast arrived. Goto shows when the service holds this playlist and the
     * playlist's current index is neither -1 nor the shown track. Cancel here also covers QUEUED
     * files.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != currentTrack);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // downloadsEnabled only takes part here, so updateMenuItems can show an item that the next
        // preparation hides again when downloads are disabled.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isDownloadableInfo = item != null && item.isDownloadable() && !cacheService.isDownloaded(file);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableInfo && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableInfo && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile()));
            }
        } else {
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
     * A new intent takes the manager's current playlist, if any, and shows TRACK_INDEX. A missing
     * index keeps the current track while the playlist may still change.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist tmp = Podcast_1607656096_76286bd778_PlaylistManager.getCurrentPlaylist();
            if (tmp != null)
                playlist = tmp;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Sets up the controls, context menus, podcast id and saved track. The playlist and services
     * are attached later in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1607656096_76286bd778_activity_title);
        // With View.NO_ID the inflated controls keep the id from their own
        // layout. A null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and the container around them all open the same context menu on long press.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // podcastId is resolved once, by this podcast's class name.
        if (podcastId == -1)
            podcastId = ThemeUtils.getActivityIndex(this, "com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778");
        // The saved track index restores currentTrack. The two display branches run only if
        // playlist is already set; otherwise onStart shows the track.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        if (playlist != null) {
            int trackIndex = currentTrack;
            if (trackIndex == -1) {
                final Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast_1607656096_76286bd778_PlaylistManager.getCurrentPlaylist();
                    showTrack(trackIndex);
                }
            }
        }
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Called with -1 so the initial tint is taken from the toolbar theme.
        applyTint(-1);
    }

    /**
     * Builds entries only when both the cache service and the playlist exist. Downloadable,
     * uncached episodes get download, cancel and stream entries. Other episodes get play, pause
     * and stop, depending on whether the service is playing this track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            boolean isDownloadableInfo = item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentFile());
            if (isDownloadableInfo) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, DOWNLOAD_AND_PLAY_ITEM, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, DOWNLOAD_ITEM, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD_ITEM, R.string.audio_context_menu_cancel_download);
                }
                String file = getCurrentFile();
                // Stream is offered only when the file is not STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED, so it never duplicates playback already under way.
                boolean canStream = cacheService != null;
                if (canStream) {
                    CacheItem.CacheState status = cacheService.getStatus(file);
                    canStream = status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, STREAM_ITEM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_PLAYING_ITEM, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP_PLAYING_ITEM, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY_LOCAL_ITEM, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_PLAYING_ITEM, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP_PLAYING_ITEM, R.string.audio_context_menu_stop);
                }
            } else {
                // Reached only when audioService is null. isPlayingCurrentTrack is then false, so
                // the second operand is never evaluated and Play is always added.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY_LOCAL_ITEM, R.string.audio_context_menu_play);
                }
            }
            // Rewind appears only when the bar is past 0.
            if (seekBar != null) {
                int seekPos = seekBar.getProgress();
                if (seekPos > 0)
                    addMenuItem(menu, REWIND_ITEM, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any downloaded current file, whether or not the episode counts
            // as downloadable.
            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, DELETE_ITEM, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A break inside a case leaves the switch and falls through to the analytics event below.
        // DOWNLOAD_AND_PLAY_ITEM records it only when an item was found, PLAY_LOCAL_ITEM and
        // STREAM_ITEM always do, and every return true skips it.
        switch (item.getItemId()) {
        case DOWNLOAD_AND_PLAY_ITEM:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(currentTrack);
                if (playlistItem != null) {
                    // A fresh request code keeps this PendingIntent separate from earlier ones,
                    // since Android reuses a PendingIntent whose request code and intent match.
                    // The cache service receives it as the action to run when the download
                    // completes.
                    int requestCode = IdGenerator.nextId();
                    PendingIntent callbackIntent = Podcast_1607656096_76286bd778.buildPlayPendingIntent(this, playlist, currentTrack, playlistItem.title, requestCode);
                    if (cacheService != null) {
                        cacheService.startDownload(getCurrentFile(), false, true, callbackIntent);
                    } else {
                        // Without a bound cache service, the same request goes as a DOWNLOAD
                        // intent with AUTOPLAY set and the callback attached.
                        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", true);
                        intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT", callbackIntent);
                        startService(intent);
                    }
                    break;
                }
            }
            return true;
        case PLAY_LOCAL_ITEM:
            startPlayback(playMode);
            break;
        case STREAM_ITEM:
            startPlayback(PlayerType.STREAM);
            break;
        // A plain download; AUTOPLAY false means nothing starts when it finishes.
        case DOWNLOAD_ITEM:
            if (cacheService != null) {
                cacheService.download(getCurrentFile(), false);
            } else {
                Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case CANCEL_DOWNLOAD_ITEM:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
            return true;
        case DELETE_ITEM:
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentFile());
            } else {
                Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
        case PAUSE_PLAYING_ITEM:
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            return true;
        // STOP is sent only while the service holds this playlist, even if it is on another track.
        case STOP_PLAYING_ITEM:
            if (isPlaylistPlaying()) {
                Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        // seekTo(0) acts on whatever track the service is on, and the stored position is cleared
        // for the playlist's current item. The seek bar resets only if that item is also the shown
        // track.
        case REWIND_ITEM:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null) {
                        cacheService.setProgress(playlistItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    String progressStr = "0:00";
                    setCurrentTime(progressStr);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast_1607656096_76286bd778");
        return true;
    }

    /**
     * Download, cancel, delete, stop and rewind mirror the context menu actions. Goto jumps to the
     * playlist's current track or toasts when it has none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1)
                    showTrack(trackIndex);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
        case R.id.download: {
            if (cacheService != null) {
                cacheService.download(getCurrentFile(), false);
            } else {
                Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        }
        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
            return true;
        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentFile());
            } else {
                Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
        case R.id.stop:
            if (isPlaylistPlaying()) {
                Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null) {
                        cacheService.setProgress(playlistItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    String progressStr = "0:00";
                    setCurrentTime(progressStr);
                }
            }
            return true;
        // Share text starts as the screen title. With an item, it becomes the title, an optional
        // parenthesized part, a space and the URI. For example, artist "Host", no album and an
        // unparseable date give "Title (Host) " followed by the URI. A date alone that does not
        // parse leaves "()" in the text.
        case R.id.share: {
            String subject = "";
            String shareText = getTitle().toString();
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(currentTrack);
                if (playlistItem != null) {
                    subject = playlistItem.title;
                    String artist = playlistItem.artist;
                    String album = playlistItem.album;
                    String dateStr = playlistItem.date;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = dateStr != null && dateStr.length() > 0;
                    if (hasArtist || hasAlbum || hasDate) {
                        subject += " (";
                        Date dateValue;
                        if (hasArtist) {
                            subject += artist;
                            if (hasAlbum)
                                subject += ", " + album;
                            if (hasDate) {
                                dateValue = DateParser.parse(dateStr);
                                if (dateValue != null)
                                    subject += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else if (hasAlbum) {
                            subject += album;
                            if (hasDate) {
                                dateValue = DateParser.parse(dateStr);
                                if (dateValue != null)
                                    subject += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else if (hasDate) {
                            dateValue = DateParser.parse(dateStr);
                            if (dateValue != null) {
                                subject += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        subject += ")";
                    }
                    subject += " ";
                    subject += playlistItem.uri;
                }
                shareText = subject;
            }
            // The text is wrapped in the listening_to format and sent as plain text to whichever
            // app handles ACTION_SEND.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(sharingIntent);
            return true;
        }
        // playMode is reread in onStart, so a player type changed in preferences applies when this
        // screen starts again.
        case R.id.preferences: {
            Intent prefsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefsIntent);
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Order matters: the playlist and track are resolved first, so that when the services connect
     * they reconcile against the right playlist. The receivers are registered before setupSeekBar
     * so no broadcast is missed after the initial draw.
     */
    @Override
    public void onStart() {
        super.onStart();
        // A playlist kept from before onStop is kept; the manager is asked only when there is
        // none.
        if (playlist == null)
            playlist = Podcast_1607656096_76286bd778_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            int trackIndex = -1;
            if (currentTrack != -1) {
                trackIndex = currentTrack;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }
        playMode = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound here and not started, while the cache service is both
        // started and bound, with BIND_IMPORTANT raising its priority.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast_1607656096_76286bd778_cache.dat");
        }
        // Each receiver is registered only if onStop cleared it, so a restart never registers it
        // twice.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (fileDownloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        // Fills the seek bar from whatever is connected so far; the connection callbacks call it
        // again once the services arrive.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while cacheService still refers to the service, before the unbind
        // below clears it.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        // Unbinding also covers a bind that was requested but has not connected, and both flags
        // are reset so onStart will bind again.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as the saved track index.
        outState.putInt("Track", currentTrack);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }
}
