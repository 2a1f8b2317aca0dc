package com.ixratec.muhammadtahaaljunayd;

import android.Manifest;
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
import android.text.format.DateUtils;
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
 * The class calls framework APIs that are deprecated, such as showDialog, removeDialog,
 * onCreateDialog, ProgressDialog and Resources.getDrawable(int), and this annotation silences the
 * warnings they raise.
 */
@SuppressWarnings("deprecation")
public class Audio76342 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaybackListeners.PlaybackEventListener,
        PlaybackListeners.PlaybackStateListener {

    /**
     * Dialog ids for showDialog. onCreateDialog builds a dialog for each id and onPrepareDialog
     * fills it. TRACK_INFO_DIALOG shows the finished info. LOADING_TRACK_INFO_DIALOG shows a
     * spinner, and its onPrepareDialog branch starts the loader.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int LOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the track position as its item id. onContextItemSelected switches on the group and
     * reads the position back from the item id. Groups 11 to 19 have no constant here and are
     * handled in that method's inner switch.
     */
    private static final int RINGTONE_MENU_OFFSET = 1;
    private static final int NOTIFICATION_MENU_OFFSET = 2;
    private static final int ALARM_MENU_OFFSET = 3;
    private static final int SHARE_MENU_OFFSET = 4;
    private static final int TRACK_INFO_MENU_OFFSET = 6;

    /**
     * Ringtone request codes. They are also the runtime permission request codes, so
     * onRequestPermissionsResult can map the code straight back to a RingtoneManager type.
     * WRITE_SETTINGS_FOR_RINGTONES is the startActivityForResult code for the system
     * write-settings screen and differs from all three.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int WRITE_SETTINGS_FOR_RINGTONES = 50;


    /**
     * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY live in the activity's own
     * preferences from getPreferences. STATUS_TEXT_KEY lives in the saved instance bundle, so the
     * title text survives recreation.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Intent extra holding a track index to play as soon as both the playlist and the service
     * exist. An absent extra reads as -1, which means none.
     */
    private static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
    /**
     * The manager loads the playlist from PLAYLIST_FILENAME and saves it there. CACHE_FILENAME is
     * merged into the shared cache file when the cache service connects. PLAYLIST_PATH is set as
     * the builder's path for every playlist this screen builds.
     */
    private static final String PLAYLIST_FILENAME = "Audio76342_playlist.json";
    private static final String CACHE_FILENAME = "Audio76342_cache.dat";
    private static final String PLAYLIST_PATH = "Audio76342/playlist_10";
    /**
     * Suffix of the SharedPreferences file that holds the saved shuffle and repeat modes.
     */
    private static final String ACTIVITY_NAME = "AudioActivity";


    private static boolean isFirstRun = true;
    /**
     * Shared by all instances of this activity. isParentReachable asks it whether the material
     * theme is supported.
     */
    private static AndromoActivity.MaterialThemeChecker parentChecker = new AndromoActivity.MaterialThemeChecker();
    /**
     * Theme index of this activity. onCreate resolves it once, and the share texts use it to fetch
     * the activity name when there is no track text.
     */
    int defaultThemeIndex = -1;
    /**
     * Ringtone request and track that wait on a permission dialog or on the write-settings screen.
     * Both go back to -1 when the request is carried out, denied or cancelled, and
     * onActivityResult replays the request only while both differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Accent and tint colours for the controls. applyToolbarColors sets both in onCreate and again
     * whenever a toolbar swatch arrives, and the mode indicators pick between them by mode.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    private int tintColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
     * marks a bind that has been asked for, so onStart does not bind twice, and onStop clears
     * both.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for which context menu entries and which share action are offered.
     * onContextItemSelected checks them again before acting, so a disabled entry does nothing even
     * if it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick gives the current time view. Each tick flips it.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from AUTO_PLAY_EXTRA. onServiceConnected or updateAdapter plays it once both the
     * playlist and the service exist, then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Track info dialog state. The text fields and the scroll offset are saved in
     * onSaveInstanceState and read back in onCreate, so onPrepareDialog can rebuild the dialog
     * after recreation. trackInfoLoader is the running background loader, and pendingTrackInfoItem
     * is the item it works on.
     */
    private View trackInfoView;
    TrackInfoTask trackInfoLoader;
    private TrackInfoFallbackRunnable trackInfoFallback;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    boolean showingTrackInfo;
    /**
     * Uri that isNewStreamUri compares against. It is kept across recreation through the saved
     * state bundle.
     */
    volatile String lastBadStreamUri;
    /**
     * Last text set by setTrackTitle. updateSeekBar and the broadcast handlers compare it with the
     * no_track placeholder to decide whether to replace it.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether the playlist is loaded, saved and refreshed through the manager or built directly
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
     * clears it, and updateAdapter and onServiceConnected clear it once they have acted on it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    /**
     * Playlist of this screen. It may be replaced by the service's own instance when both describe
     * the same playlist, so that they share the current index and state.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refresh action item. It stays null until onCreateOptionsMenu finds it, so
     * startRefreshAnimation called earlier sets startProgressWhenReady instead, and the menu code
     * starts the spinner when the item appears.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    // Blinks the current time view while playback is paused.
    private BlinkController blinker =
            new BlinkController(new Runnable() {
                @Override
                public final void run() {
                    // The view is looked up lazily by setCurrentTime, so ticks before that lookup
                    // do nothing.
                    if (currentTimeView != null) {
                        currentTimeView
                                .setVisibility(blinkVisible ?
                                        View.VISIBLE :
                                        View.INVISIBLE);
                        // The visibility is flipped after it is applied, so ticks alternate
                        // between visible and invisible.
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Builds the now-playing text: the title, then album, artist and year in parentheses, then the
     * uri for remote items. Example: title "Song", album "Live", artist "Band", year "1999" gives
     * "Song (Live, Band, 1999)". Year alone gives "Song (1999)", and artist with year gives "Song
     * (Band, 1999)". Without a title only the uri is used. The result goes through
     * R.string.listening_to; an item with neither gives "", so callers use their fallback.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            StringBuilder builder;
            String track = audioItem.title;
            // A missing or empty title falls back to the bare uri, and album, artist and year are
            // not added.
            if (track == null || track.length() <= 0) {
                track = audioItem.uri;
                if (track != null && track.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(track);
                            builder.append(", ");
                            builder.append(year);
                            track = builder.toString();
                        }
                    }
                    else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(track);
                            builder.append(", ");
                            builder.append(year);
                            track = builder.toString();
                        }
                    }
                    else {
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(track);
                            builder.append(year);
                            track = builder.toString();
                        }
                    }
                    track += ")";
                }
                if (audioItem.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += audioItem.uri;
                }
                nowPlayingText = track;
            }
        }
        // Empty text stays empty instead of being formatted into listening_to, which lets callers
        // detect it and use the activity name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
    /**
     * Sets the seek bar and the elapsed label once, then posts itself again after 1000 ms only
     * while the service reports playing. The chain ends by itself when playback stops, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService == null) {
                        return;
                    }
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // -1 means the service has no position. ProgressBar clamps the value to
                        // its minimum, and the label shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };
    /**
     * Bind callback. It takes the service from the binder's reference, refreshes the seek bar,
     * reconciles the service's playlist with this one and starts any auto-play that is waiting.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(
                        ComponentName name,
                        IBinder service) {
                    // The checks below allow for audioService being null after this lookup.
                    audioService =
                            (AudioService) ((ServiceBinder) service)
                                    .serviceReference.get();
                    serviceBound = true;
                    // This runs before the playlists are reconciled, so the bar already shows the
                    // service's track if the service is playing this playlist.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState state =
                                    audioService.getPlaybackState();
                            // After a rebind, a paused track blinks its elapsed time again, the
                            // same as the Paused broadcast does.
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }


                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service with no playlist or an empty one gets this playlist with no
                        // resume. A service that already holds the same playlist keeps its
                        // instance, and this screen and its adapter take it over. A service
                        // playing a different playlist is left alone.
                        if (servicePlaylist == null ||
                                servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                        }
                        else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // Auto-play from the launching intent takes precedence over
                        // startPlaybackPending. Both are cleared, so a later rebind does not start
                        // playback again.
                        if (autoPlayTrackIndex >= 0) {
                            playTrack(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            startPlaybackPending = false;
                        }
                        else if (startPlaybackPending) {
                            playTrack(0);
                            startPlaybackPending = false;
                        }
                    }
                    // The indicator icons are redrawn from the saved modes, or the fallback modes,
                    // after every bind.
                    Playlist.ShuffleMode shuffleMode =
                            getShuffleModeOrDefault();
                    updateShuffleIndicator(shuffleMode);
                    Playlist.RepeatMode repeatMode =
                            getRepeatModeOrDefault();
                    updateRepeatIndicator(repeatMode);
                }
                @Override
                public final void onServiceDisconnected(
                        ComponentName name) {
                    serviceBound = false;
                }
            };
    /**
     * Bind callback for the cache service. When it connects, the service switches to the shared
     * cache file and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(
                        ComponentName name,
                        IBinder service) {
                    audioCacheService =
                            (AudioCacheService) ((ServiceBinder) service)
                                    .serviceReference.get();
                    cacheBound = true;
                    // The switch happens before the merge, so CACHE_FILENAME is merged into
                    // audio_cache.dat, which is then the active file.
                    audioCacheService.switchCache("audio_cache.dat");
                    audioCacheService.mergeAndDeleteFile(CACHE_FILENAME);
                }
                @Override
                public final void onServiceDisconnected(
                        ComponentName name) {
                    // A disconnect also drops the cache state listener, which belongs to that
                    // connection.
                    cacheBound = false;
                    cacheStateListener = null;
                }
            };
    private CacheStateListener cacheStateListener;
    /**
     * Names of the parent activity classes, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(
                R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeSupported(this, "material");
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76342_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * The type name in lower case with "_event" appended, which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    private Playlist.RepeatMode getSavedRepeatMode() {
        return getSavedRepeatMode(getTrackPrefs());
    }
    /**
     * Lookup order is the saved preference, then this playlist, then the service, then OFF. The
     * saved lookup already defaults to OFF when the key is absent, so the later steps run only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * valueOf throws IllegalArgumentException for a string that is not a RepeatMode name. In this
     * class, only setRepeatMode writes this key, and it writes mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode(SharedPreferences prefs) {
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }
    private Playlist.ShuffleMode getSavedShuffleMode() {
        return getSavedShuffleMode(getTrackPrefs());
    }
    /**
     * Same lookup order as getRepeatModeOrDefault: the saved preference, then this playlist, then
     * the service, then SEQUENTIAL. The saved value already defaults to SEQUENTIAL when the key is
     * absent.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * valueOf throws IllegalArgumentException for a string that is not a ShuffleMode name. In this
     * class, only setShuffleMode writes PLAYLIST_MODE, and it writes mode.name().
     */
    private Playlist.ShuffleMode getSavedShuffleMode(SharedPreferences prefs) {
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }
    /**
     * Private preferences file named from the package prefix and ACTIVITY_NAME. It holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getTrackPrefs() {
        return this.getSharedPreferences(
                "com.ixratec.muhammadtahaaljunayd." + ACTIVITY_NAME, MODE_PRIVATE);
    }
    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     * updateAdapter calls it after each playlist swap.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     * When no row is fully visible, the layout manager gives -1 and 0 is stored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) { listIndex = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor stateEditor = prefs.edit();
                if (stateEditor != null) {
                    stateEditor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        stateEditor.putString(PLAYER_STATE_KEY,
                                playlist.playbackState.name());
                        stateEditor.putInt(CURRENT_TRACK_KEY,
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh action continues.
                    stateEditor.commit();
                }
            }
        }
    }
    /**
     * True only when the service's playlist passes isSamePlaylist against this one. The UI updates
     * and broadcast handlers check it, so another playlist's playback does not change this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * OK and Cancel both report to confirmListener, which tells them apart by its which argument.
     * Back or a tap outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Before API 23 no runtime grant exists for system settings, so writing them counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * True when the phone type is anything other than PHONE_TYPE_NONE, which devices without a
     * phone radio report. The ringtone menu entry and setRingtone both depend on it.
     */
    private boolean hasTelephony() {
        boolean telephonyEnabled = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager the device is still treated as able to ring.
        if (telephonyManager == null
                ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephonyEnabled = true;
        }
        return telephonyEnabled;
    }
    /**
     * Only MEDIA_MOUNTED counts. Read-only, removed or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL and any
     * other mode set the plain shuffle icon in the tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF shows the repeat icon in the tint colour, ONE_TRACK the repeat-one icon in the accent
     * colour, and ALL_TRACKS the repeat icon in the accent colour, so on and off differ by colour
     * and single and all differ by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }
    /**
     * Applies the mode to the service and to this playlist, redraws the indicator and stores the
     * mode name under REPEAT_MODE, where getSavedRepeatMode finds it on later starts. A toast
     * appears only for a non-empty message, and the menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getTrackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Sets the mode on this playlist and on the service's playlist. Switching to SHUFFLE reorders
     * this playlist at once. The rows are redrawn, and the mode is stored under PLAYLIST_MODE for
     * the next start.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder is false against
                // this playlist, so a list already following this order is not shuffled a second
                // time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
        SharedPreferences prefs = getTrackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Play and pause swap visibility. Pause shows only while the service plays this screen's
     * playlist, whatever the caller passes, so another screen's playback leaves the play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Runs the blink runnable, which toggles the elapsed time view on each tick.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Stopping also forces the time view visible, because the blinker may have left it hidden
     * partway through a cycle. Nothing happens before the view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Zeroes the bar and the elapsed label. The bar is looked up again when onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * The playlist built with the current modes is set on the manager before the service is
     * started, and the EXPAND intent carries only resource ids and the file name. The receiver
     * handles the PLAYLIST_EXPANDED reply.
     */
    private void expandPlaylist() {
        // The playlist manager expands the playlist and reports back by broadcast.
        Intent intent =
                new Intent("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio76342_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_PATH;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio76342_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio76342_track_files);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio76342_track_titles);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio76342_track_descriptions);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio76342_track_types);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use, or swaps its playlist, restores the scroll position, then
     * carries out any pending playback. Pending playback starts only when the service is stopped,
     * or paused on another playlist, so it never interrupts this playlist's own paused track.
     * Without both a playlist and a service, the pending values stay for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio76342);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrackIndex is cleared whether or not playback started. startPlaybackPending
            // is cleared at the end only when one of the two pending branches ran.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }
    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place
     * in it. Both call sites assign the new list to playlist first, so the isIdenticalTo check
     * compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service already holds this instance, the index needs no remapping and
                // only the player state is copied below.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing another playlist is left untouched, and the setPlaylist
                    // call below is skipped too.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if it points at the item being played in
                    // the new list too. Otherwise the item is looked up in the new list, first as
                    // an item and then by uri. Example: service index 3 and the playing track sits
                    // at 5 in the new list, so the new list's index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // When the playing item cannot be found in the new list, the new list keeps
                    // its own index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The method also reaches this point when the service has no playlist, so an idle
            // service receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * True only when the cache service is bound, the path is non-empty and the file that the cache
     * service maps it to exists. Any missing piece gives false.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }
    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Looks the bar up each time, because onStop clears it. While this playlist plays, it sets the
     * maximum to the duration, shows position and total, takes the service's title when none is
     * shown, and starts the one-second updater if playback is running. Otherwise it disables the
     * bar, zeroes both times, shows no_track and stops blinking.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title replaces the shown text only when the view is not cached
                    // yet, nothing is shown, or the placeholder is shown, so an error message set
                    // by a broadcast stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatMillis(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags reach the service, and
                // the label follows the thumb even when the service has moved to another playlist
                // since.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.formatMillis(progress));
                                }
                            }
                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }
                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so that they match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Shows the progress action view on the refresh item. Before onCreateOptionsMenu has found
     * that item, it only sets startProgressWhenReady, and that method then starts the spinner.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.webview_refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clears the action view and any deferred start, so a later menu rebuild does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Sets the current index, sends the service a play intent for that index and binds if not
     * bound, in which case updateSeekBar waits for onServiceConnected. Nothing happens when the
     * adapter has no item at the index or no service has connected yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again, and
            // lets updateSeekBar take the service's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }
    /**
     * The playlist is set on the manager statically before the SAVE intent, which carries only the
     * file name. The receiver's filter includes the PLAYLIST_SAVED reply, which needs no action.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.action.SAVE",
                        null, this, Audio76342_PlaylistManager.class);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio76342_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }
    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. A PLAYLIST_LOADED reply adopts the
     * stored list, and a PLAYLIST_NOT_LOADED reply makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.action.LOAD",
                        null, this, Audio76342_PlaylistManager.class);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    /**
     * With -1, the accent comes from the toolbar theme's primary text colour when that attribute
     * resolves, and otherwise the accent is left unchanged. Any other value becomes the accent.
     * The tint is the toolbar theme's secondary text colour derived with the accent, or the accent
     * itself when there is no toolbar theme. Transport buttons, title and times take the accent,
     * and shuffle and repeat take the tint until the mode indicators recolour them.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, toolbarThemeId));
                accentColor = themeColor;
            }
        }
        else {
            accentColor = themeColor;
        }
        tintColor = accentColor;

        int toolbarThemeId =
                ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currTime = (TextView) findViewById(R.id.time_current);
        if (currTime != null) {
            currTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }
    /**
     * A background of -1 leaves the controls' background unchanged. The text colour goes to
     * applyToolbarColors, where -1 again means that the colour comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout mediaControlsLayout =
                    (LinearLayout) this.findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    /**
     * Only the three RingtoneManager types are valid, and any other value throws
     * IllegalArgumentException. Example: TYPE_ALARM gives the alarm_sound string.
     */
    private String getRingtoneTypeName(int type) {
        int nameId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }
    /**
     * When storage permission is already granted, the sound is set at once and the pending request
     * is cleared. Otherwise it asks for WRITE_EXTERNAL_STORAGE, using the request code itself as
     * the permission code, after a rationale dialog when the system says one is due. The pending
     * fields carry the track to onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio76342.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Cancel reaches this branch through the shared listener
                                        // in showConfirmDialog and drops the request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }
    /**
     * Checks, in order, that storage is mounted, that there is a playlist, that the index gives an
     * item, that it is not a live stream and, for ringtones only, that the device can ring. Each
     * failure shows a long toast. The work runs in SetRingtoneService, which receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed without telephony.
                    if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent wakeIntent =
                            new Intent(this, SetRingtoneService.class);
                    wakeIntent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_ITEM", item);
                    wakeIntent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    wakeIntent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(wakeIntent);
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.
                                    unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so quick changes replace its text instead of queueing new toasts. Null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * True unless the uri is null or equal to lastBadStreamUri. Callers pass the item's uri.
     */
    private boolean isNewStreamUri(String uri) {
        if (uri != null &&
                !uri.equals(lastBadStreamUri)) {
            return true;
        }
        return false;
    }
    /**
     * Clears the loader state, then posts to the handler, which was created with the activity on
     * its thread, so that the loading dialog is removed and the info dialog is shown there.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata metadata) {
        removeProgressFlags();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                    Audio76342.this.showTrackInfoDialog(audioItem, metadata);
                }
            });
        }
    }
    /** Stream metadata fetched for an item, from TrackMetadataListener. */
    void onMetadataLoaded(AudioItem audioItem, TrackMetadata metadata) {
        showTrackInfo(audioItem, metadata);
    }
    /** No track info load is running or pending any more. */
    void removeProgressFlags() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }
    /** The track info text opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    /** Drops a posted TrackInfoFallbackRunnable that has not run yet. */
    void removeFallbackTimer() {
        if (trackInfoFallback != null) {
            handler.removeCallbacks(trackInfoFallback);
            trackInfoFallback = null;
        }
    }
    /**
     * With metadata, the song title follows the item title after a blank line, and a status block
     * lists the online state, current and unique listeners, peak, maximum and bitrate, one per
     * line. Example: title "Radio" and song "Tune" give "Radio", two line breaks, then "Tune".
     * Without metadata, or with the empty instance, only the item title is used. Album, artist and
     * year are always blank, so their sections are hidden.
     */
    private void showTrackInfoDialog(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcast = "";
        StringBuilder builder;
        if (metadata != null &&
                metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            String title;
            if (metadata.getSongTitle().length() > 0) {
                title = audioItem.title + sep + sep + metadata.getSongTitle();
            } else {
                title = audioItem.title;
            }
            trackInfoTitle = title;
            builder = new StringBuilder();
            int onlineStringId =
                    (metadata.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            builder.append(getString(onlineStringId));
            builder.append(sep);
            builder.append(
                    getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners));
            builder.append(sep);
            builder.append(
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            builder.append(sep);
            builder.append(
                    getString(R.string.metadata_max_listeners, metadata.maxListeners));
            builder.append(sep);
            builder.append(
                    getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutcast = builder.toString();
        }
        else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
        isNewStreamUri(audioItem.uri);
    }
    /**
     * Negative positions are ignored. Any other tap plays the track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76342");
    }
    /**
     * The track info entry appears only when the index gives an item, and the ringtone entry also
     * needs telephony. An invalid index adds no entries. Each entry carries the position as its
     * item id for onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_OFFSET, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled &&
                    this.hasTelephony()) {
                menu.add(RINGTONE_MENU_OFFSET, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_OFFSET, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_OFFSET, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_OFFSET, position, 0,R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Item id -1 goes to the superclass. The listed groups act on the track whose position is the
     * item id. Inner groups 11 to 19 cover download with auto-play, download, cancel download,
     * play, pause, stop, restart from 0 and delete of the cached file. Unknown groups fall through
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        int group = item.getGroupId();
        switch (group) {
            case TRACK_INFO_MENU_OFFSET:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored in pendingTrackInfoItem, and the
                        // LOADING_TRACK_INFO_DIALOG branch of onPrepareDialog picks it up and
                        // starts the loader.
                        pendingTrackInfoItem = audioItem;
                        showDialog(LOADING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case RINGTONE_MENU_OFFSET:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // When write-settings access is missing, the user is sent to the system screen
                // first, and onActivityResult resumes the request.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(SET_RINGTONE, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                }
                break;
            case NOTIFICATION_MENU_OFFSET:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(SET_NOTIFICATION, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_NOTIFICATION, trackIndex);
                }
                break;
            case ALARM_MENU_OFFSET:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(SET_ALARM, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_ALARM, trackIndex);
                }
                break;
            case SHARE_MENU_OFFSET:
                if (!shareMenuEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);
                        // Empty now-playing text falls back to listening_to with the activity
                        // name.
                        if (text.length() == 0) {
                            text =
                                    getString(R.string.listening_to,
                                            ThemeUtils.getActivityName(this, defaultThemeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            default:
                AudioItem playableItem = null;
                Intent startIntent = null;
                switch (group) {
                    case 11:
                        // Download the track and start playback once it is cached.
                        if (playlist != null) {
                            playableItem =
                                    playlist.getItem(trackIndex);
                            if (playableItem != null &&
                                    playableItem.isDownloadable() &&
                                    !playableItem.type.isLiveStream()) {
                                // The play intent is wrapped in a PendingIntent with a fresh
                                // request code, so separate downloads keep separate intents and
                                // their extras are not overwritten. The cache service receives it
                                // for auto-play.
                                int requestCode = IdGenerator.nextId();
                                String title = playableItem.title;
                                Intent playIntent =
                                        new Intent(
                                                "com.ixratec.muhammadtahaaljunayd.audio.action.PLAY",
                                                null, this, AudioService.class);
                                playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX",
                                        trackIndex);
                                playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE",
                                        0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra(
                                        "com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio76342_PlaylistManager.getActionPrefix());
                                if (title != null &&
                                        !title.isEmpty()) {
                                    playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TITLE",
                                            title);
                                }
                                // The play intent also carries a PendingIntent that loads
                                // PLAYLIST_FILENAME through the manager, with its own fresh
                                // request code.
                                Intent loadIntent =
                                        Audio76342_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.nextId(),
                                                loadIntent, 0));
                                PendingIntent playPendingIntent =
                                        PendingIntent.getService(
                                                this, requestCode,
                                                playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY set to true and the play
                                    // intent attached starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(playableItem
                                                .uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        startIntent =
                                                new Intent(
                                                        "com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        startIntent.putExtra(
                                                "com.ixratec.muhammadtahaaljunayd.extra.FROM_URI",
                                                playableItem.uri);
                                        startIntent
                                                .putExtra(
                                                        "com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY",true);
                                        startIntent
                                                .putExtra(
                                                        "com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                        startService(startIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio76342");
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.
                                                    error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            playableItem =
                                    playlist.getItem(trackIndex);
                            if (playableItem != null &&
                                    playableItem.isDownloadable() &&
                                    !playableItem.type.isLiveStream()) {
                                // Same choice as the auto-play case, but with AUTOPLAY set to
                                // false and no play intent, so the file is only cached.
                                if (audioCacheService == null) {
                                    startIntent =
                                            new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    startIntent.putExtra(
                                            "com.ixratec.muhammadtahaaljunayd.extra.FROM_URI",
                                            playableItem.uri);
                                    startIntent.putExtra(
                                            "com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY",false);
                                    startService(startIntent);
                                } else {
                                    audioCacheService
                                            .download(playableItem.uri, false);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null &&
                                audioCacheService != null) {
                            playableItem =
                                    playlist.getItem(trackIndex);
                            if (playableItem != null) {
                                audioCacheService
                                        .cancelDownload(playableItem
                                                .uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio76342");
                        break;
                    case 16:
                        // Pause and stop act only when this row is the service's current track in
                        // this playlist. Other rows are ignored.
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            startIntent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                            startService(startIntent);
                        }
                        break;
                    case 17:
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            startIntent =
                                    new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                            startService(startIntent);
                        }
                        break;
                    // For the current track, it seeks to 0 and zeroes the cached progress. For
                    // other tracks, only the cached progress is zeroed, which needs the cache
                    // service. The rows are redrawn only if something changed.
                    case 18:
                        boolean changed = false;
                        if (audioService != null &&
                                playlist != null) {
                            boolean sameTrack =
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(trackIndex);
                            if (sameTrack) {
                                audioService.startPosition = 0;
                                audioService.setResumePending(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            playableItem =
                                    playlist.getItem(trackIndex);
                            if (playableItem != null) {
                                if (audioCacheService == null) {
                                    startIntent =
                                            new Intent(
                                                    "com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    startIntent.putExtra(
                                            "com.ixratec.muhammadtahaaljunayd.extra.FROM_URI",
                                            playableItem.uri);
                                    startService(startIntent);
                                } else {
                                    audioCacheService
                                            .deleteCachedFile(playableItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                // A handled inner case leaves the outer switch. An unhandled one has set handled
                // to false and goes to the superclass below.
                if (handled) {
                    break;
                }
        }
        return handled || super.onContextItemSelected(item);
    }
    /**
     * Return from the write-settings screen. If access is now granted, the stored request is
     * replayed through setRingtoneWithPermission, which still checks storage permission. Otherwise
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_FOR_RINGTONES) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The request code gives the ringtone type, and pendingTrackIndex gives the track. An
     * empty grantResults, as when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Stores the request, then explains why before opening the system write-settings screen for
     * this package. The result comes back to onActivityResult with WRITE_SETTINGS_FOR_RINGTONES.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixratec.muhammadtahaaljunayd"));
                                startActivityForResult(intent, WRITE_SETTINGS_FOR_RINGTONES);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Inflates the controls, wires the buttons, restores the track info and title state, then gets
     * a playlist. When the manager is busy, it waits for its broadcast. When the arrays are
     * expandable, it asks for a load. Otherwise it builds the playlist from resources right away.
     * Colours start from the theme until a toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoPending = false;
        this.setToolbarTitle(R.string.Audio76342_activity_title);
        // The stub is replaced by the music_controls layout. With View.NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =(ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =(ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultThemeIndex == -1) {
            defaultThemeIndex =
                    ThemeUtils.getActivityIndex(this, getClass().getName());
        }
        // A restored showingTrackInfo flag or stored item marks track info as pending, which later
        // sets a zero max age on the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadStreamUri =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only at creation. updateAdapter or onServiceConnected plays this index once
            // both the playlist and the service exist.
            autoPlayTrackIndex =
                    intent.getIntExtra(AUTO_PLAY_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is idle, expandability is checked again. When it is loading or
        // expanding, the restored flag is kept, or is recomputed on a fresh start, and the reply
        // broadcast brings the playlist.
        if (!Audio76342_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio76342_track_types,
                            R.array.Audio76342_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day, or 0 while a track info dialog is open or being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved modes, so the list shows before any service exists.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = PLAYLIST_PATH;
                Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.Audio76342_track_files,
                        R.array.Audio76342_track_titles,
                        R.array.Audio76342_track_descriptions,
                        R.array.Audio76342_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio76342_track_types,
                                R.array.Audio76342_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner, which is deferred until the
            // menu exists if needed.
            if (Audio76342_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }


    /**
     * Builds the two track info dialogs. OK or cancel on the info dialog clears showingTrackInfo,
     * so it is neither saved as open nor restored. Cancelling the loading dialog while a loader
     * runs cancels it, forgets its item and removes the dialog, so showDialog builds a new one
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case LOADING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoLoader != null) {
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(LOADING_TRACK_INFO_DIALOG);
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
     * For the info dialog, each section is filled from the track info fields. Heading, divider and
     * text are shown or hidden together by whether the field is empty, and the description also
     * restores the saved scroll offset. For the loading dialog, the loader for
     * pendingTrackInfoItem starts here, so every showDialog call starts a new load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // With showingTrackInfo false, the views are left as they are.
            if (showingTrackInfo &&
                    trackInfoView != null) {
                boolean hasValue;
                TextView titleView =
                        (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                if (titleView != null) {
                    hasValue = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0;
                    titleView.setText((hasValue ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title)));
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                hasValue = trackInfoArtist != null &&
                        trackInfoArtist.length() > 0;
                if (hasValue) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                hasValue = trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0;
                if (hasValue) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                hasValue = trackInfoYear != null &&
                        trackInfoYear.length() > 0;
                if (hasValue) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasValue = trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0;
                if (hasValue) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                hasValue = trackInfoDescription != null &&
                        trackInfoDescription.length() > 0;
                if (hasValue) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the text has been laid
                            // out, when the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == LOADING_TRACK_INFO_DIALOG) {
            // Starts the loader for the pending item: stream metadata for live streams, asset info
            // for bundled files, and file tags otherwise. Each path ends in the track info dialog.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Metadata is fetched only for a uri different from lastBadStreamUri. Otherwise the
                    // dialog opens without it.
                    if (isNewStreamUri(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackMetadataListener downloadListener =
                                new TrackMetadataListener(this, audioItem);
                        ShoutcastInfoTask downloadTask =
                                new ShoutcastInfoTask(downloadListener);
                        trackInfoLoader = downloadTask;
                        // ShoutcastInfoTask runs in the background and reports through
                        // TrackMetadataListener, which ends in onMetadataLoaded and then
                        // showTrackInfo.
                        downloadTask.execute(
                                new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoDialogCallback trackInfoCallback =
                            new TrackInfoDialogCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoFetchTask task =
                                new AssetInfoFetchTask(trackInfoCallback);
                        trackInfoLoader = task;
                        // Asset tracks are opened from the playlist folder inside the assets when
                        // a folder is set. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets a dialog. The fallback
                            // runnable is posted and kept in trackInfoFallback, so
                            // removeFallbackTimer can drop it before it runs.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                trackInfoFallback = new TrackInfoFallbackRunnable(this, audioItem);
                                handler.post(trackInfoFallback);
                            }
                        }
                        return;
                    }
                    else {
                        // All other tracks are read by FileInfoTask from their uri, and it reports
                        // through trackInfoCallback.
                        FileInfoTask task =
                                new FileInfoTask(trackInfoCallback);
                        trackInfoLoader = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                }
            }
            // With nothing to load, the loading dialog is removed and a toast says so. The removal
            // is posted so it runs after showDialog has shown the dialog.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }
    /**
     * When enabled, share is pinned as an always-visible action, and otherwise it is removed. The
     * refresh item exists only with needRefreshAction, and finding it here lets a deferred spinner
     * start.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Checks the submenu entry that matches the current modes each time the menu opens. SEQUENTIAL
     * maps to shuffle_mode_off and any other shuffle mode to shuffle_mode_on. ONE_TRACK and
     * ALL_TRACKS map to their entries, and any other repeat mode to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int currItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode =
                        getShuffleModeOrDefault();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currItemId = R.id.shuffle_mode_off;
                }
                MenuItem currItem = subMenu.findItem(currItemId);
                if (currItem != null) {
                    currItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int currItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode =
                        getRepeatModeOrDefault();
                switch (repeatMode) {
                    case ONE_TRACK:
                        currItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currItem = subMenu.findItem(currItemId);
                if (currItem != null) {
                    currItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The shuffle entries leave handled false, so the superclass also sees them. The repeat
     * entries act only with a playlist. The other known items always count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // With a prepared service, its now-playing text is used unless it is empty or the
                // no_track placeholder, and a remote item's uri is appended. Otherwise this
                // playlist's current item is described through getNowPlayingText. Example: text
                // "Song" and remote uri u give listening_to with "Song", a space, then u.
                String nowPlayingText = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText =
                                getString(R.string.listening_to,trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem =
                                playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    ThemeUtils.getActivityName(this, defaultThemeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved first, so updateAdapter can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio76342");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays its current index, or index 0
            // without a playlist. It needs a bound service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76342");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this playlist. Otherwise
                // they only move this playlist's cursor and redraw the rows, so nothing starts
                // playing.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat
                // indicator cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each
                // change shows a toast with the new mode.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatModeOrDefault()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * For expandable playlists, the manager's stored status decides: EXPANDED triggers a new
     * expansion, and SAVED a load that accepts a file up to a day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus =
                    Audio76342_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    /**
     * Binds the service unless it is bound or binding, and registers each of the three receivers
     * once, since a null field means unregistered. It then syncs the seek bar, which shows
     * no_track until the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds, unregisters the receivers and drops the cached views, so
     * they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio76342_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // audioService stays set after unbinding. onStart binds again, and onServiceConnected
        // replaces the reference.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Cancels any running loader and forgets its item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * retainingInstance is reset here and set in onRetainCustomNonConfigurationInstance, which the
     * framework calls when the activity is recreated for a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Saves the track info state that onCreate reads back. The live scroll offset is read from the
     * dialog's scroll view only while the dialog is showing, and otherwise the last stored offset
     * is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED take over the manager's
     * playlist with the current modes, sync it into the service and redraw. NOT_LOADED falls back
     * to expanding. An ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService stays true only when the service is connected and either has no
            // playlist or has the same one. That is judged against the old playlist before the new
            // one replaces it.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio76342_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A playlist that is paused in the service starts blinking again once the new
                    // list is in place.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist expandedPlaylist = Audio76342_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action, so only ERROR is examined. PlaylistStatus.valueOf
            // throws IllegalArgumentException for a status string that is not a constant name.
            if (!"com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED drives the
     * buttons, blinking and seek bar. POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED
     * sets the title. ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");
                intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes the progress before the duration is known.
                // Playing rebuilds the bar through updateSeekBar. Paused shows play and blinks the
                // time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, a real track title is cleared, and the no_track
                        // placeholder is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                return;
            }
            if ("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. While the service is stopped and a real
                // title is showing, new text is replaced by an empty string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads and changes from its background
         * thread.
         */
        Audio76342 activity;

        /**
         * Returns true when any cache entry changed. With a service, each cached item's downloaded
         * flag is checked against its file, queued items start downloading when online, other
         * items' PLAYING or STREAMING marks become STOPPED, and the current item gets PLAYING,
         * STREAMING or PAUSED. Without a service, only the downloaded flags are brought in line.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isExternalStorageAvailable();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // For another playlist, currentItem is AudioItem.empty() and
                            // samePlaylist is false, which keeps the current-item branch below
                            // from running.
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged download whose file is gone, or whose storage is
                                // unavailable, loses the flag. An unflagged DOWNLOADED entry gains
                                // the flag when its file is present and falls back to NONE when it
                                // is not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState comes from the item fetched before the updates above,
                                // so a status set just now is not seen here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state, and the loop moves on.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is unboxed to a boolean. The rows are redrawn only when the run was not
         * cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
