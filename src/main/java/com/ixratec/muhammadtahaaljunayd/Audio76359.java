/*
 * Shows one audio playlist with a control bar and drives playback through AudioService, which is
 * bound in onStart and unbound in onStop, sending play, pause, stop and skip requests as
 * startService intents. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio76359_PlaylistManager, whose results return as
 * local broadcasts to PlaylistManagerReceiver. Service state returns through audioConnection and
 * AudioServiceReceiver, and refreshPlaybackUi re-reads the service to redraw the seek bar, times,
 * title and buttons. Shuffle and repeat modes persist in shared preferences and are copied onto
 * both the activity's and the service's playlist.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener. onCreate wires the control buttons to onClick, and
 * refreshAdapter passes this activity to PlaylistAdapter, so row clicks reach onItemClick and row
 * context menus are built in onCreateItemContextMenu.
 */
public class Audio76359 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaybackListeners.PlaybackEventListener, PlaybackListeners.PlaybackStateListener
{
    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    // Permission request kinds
    private static final int RINGTONE_FROM_STORAGE = 1;
    private static final int NOTIFICATION_SOUND_FROM_STORAGE = 2;
    private static final int ALARM_SOUND_FROM_STORAGE = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks it and then goes
     * on to the storage permission step.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;

    // Context menu group IDs
    private static final int GROUPID_RINGTONE = 1;
    private static final int GROUPID_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACK_INFO = 6;

    private static boolean autoPlayEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the material theme is supported.
     */
    private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();

    private int toolbarColor;
    /**
     * Also compared with the no_track string to decide whether the service's now-playing text may
     * replace it. It is saved in instance state so onCreate can restore the header.
     */
    private String statusText; // text displayed in the header
    private AudioService audioService;
    /**
     * The three receivers here are registered with broadcastManager in onStart, then unregistered
     * and set to null in onStop. A null field means not registered, which keeps onStart from
     * registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. While it is null, context menu groups 11, 12 and 19 fall back
     * to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside the app process. They carry service state, ringtone results and
     * playlist manager results.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. Its loops check isCancelled, so they end early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout. It is created in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, restored in onCreate, reapplied by onPrepareDialog after layout, and
     * set to 0 by resetTrackInfoScroll before each new result.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the info dialog; onPrepareDialog hides any section whose text is null or
     * empty. All of them are saved and restored with instance state, so a recreated dialog shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before showDialog(GET_TRACK_INFO_DIALOG); onPrepareDialog reads it to start the fetch.
     * It is saved as a parcelable so a recreated activity still knows a fetch was under way.
     */
    AudioItem pendingItem; // The audio item whose info is being retrieved
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by removeProgressFlags once a result is shown.
     */
    TrackInfoTask infoTask;
    private Audio76359_ShowInfoTask infoFallback;
    /**
     * Live stream items whose location equals this value skip the metadata query in
     * onPrepareDialog and show empty metadata at once. It is saved and restored with instance
     * state. Being volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the playlist goes through the playlist manager service. It chooses loading over
     * direct building in onCreate, triggers a reload or re-expansion in onRestart, and triggers
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onServiceConnected or
     * refreshAdapter consumes it. pendingTrackIndex takes priority over it.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while an animation has been requested but could not be shown because refreshMenuItem
     * did not exist yet; onCreateOptionsMenu then starts it. It is saved in instance state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean refreshAvailable;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, and PlaylistManagerReceiver replaces it with
     * the manager's result.
     */
    private Playlist playlist;
    private CacheStateListener cacheStateListener;
    /**
     * Views cached on first lookup. onStop clears seekBar and titleView so the next start looks
     * them up again. playTrack also clears titleView so that refreshPlaybackUi takes the new
     * now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 here. It is passed to ThemeUtils.getActivityName to build the share text when no
     * track description is available.
     */
    int startTrackIndex = -1;
    /**
     * The sound-setting request in progress, with -1 meaning none. Both fields survive the
     * rationale dialog, the permission prompt and the settings screen, and the result handlers
     * clear them.
     */
    private int storageRequestKind = -1;
    private int storageRequestItem = -1;
    private PlayerType prefsMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of messages replaces the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Colors for the controls in their active and inactive look. These starting values stand until
     * applyToolbarColors runs at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is called, so onStart and playTrack do not bind a second time before
     * the connection callback arrives. It is reset together with audioBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and for the share item's placement in the action bar.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * The visibility that blinkHelper's runnable applies on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it belongs to the main thread; runnables posted from any
     * thread run there.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, or -1. It is played once both
     * playlist and service are ready, then reset so it plays at most once.
     */
    private int pendingTrackIndex = -1;

    /**
     * Called on the main thread after bindService in onStart or playTrack. Besides storing the
     * service, it reconciles the two playlists and starts any requested autoplay, which needs both
     * the service and the playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service. Later steps still test audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // Update all UI elements
            refreshPlaybackUi();

            // If audio is paused and we've just (re)bound, restart the blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the service holds a non-empty list for the same playlist, the activity adopts the
            // service's instance so both share index and state. If the service has no list or an
            // empty one, it gets the activity's list. A different non-empty list in the service is
            // left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        // Reset so the next play starts from position 0 rather than from any
                        // stored position or pending resume.
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // Handing the list over here lets later intents with a TRACK_INDEX refer to
                    // this playlist's items.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                // An explicit track from the intent beats plain autoplay. Both flags are cleared,
                // so a later reconnection does not start playback again.
                if (pendingTrackIndex >= 0)
                {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            audioBound = false;
        }
    };

    /**
     * On connect, switchCache must run before mergeAndDeleteFile so that the merged records land
     * in the newly selected database.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set up the database for this playlist
            cacheService.switchCache("audio_cache.dat");

            // Merge any additional changes in the database file.
            cacheService.mergeAndDeleteFile("Audio76359_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStateListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkHelper = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The field holds the state to apply now. Flipping it after each run makes
                // successive runs alternate between visible and invisible.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run shows the position and reposts
     * itself only if isPlaying, so the loop ends by itself when playback stops; refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the time then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar runs the next tick on the UI thread through the
                        // view.
                        seekBar.postDelayed(Audio76359.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Album, artist and year that are present follow the title
     * in parentheses, separated by commas: title T, artist B and year Y give "T (B, Y)". With none
     * of them, the title stands alone. Web links get their location appended after a space. An
     * item without a title falls back to its location, without the extras. A null item, or one
     * with neither title nor location, gives "", so callers use their fallback.
     */
    private String describeTrack(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String nowPlayingValue = item.title;
            if (nowPlayingValue != null && nowPlayingValue.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Append the album, artist, and year (if any) to the track title
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingValue = nowPlayingValue + " (";
                    // Example: title T with album A, no artist and year Y gives T (A, Y). Artist B
                    // alone gives T (B).
                    if (hasAlbum)
                    {
                        nowPlayingValue = nowPlayingValue + album;
                        if (hasArtist)
                        {
                            nowPlayingValue = nowPlayingValue + ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlayingValue = nowPlayingValue + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingValue = nowPlayingValue + artist;
                        if (hasYear)
                        {
                            nowPlayingValue = nowPlayingValue + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingValue = nowPlayingValue + year;
                    }
                    nowPlayingValue = nowPlayingValue + ")";
                }
                // A web item at location L gets a space and L appended, as in T (B) L.
                if (item.isRemote())
                {
                    if (nowPlayingValue.length() > 0)
                    {
                        nowPlayingValue = nowPlayingValue + " ";
                    }
                    nowPlayingValue = nowPlayingValue + item.uri;
                }

                title = nowPlayingValue;
            }
            else
            {
                // With no title, the location is used alone, without extras or parentheses.
                String location = item.uri;
                if (location != null && location.length() > 0)
                {
                    title = item.uri;
                }
            }
        }
        // The text goes into the listening_to format string. An empty result skips that step, so
        // callers can test the length.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Runs one sound-setting request through the storage permission. With the permission held, it
     * acts at once and clears the pending fields. Otherwise it asks, possibly after a rationale,
     * and onRequestPermissionsResult finishes the job with the stored item. requestKind also
     * serves as the permission request code.
     */
    private void requestStoragePermission(
        int requestKind, // 1=RINGTONE_FROM_STORAGE, 2=NOTIFICATION_SOUND_FROM_STORAGE, 3=ALARM_SOUND_FROM_STORAGE
        int requestItem)
    {
        storageRequestKind = requestKind;
        storageRequestItem = requestItem;
        int permissionCheck = ContextCompat.checkSelfPermission(
            this, "android.permission.WRITE_EXTERNAL_STORAGE");

        // Anything but PERMISSION_GRANTED means the storage write permission is not held yet and
        // must be asked for.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before without blocking further
            // prompts. An explanation is then shown first, and OK leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter; both hold the same
                                // value while the dialog is open.
                                ActivityCompat.requestPermissions(
                                    Audio76359.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                    storageRequestKind);
                                // storageRequestKind and storageRequestItem will be cleared
                                // when onRequestPermissionsResult is called.
                                break;
                            // Cancel or any other button drops the pending request, so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE: // User decided not to continue
                            default:
                                storageRequestKind = -1;
                                storageRequestItem = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            storageRequestKind = -1;
                            storageRequestItem = -1;
                        }
                    });
                return;
            }
            // No rationale is needed, so the prompt comes at once, with the kind as the code
            // onRequestPermissionsResult will receive.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestKind);
            // storageRequestKind and storageRequestItem will be cleared
            // when onRequestPermissionsResult is called.
            return;
        }

        // Maps the kind to its RingtoneManager type; an unknown kind does nothing.
        switch (requestKind)
        {
        case RINGTONE_FROM_STORAGE:
            setAsSound(requestItem, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION_SOUND_FROM_STORAGE:
            setAsSound(requestItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM_SOUND_FROM_STORAGE:
            setAsSound(requestItem, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared on this path because the request is done. On the other paths, the callbacks
        // clear them.
        storageRequestKind = -1;
        storageRequestItem = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.action.LOAD",
            null,
            this,
            Audio76359_PlaylistManager.class);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Audio76359_playlist.json");
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Fills the track info fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        // Metadata counts as present unless it is null or the very object returned by
        // TrackMetadata.empty(); the comparison is by identity.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title T with song title S gives T, two line separators, then S. An
            // empty song title leaves just T.
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Five lines, each formatted from a string resource: online or offline status from
            // streamStatus (non-zero means online), current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
                + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
                + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // These three are set empty on every call, so onPrepareDialog hides the artist, album and
        // year sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** No track info fetch is running or pending any more. */
    void removeProgressFlags()
    {
        // Called before a result is shown, so the progress dialog's cancel listener finds no task
        // left to cancel.
        infoTask = null;
        pendingItem = null; // No longer a pending track (track info)
    }

    /**
     * Called before each new info dialog so a new result starts at the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** Drops a posted Audio76359_ShowInfoTask that has not run yet. */
    void removeFallbackTimer()
    {
        if (infoFallback != null)
        {
            uiHandler.removeCallbacks(infoFallback);
            infoFallback = null;
        }
    }

    /**
     * Entry point for a fetched result. The flags are cleared at once, and the dialog work is
     * posted to uiHandler so it runs on the main thread whatever thread the caller is on.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        removeProgressFlags();

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Order matters: the progress dialog is removed first, then the fields are
                    // filled and showingTrackInfo is set before showDialog, because
                    // onPrepareDialog reads them while the dialog is being shown.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor. SHUFFLE keeps the current icon and uses
     * activeColor. Any other value gets the reset icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode modeState)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (modeState)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, redraws the
     * indicator and the list, persists the choice, and shows msg when it is not empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String msg)
    {
        if (playlist != null)
        {
            // Shuffling happens only on switching to SHUFFLE; switching back to SEQUENTIAL just
            // sets the mode field.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            // Get the playlist currently being used
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = newMode;
            // When the service holds the same instance as playlist, as after onServiceConnected
            // adopts it, its order already matches the list shuffled above, so it is not shuffled
            // a second time.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist unless it matches the selected one
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);
        // Rows are redrawn because their order may have changed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }

        // Store in shared preferences
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE; loadSavedShuffleMode reads it back with
                // valueOf. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor, and
     * ALL_TRACKS the plain icon ending in activeColor. Any other value gets the plain icon in
     * inactiveColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode modeState)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (modeState)
            {
            case OFF:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service, sets it on the activity's playlist, redraws the indicator and
     * persists it under REPEAT_MODE. Unlike shuffle, the service is told through its setRepeatMode
     * call rather than through its playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        // Store in shared preferences
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back
     * presses and outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The argument is the service's playing state, as callers pass it. When both views exist,
     * exactly one of play and pause is visible: pause only when the argument is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean hasAudioService)
    {
        boolean showPause = (hasAudioService && isPlayingThisPlaylist());
        // Looked up lazily, since the controls come from a ViewStub inflated in onCreate.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service or no file name. Otherwise it checks the path the cache
     * service gives for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri never counts as new. The comparison is with lastBadStreamUri, which is restored
     * from saved state.
     */
    private boolean isNewStreamUri(String uri)
    {
        // Example: with lastBadStreamUri null, any non-null uri counts as new, while a uri equal
        // to lastBadStreamUri does not.
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    /**
     * Asks the user to allow system settings changes before a sound is set. OK opens the system
     * write-settings screen for this package, and onActivityResult continues with
     * requestStoragePermission if the permission was granted.
     */
    private void requestWriteSettingsPermission(
        int requestKind, // 1=RINGTONE_FROM_STORAGE, 2=NOTIFICATION_SOUND_FROM_STORAGE, 3=ALARM_SOUND_FROM_STORAGE
        int requestItem)
    {
        storageRequestKind = requestKind;
        storageRequestItem = requestItem;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS exists from API 23. Callers reach here only
                        // when canWriteSettings is false, which happens only on API 23 and later.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.ixratec.muhammadtahaaljunayd"));
                        startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
                        // storageRequestKind and storageRequestItem will be cleared
                        // when onActivityResult is called.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // User decided not to continue
                    default:
                        storageRequestKind = -1;
                        storageRequestItem = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    storageRequestKind = -1;
                    storageRequestItem = -1;
                }
            });
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list, nothing changes. A service holding no list gets the new
        // list directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.verifyState();
                // When the service's list is identical to the activity's playlist, index matching
                // is skipped and only the playback state is copied.
                if (!audioServicePlaylist.isIdenticalTo(playlist))
                {
                    // The service is on another playlist, so it is left alone.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only while it points at the item the
                    // service is playing in newPlaylist too. Otherwise the item is looked up in
                    // newPlaylist, first as the same item and then by location alone, so a track
                    // whose other fields changed is still found. A result of -1 fails isValidIndex and leaves
                    // newPlaylist's own current index in place.
                    int currentPos = audioServicePlaylist.getCurrentIndex();
                    if (currentPos == -1 || !AudioItem.areSame(newPlaylist.getItem(currentPos), audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            // Example: the service's index 3 holds a track that now sits at 5 in
                            // newPlaylist. areSame fails at 3, indexOf finds 5, and newPlaylist's
                            // current index becomes 5.
                            currentPos = newPlaylist.indexOf(audioServiceItem);
                            if (currentPos == -1)
                            {
                                currentPos = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else
                        {
                            currentPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPos))
                    {
                        newPlaylist.setCurrentIndex(currentPos);
                    }
                }
                // Copies the service's playback state so the rows can show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reset so the new list starts from position 0 when it is next played.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created on first use with empty text; later calls only change the text and show it
            // again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 selects the fallback: activeColor then comes from the toolbar theme's primary
     * text color, or stays unchanged when the theme attribute is missing. inactiveColor is the
     * theme's secondary text color derived from activeColor.
     */
    private void applyToolbarColors(int swatchColor)
    {
        int color = swatchColor;
        if (color == -1)
        {
            int theme = ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // Starts equal to activeColor, so a missing theme leaves both colors the same.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        // Change the Play and Pause button indicator colors
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingTextView = (TextView) findViewById(R.id.track_title);
        if (nowPlayingTextView != null)
        {
            nowPlayingTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Change the mode button color
        ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both indicators start out inactive here; updateModeIndicators later recolors whichever
        // mode is on.
        if (shuffleMode != null)
        {
            shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
        {
            repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: storage mounted, playlist present, index valid, item not a live stream,
     * and for ringtones a phone radio. Each failure shows a long toast and stops. Success hands
     * the item, folder and type to SetRingtoneService, whose RINGTONE_SET or ERROR broadcasts go
     * to SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(itemIndex))
            {
                selectedItem = playlist.getItem(itemIndex);
            }
            if (selectedItem != null)
            {
                // Live streams are refused with a message naming the sound type.
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones are refused on devices without phone service, while notification and
                // alarm sounds are still allowed.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(value);
    }

    /**
     * Makes track the current index and starts it. The position is an adapter position, read from
     * the adapter before anything is sent; with no item or no service, only the index changes.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedAudioItem = null;
        if (adapter != null)
        {
            selectedAudioItem = adapter.getItem(track);
        }

        // The service gets the playlist before the play intent, so TRACK_INDEX refers to this
        // list.
        if (selectedAudioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", track);
            startService(intent);
            // Cleared so refreshPlaybackUi takes the new now-playing text instead of keeping the
            // old title.
            titleView = null;
            // Not bound yet, so it binds with the same intent and lets onServiceConnected refresh
            // the controls.
            if (!audioBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String value)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(value);
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Keeps statusText and the view in step. If the view cannot be found, only statusText changes.
     */
    private void setTrackTitle(String value)
    {
        this.statusText = value;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(value);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. The playlist
     * descriptor is handed over through setCurrentPlaylist, and SAVE_AFTER_EXPANDING asks the
     * manager to save the result, which comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio76359_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio76359/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Must come before startService so the manager finds the descriptor.
        Audio76359_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76359_track_files);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76359_track_titles);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76359_track_descriptions);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76359_track_types);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Audio76359_playlist.json");
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress icon in the action bar while expanding
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and restores the scroll position. It then starts a
     * requested track, but only if doing so does not cut into other audio.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed in as the adapter's listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio76359));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the list position
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (pendingTrackIndex >= 0)
            {
                boolean watchingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only if the service is stopped, or paused on a different playlist.
                // Example: the service is paused on this playlist and pendingTrackIndex is 4, so
                // nothing plays and the index is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !watchingThisPlaylist))
                {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean watchingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !watchingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared only once both playlist and service exist; until then, onServiceConnected
            // picks the request up.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. List position and player state
     * go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixratec.muhammadtahaaljunayd.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then playlist, then service, then OFF. loadSavedRepeatMode gives
     * OFF when nothing was saved, so the other sources are used only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode value = loadSavedRepeatMode();
        if (value == null)
        {
            if (playlist != null)
            {
                value = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                value = audioService.getRepeatMode();
            }
            else
            {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode value = loadSavedShuffleMode();
        if (value == null)
        {
            if (playlist != null)
            {
                value = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                value = audioService.getShuffleMode();
            }
            else
            {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        return settings != null
            ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences settings = getPrefs();
        return settings != null
            ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to the top if nothing was
     * saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int scrollPos = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Runs in onPause and before a refresh. It stores the first fully visible row, plus the
     * playlist's playback state and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; it is stored as 0.
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Tests only that the service holds this playlist, so it is also true while the service is
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as phone service; PHONE_TYPE_NONE marks a device without a
     * phone radio.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        // If the refresh menu item doesn't exist yet, start the animation once it does
        refreshAnimating = true;
        if (refreshMenuItem != null)
        {
            // Replaces the refresh icon with a progress view; the flag drops because nothing is
            // waiting any more.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.webview_refresh_progress);
            refreshAnimating = false;
        }
    }

    /**
     * Restores the plain refresh icon and clears any waiting request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the control bar from the service. While the service holds this playlist, the seek
     * bar is live and a playing track starts progressRunnable; otherwise all controls reset to the
     * no_track state. Nothing is drawn if the seek bar is missing.
     */
    private void refreshPlaybackUi()
    {
        // Looked up each time, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; until then the
                // bar stays at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The header is replaced only when no title view is cached, or it shows
                    // nothing or no_track. A message already shown, such as an error, therefore
                    // stays.
                    if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");
                    // progressRunnable then keeps the bar moving once a second.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // A drag on a bar whose playlist the service no longer holds only
                            // updates the time text.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // Passes whether the service is playing, which decides between showing play or
                // pause.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not this playlist: the controls are cleared and the list is redrawn so that no row
            // looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the playlist to the manager to be saved; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.action.SAVE", null, this, Audio76359_PlaylistManager.class);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Audio76359_playlist.json");
        Audio76359_PlaylistManager.setCurrentPlaylist(playlist); // cache for the service
        startService(intent);
    }

    /**
     * Reads both modes through the fallbacks in getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until currentTimeView has been looked up. On stop the time is made visible, so
     * it is not left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the tapped row, then logs a play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        // RecyclerView reports -1 when a row has no position, as during an update.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76359");
    }

    /**
     * Each added item carries its group as the action and the position as its id. A row with no
     * item gets a generic header and no info entry. The sound and share entries depend on the
     * allow flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // No ringtone entry is added without a phone radio.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GROUPID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(GROUPID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio76359_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent navigation is offered only when the material theme is supported.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is still pending, it goes on to the storage permission; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (storageRequestKind != -1 && storageRequestItem != -1)
                {
                    requestStoragePermission(storageRequestKind, storageRequestItem);
                }
            }
            else // permission was not granted
            {
                storageRequestKind = -1;
                storageRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as intents and do
     * nothing without a service. Previous and next go to the service only while it holds this
     * playlist; otherwise they just move this playlist's index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 without a playlist; the
                    // list is handed to the service first.
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76359");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                // Nothing is played here; only the highlighted row moves.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
                // the new mode.
                switch (getRepeatMode())
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group, using the item id as the track position. Handled
     * groups return true, and unknown groups go to super. Play actions log an analytics event at
     * the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // An item id of -1 carries no position, so the item is left to super.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        boolean trackPlayEvent = false;
        switch (groupId)
        {
        // Shows the progress dialog; onPrepareDialog then starts the fetch for pendingItem.
        case GROUPID_TRACK_INFO:
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null)
                {
                    pendingItem = trackItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            break;
        }
        case GROUPID_RINGTONE:
        {
            if (ringtoneAllowed)
            {
                // Setting a sound goes through the write-settings step first when needed, then the
                // storage permission; both paths finish in setAsSound.
                if (canWriteSettings())
                {
                    requestStoragePermission(RINGTONE_FROM_STORAGE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(RINGTONE_FROM_STORAGE, itemId);
                }
            }
            break;
        }
        case GROUPID_NOTIFICATION_SOUND:
        {
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(NOTIFICATION_SOUND_FROM_STORAGE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(NOTIFICATION_SOUND_FROM_STORAGE, itemId);
                }
            }
            break;
        }
        case GROUPID_ALARM_SOUND:
        {
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(ALARM_SOUND_FROM_STORAGE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(ALARM_SOUND_FROM_STORAGE, itemId);
                }
            }
            break;
        }
        case GROUPID_SHARE:
        {
            if (shareAllowed)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        String nowPlayingValue = describeTrack(selectedItem);
                        // Falls back to the activity name when the track gives no text.
                        if (nowPlayingValue.length() == 0)
                        {
                            nowPlayingValue = getString(R.string.listening_to, ThemeUtils.getActivityName(this, startTrackIndex));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", nowPlayingValue);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;
        }
        // Downloads the track and plays it afterwards. A play intent for this track and playlist,
        // together with a pending playlist load intent, is wrapped in a PendingIntent and handed
        // to the cache service.
        case 11: // download, then play
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from IdGenerator. With flag 0,
                    // an equal intent under the same code would return the existing PendingIntent
                    // with its old extras, such as an earlier track index.
                    int requestId = IdGenerator.nextId();
                    Playlist currentPlaylist = this.playlist;
                    String itemTitle = audioItem.title;
                    Intent playIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_MANAGER_PREFIX", Audio76359_PlaylistManager.getPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty())
                    {
                        playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TITLE", itemTitle);
                    }
                    // Load the playlist before attempting to play
                    Intent loadIntent = Audio76359_PlaylistManager.buildLoadIntent(this, "Audio76359_playlist.json");
                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent caller = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (caller != null)
                    {
                        // A direct call while connected. Otherwise the same request goes by intent
                        // to AudioCacheService, with the autoplay intent attached.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(audioItem.uri, false, true, caller);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT", caller);
                            startService(cacheIntent);
                        }
                        trackPlayEvent = true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Download only, with the same downloadable and live-stream checks as group 11 but no
        // autoplay.
        case 12: // download
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (cacheService == null)
                    {
                        Intent cacheIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    else
                    {
                        cacheService.download(audioItem.uri, false);
                    }
                }
            }
            break;
        }
        // Needs a connected cache service; without one, nothing happens.
        case 13: // cancel download
        {
            if (playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }
        // Both groups play the track just like a row tap.
        case 14:
        case 15:
        {
            playTrack(itemId);
            trackPlayEvent = true;
            break;
        }
        // Pause and stop act only when the chosen row is the current track of the service's
        // playlist.
        case 16: // pause
        {
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        }
        case 17: // stop
        {
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        }
        // Rewinds the chosen track. The current one is also seeked to 0, while any other only has
        // its stored cache progress reset to 0. The list is redrawn when something changed.
        case 18: // rewind to the start
        {
            if (audioService != null && playlist != null)
            {
                boolean refreshCache = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    refreshCache = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    refreshCache = true;
                }
                if (refreshCache)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Deletes the cached file, directly when connected or by intent when not.
        case 19: // delete the downloaded file
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    if (cacheService == null)
                    {
                        Intent cacheIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                    else
                    {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }
        if (trackPlayEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio76359");
        }
        return true;
    }

    /**
     * Builds the screen and restores saved state. It then gets a playlist in one of three ways:
     * asks the manager to load it, builds it from resources at once, or, when the manager is
     * already busy, waits for its broadcast. Binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio76359_activity_title);
        // The control bar sits in a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null)
            {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo;
        // Restores the track info state. A pending item or an open dialog makes the load below
        // pass a maximum age of 0.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // Restore the item whose track info was being retrieved
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The refresh action flags and expandability come from the saved state here, since the
            // branch below recomputes them only on a fresh start.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist.
        if (!Audio76359_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76359_track_types, R.array.Audio76359_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;

                // Reload the playlist if it is older than a day, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? Audio76359_PlaylistManager.DAY_MILLISECONDS : 0L);
            }
            else
            {
                // Load the small playlist directly
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio76359/playlist_9";
                // Small playlist: the list is built here and shown at once, without the manager.
                Playlist.Builder trackBuilder = builder.withResources(this,
                    R.array.Audio76359_track_files,
                    R.array.Audio76359_track_titles,
                    R.array.Audio76359_track_descriptions,
                    R.array.Audio76359_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed; after recreation they come from the saved
            // state.
            if (savedInstanceState == null)
            {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio76359_track_types, R.array.Audio76359_track_files);
            }

            // If it is expanding right now, show the refresh animation in the action bar
            if (Audio76359_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the fixed ad location
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Uses colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Called once per id until removeDialog. The info dialog is built empty and filled by
     * onPrepareDialog; the progress dialog only shows a spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface d, int which)
                {
                    // OK and cancel both mark the dialog closed, so onSaveInstanceState records it
                    // as closed and onPrepareDialog stops filling it.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface d)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        }
        case GET_TRACK_INFO_DIALOG:
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancel stops the fetch and removes the dialog, so the next request builds a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface d)
                {
                    // Cancel any outstanding track info fetch
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Share is either forced into the action bar or removed. Refresh is kept only when the
     * playlist is expandable, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops the service reference as the activity ends.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * An item reaches super only if it was not handled here. The shuffle entries change the mode
     * but report unhandled, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
            // restore it.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio76359");
            handled = true;
            break;
        // Repeat entries do nothing without a playlist and are then passed on to super.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
        {
            String nowPlayingValue = "";
            // The service's now-playing text is used only while a track is loaded and the text is
            // not no_track; web links add their location. Without a loaded track, the playlist's
            // current item is described instead. If both give nothing, ThemeUtils.getActivityName for
            // startTrackIndex supplies the text.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    nowPlayingValue = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (nowPlayingValue.length() > 0)
                    {
                        nowPlayingValue = nowPlayingValue + " ";
                    }
                    nowPlayingValue = nowPlayingValue + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlayingValue = describeTrack(playlist.getCurrentItem());
            }
            if (nowPlayingValue.length() == 0)
            {
                nowPlayingValue = getString(R.string.listening_to, ThemeUtils.getActivityName(this, startTrackIndex));
            }
            // Sent as plain text through ACTION_SEND, so any app that accepts shared text can
            // receive it.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", nowPlayingValue);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list and playlist position each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the list position and playlist position
        saveListState();
        configRetained = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the fields; for the
     * progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                // Artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a line and a value view, shown or hidden together.
                // The same pattern repeats for album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored after the text is laid out, since before layout
                        // there is nothing to scroll.
                        if (scrollView != null)
                        {
                            // Restore the previous scroll position
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueView != null)
                    {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // This runs each time the progress dialog is shown and starts one fetch for
            // pendingItem. Live streams are queried only when their location differs from
            // lastBadStreamUri; otherwise the info shows at once with empty metadata. Assets are read
            // through a descriptor from the app's assets, and any other item by its location.
            // Every path ends in the track info dialog or in removing the progress dialog.
            final AudioItem item = pendingItem;
            // Reads the field once into item, which the callbacks below keep.
            if (item != null)
            {
                // Live streams query stream metadata through ShoutcastInfoTask, using their
                // location.
                if (item.type.isLiveStream())
                {
                    if (isNewStreamUri(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoTask.Callback streamCallback = new Audio76359_TrackMetadataListener(this, item);
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                InfoCallback callback = new Audio76359_InfoCallback(this, item);
                // Assets are opened through the asset manager; all other items go to FileInfoTask
                // by location.
                if (item.isAsset())
                {
                    AssetInfoFetchTask assetTask = new AssetInfoFetchTask(callback);
                    infoTask = assetTask;
                    try
                    {
                        String location = item.uri;
                        String folder = playlist.folder;
                        // Example: folder F and location a give F/a; a null or empty folder uses a
                        // alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // The asset could not be opened, so the flags are cleared and the fallback
                        // task is posted. It is kept in infoFallback so removeFallbackTimer can
                        // drop it.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                        {
                            infoFallback = new Audio76359_ShowInfoTask(this, item);
                            uiHandler.post(infoFallback);
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(callback);
                infoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, the progress dialog is removed once this callback has
            // returned, and a toast says there is no track info.
            if (uiHandler != null)
            {
                uiHandler.post(new Audio76359_ErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu item matching the current shuffle and repeat modes, with off as the
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem selected = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem selected = subMenu.findItem(menuItemId);
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by requestStoragePermission. Only a grant sets
     * the sound, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case RINGTONE_FROM_STORAGE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(storageRequestItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_SOUND_FROM_STORAGE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(storageRequestItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_SOUND_FROM_STORAGE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(storageRequestItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        storageRequestKind = -1;
        storageRequestItem = -1;
    }

    /**
     * On return from the background, an expandable playlist is expanded again if the manager
     * reports it expanded, or reloaded with DAY_MILLISECONDS as the maximum age if it was saved.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio76359_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Audio76359_PlaylistManager.DAY_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The scroll position is read from the live dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending; a missing entry restores as null.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        // Preserve the open/close state of the track info dialog
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Persist the current refresh action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        // Read back in onCreate, so the refresh action and its animation survive recreation.
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service, registers the three receivers and draws the controls. Until the
     * connection arrives, refreshPlaybackUi shows the stopped state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        prefsMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioBound && !bindRequested)
        {
            // Set before binding, so a second onStart or playTrack does not bind twice before the
            // callback.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed, with the START action carried in the
            // intent.
            Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach the service receivers
        if (audioServiceReceiver == null)
        {
            // Only state, now-playing text, position, track change and error broadcasts reach
            // AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to get ringtone write status
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to get PlaylistManager status
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, drops cached views
     * and stops the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio76359_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Detach any background task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (audioBound)
        {
            // The binding state is reset so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Detach the service receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primary of -1 leaves the control panel background unchanged. secondary goes to
     * applyToolbarColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null)
            {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondary);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * audio_main must contain the views onCreate looks up, above all R.id.recycler.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the current
     * one with the saved modes reapplied, a missing one triggers expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Remember whether the service is using this playlist
                boolean audioPlaying = true;
                // Decided before the playlist is replaced: true when the service exists and has
                // either no list or the same playlist as the old one.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    audioPlaying = false;
                }

                // The repeat and shuffle modes are not part of the serialized playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the existing playlist
                Playlist newPlaylist = Audio76359_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Because this runs before refreshAdapter, the autoplay check there sees the
                    // service's updated list.
                    syncServicePlaylist(playlist);

                    // Refresh the list UI
                    refreshAdapter();
                    updateModeIndicators();

                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    // The service was on this playlist, so it gets the new instance with its
                    // position reset.
                    if (audioPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            // Loading failed, so the list is built from the resources instead.
            if ("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist was not loaded.  Expand the playlist.
                expandPlaylist();
                return;
            }
            // Same as a load, except the manager saved the list itself and the refresh animation
            // ends.
            if ("com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean audioPlaying = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    audioPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio76359_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (audioPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Reset the action bar progress icon
                stopRefreshAnimation();
                return;
            }
            if (!"com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return; // avoid interfering with audio that is already playing
            }

            if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");
                intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // Preparing: title from the service, pause button visible, time reset.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped: controls reset, and a title other than no_track is blanked.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // Playing: a full redraw, which also restarts progressRunnable while the service
                // reports playing.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused: play button shown and the time blinks.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows redraw after any state change to show the current track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates from the service move the bar and the time text.
            if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                return;
            }
            if ("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Example: a text arrives while the service is stopped and the header shows a
                    // title other than no_track, so the header is blanked. An empty or missing
                    // text shows no_track.
                    if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Errors show their message in the header; TRACK_CHANGED changes nothing.
            if (!"com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action)
                && "com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio76359 activity;

        /**
         * Walks every track and brings its cache record in line with the files on disk and, when a
         * service exists, with the player's state. Returns true when anything changed, so
         * onPostExecute redraws the list.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Read once for the whole pass.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean dataConnected = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean watchingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used so that
                    // no track matches as current.
                    AudioItem currentItem = watchingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String sourceUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(sourceUrl))
                            {
                                CacheItem cached = activity.cacheService.getItem(sourceUrl);
                                // A downloaded flag is kept only when Wi-Fi is connected and the
                                // file exists; otherwise it is cleared. A DOWNLOADED state without
                                // the flag gets the flag back in that same case, and otherwise
                                // drops to NONE.
                                if (cached.downloaded)
                                {
                                    if (!(wifiConnected && activity.cacheFileExists(cached.fileName)))
                                    {
                                        // The file no longer exists.  Clear the flag
                                        activity.cacheService.setItemFlag(sourceUrl, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiConnected && activity.cacheFileExists(cached.fileName))
                                    {
                                        activity.cacheService.setItemFlag(sourceUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // With a data connection, queued tracks that are downloadable and
                                // not live are sent to download again.
                                if (dataConnected && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Re-queue a track waiting to be downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!watchingThisPlaylist || !isCurrentTrack))
                                {
                                    // The player has moved on from this track
                                    activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current track's state is written from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player changes
                            // nothing here.
                            if (watchingThisPlaylist && isCurrentTrack)
                            {
                                // Make sure the current state is reflected in the cache
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRefresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file flags are checked; playing states are left
                    // as they are.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String sourceUrl = item.uri;
                            if (activity.cacheService.hasItem(sourceUrl))
                            {
                                CacheItem cached = activity.cacheService.getItem(sourceUrl);
                                // continue skips needsRefresh for records that are already in
                                // line.
                                if (cached.downloaded)
                                {
                                    if (wifiConnected && activity.cacheFileExists(cached.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(sourceUrl, false);
                                }
                                else
                                {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cacheFileExists(cached.fileName))
                                    {
                                        activity.cacheService.setItemFlag(sourceUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return needsRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Redraws only after a run that was not cancelled and changed something.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
