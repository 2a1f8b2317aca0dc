/*
 * Shows a podcast's episode list and drives playback and downloads for it through two bound
 * services: an audio service that plays a playlist, and an audio cache service that downloads
 * files and tracks their state. onCreate either builds the playlist from resource arrays or asks a
 * playlist manager service for it; the manager reports load, expand and error results back as
 * local broadcasts. onStart binds both services and registers four local receivers, and onStop
 * saves, cancels, unbinds and unregisters again. The playlist object is shared with the list
 * adapter and, when the service plays the same list, with the service itself, so index and
 * playback-state changes show in all three. A background CacheSyncTask reconciles cache records
 * with files on disk and with what the service is playing, and each row's long-press menu
 * dispatches its actions by menu group.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

//This is the main screen for a podcast.

public class Podcast_1607661003_08d3427947 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaybackListeners.PlaybackEventListener, PlaybackListeners.PlaybackStateListener
{
    // Request codes for the storage permission; also used as context menu groups.
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * The values 1, 2 and 3 must stay distinct from every MENU_ group below, because
     * onContextItemSelected switches on the group id across both sets in one switch; the same
     * value later becomes the permission request code and picks the RingtoneManager type.
     */
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    // Context menu groups.
    private static final int MENU_SHARE = 4;
    /**
     * Every context menu entry is added with its action as the group and the playlist index as the
     * item id, so onContextItemSelected recovers both the action and the row from the chosen
     * MenuItem alone.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * A value of -1 in either field means no sound request is pending. Both are set before any
     * permission prompt and reset to -1 on decline, cancel, a finished request or a finished
     * result, so a late answer cannot act on an older request.
     */
    private int permissionRequestType = -1;
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister all four
     * receivers, so onCreate must run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Podcast_1607661003_08d3427947.AudioServiceReceiver audioServiceReceiver;
    private Podcast_1607661003_08d3427947.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Kept and reused by setRepeatMode, so quick repeated changes replace the shown text instead
     * of queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Stays -1 until onCreate looks up this activity's index through ThemeUtils; both share paths
     * use it to fall back to the activity name as the shared text.
     */
    int themeId = -1;
    private int unusedValue1 = 0xDFFFFFFF;
    private int unusedValue2 = 0xDFFFFFFF;
    /**
     * Created in onCreate. Service callbacks, receivers, playItem and onStop call getAdapter on it
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy; null means there is
     * no service to send intents to, and most actions then do nothing.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection arrives. serviceStarted becomes true as soon
     * as a bind is requested, so onStart does not bind a second time while a connection is still
     * pending, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Same pairing for the cache service: audioCacheBinding is set when the bind is requested,
     * audioCacheBound when the connection arrives, and onStop clears both after unbinding.
     */
    private boolean audioCacheBinding;
    private boolean audioCacheBound;
    /**
     * Set by the cache connection and cleared in onStop; the adapter, the context menu, playItem
     * and the sync task all check it for null before use.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Holds the most recently started sync. Every new start replaces the reference, and onStop
     * cancels whichever task it then points to.
     */
    private Podcast_1607661003_08d3427947.CacheSyncTask cacheSyncTask;
    /**
     * The list shown in the adapter. When the service already plays the same playlist,
     * onServiceConnected replaces this with the service's own object, so both then read and write
     * one shared instance.
     */
    private Playlist playlist;
    private CacheStateListener cacheStateListener;
    /**
     * Forced to false in onCreate. When true, index 0 is played once the service and playlist are
     * both available, and the flag is cleared after that one use.
     */
    private boolean autoPlayFirst;
    /**
     * Context menu groups 1 to 3 act only when the matching flag is true; with false they simply
     * break and report the selection as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the per-row Share entry and its action; shareOptionEnabled decides in
     * onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * True when the track resources need the playlist manager to expand them. Saved in instance
     * state; it decides whether onCreate requests a load, whether onStop saves the list and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable, and survives recreation through instance state.
     */
    private boolean refreshNeeded;
    /**
     * Keys in the activity-private preferences file from getPreferences; restoreListPosition reads
     * only the list index back, while saveListPosition also writes the state and the current
     * track.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String LIST_INDEX_PREF = "listIndex";
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Static, so it is shared by every instance of this activity; onCreateItemContextMenu offers
     * the download entries only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Flipped by the blink runnable each time it runs, so the time view alternates between shown
     * and hidden.
     */
    private boolean timeVisible = false;
    private BlinkController blinkController;
    private SeekBar seekBar;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshItem;
    /**
     * True when refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu shows it once the item is inflated, and the flag is carried across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retained;
    /**
     * Created with the activity on the main thread, so posted runnables run there; showTrackInfo
     * and the info fallbacks post through it to touch dialogs and views from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. They
     * live in their own namespace, so sharing numbers with the permission codes causes no clash.
     */
    static final int SHOW_DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG_TRACK_INFO = 3;
    /**
     * These track info values survive recreation through onSaveInstanceState, and onPrepareDialog
     * rebuilds the dialog's sections from them rather than from the item.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Captured from the dialog's scroll view at save time and applied again with a posted scrollTo
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * The item whose info is being fetched. It is parcelled into saved state, so a recreated
     * activity fetches again, and onCreate then asks for the saved playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * volatile because the metadata listener may write it from a thread other than the main one;
     * isNewStreamUri reads it to skip re-querying a stream whose status page failed.
     */
    volatile String lastBadStreamUri;
    /**
     * Static and shared by all instances; isParentReachable asks it whether the material theme is
     * supported.
     */
    private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();
    /**
     * Updated only when the swatch callback reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Read once in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Taken from the launch intent's AutoPlayTrack extra, where -1 means none. It is reset to -1
     * once used, either on service connect or in refreshAdapter, so it plays at most once.
     */
    private int autoPlayTrack = -1;


    /**
     * Connection to the audio service. On connect it reconciles the service's playlist with this
     * one, starts a cache sync, handles the pending autoplay and rebuilds the options menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands out the service through serviceReference. The null check below covers the
            // case where get() yields nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // Set even when the reference yields null; the block below then skips all playlist
            // work, but the menu is still rebuilt.
            serviceBound = true;


            // Both are needed: without a playlist there is nothing to hand over, and without the
            // service there is nothing to hand it to.
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's playlist outright
                // and marks it active.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Type 2 is the same value every play intent in this activity sends as the
                    // player type extra.
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    // This is an object assignment, so from here the activity and the service
                    // share one Playlist, and index and state changes made by either are seen by
                    // both.
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);

                    // Update the adapter's list.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter is null until refreshAdapter has run, which happens only after
                    // the playlist has been built or loaded.
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // Start the cache service sync task.
                cacheSyncTask = new Podcast_1607661003_08d3427947.CacheSyncTask();
                // A sync runs now because the cache states of playing and streaming items depend
                // on what the service just reported.
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // A specific track takes precedence over the first one. Both flags are cleared
                // after use, so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playItem(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playItem(0);
                    autoPlayFirst = false;
                }


            }

            // We have the service now, so we can create the action bar.
            supportInvalidateOptionsMenu();

        }


        // Only the flag is cleared; the audioService field keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };


    /**
     * Connection to the audio cache service. On connect it selects the cache file, reactivates
     * this playlist in the audio service if that is the same list, gives the adapter its cache
     * listener and starts a sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Unlike the audio connection, this reference is used without a null check on the next
            // lines.
            audioCacheService = (AudioCacheService)((ServiceBinder)service)
                    .serviceReference.get();
            audioCacheBound = true;


            // Selects the shared cache file and folds in this podcast's own cache file. onStart
            // repeats the same pair when already bound, and the LOADED broadcast watches for
            // either name.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast_1607661003_08d3427947_cache.dat");

            // Re-marks the playlist active only when the service plays the same list; otherwise
            // the service's list is left alone.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setPlaylistActive(true);
                }
            }

            // Update the adapter.
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter reads per-row download and playback state through this listener.
            if (adapter != null)
                adapter.setCacheStateListener(audioCacheService);

            // Cache states can now be compared with files on disk, so a sync is started.
            cacheSyncTask = new Podcast_1607661003_08d3427947.CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();


        }


        // Detaching the listener keeps the adapter from querying a service that has gone away; the
        // audioCacheService field itself is cleared only in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            cacheStateListener = null;

            // Update the adapter.
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStateListener(null);

        }
    };


    /**
     * The blink runnable toggles the time view each run. timeVisible starts false, so the first
     * run hides the view and sets the flag to true, the second shows it again, and so on.
     */
    public Podcast_1607661003_08d3427947()
    {
        super();
        blinkController = new BlinkController(
                new Runnable()
                {

                    @Override
                    public final void run()
                    {
                        // Does nothing until setTimeText has looked up the view, so nothing blinks
                        // before the first time update.
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setVisibility(
                                    timeVisible ? View.VISIBLE :
                                            View.INVISIBLE);
                            timeVisible = !timeVisible;
                        }
                    }
                });
    }


    /**
     * Polls the service for its position, updates the seek bar and time text, and schedules itself
     * again one second later only while the service reports playing, so the polling stops on its
     * own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Runs only after both a service and a seek bar exist; a position of -1 is
                    // handled below.
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMillis(position));
                    }
                    else    // Probably loading or buffering.
                    {
                        // For -1 the time text is forced to 0:00 instead of being formatted.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar keeps the loop on the main thread; onStop nulls
                        // seekBar, which ends the loop at its next run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }


    };


    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, the platform returns an
     * existing PendingIntent whenever action, component and request code all match, and ignores
     * the new extras, so each caller passes a fresh request code to keep every track's intent
     * separate.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist, int trackIndex, String trackTitle,
                                                 int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist,
                trackIndex, trackTitle);

        // The cache service fires this once a download-and-play finishes.
        return PendingIntent.getService(context, requestCode, intent, 0);

    }

    /**
     * Builds a PLAY intent for the audio service that carries the track index, player type 2, the
     * playlist id when known, the manager's action prefix and the title when there is one. It also
     * nests a PendingIntent that has the playlist manager load the saved playlist file.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);

        // With a null playlist the id extra is left out, and the receiver gets only the index.
        if (playlist != null)
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1607661003_08d3427947_PlaylistManager.getActionPrefix());

        // A null or empty title is not sent.
        if (trackTitle != null && !trackTitle.isEmpty())
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TITLE", trackTitle);

        // Intent that has the playlist manager load the playlist for the service.
        Intent loadIntent = Podcast_1607661003_08d3427947_PlaylistManager.createLoadIntent(context,
                "Podcast_1607661003_08d3427947_playlist.json");

        // The nested load intent also gets a request code from IdGenerator, for the same matching
        // reason as in createPlayPendingIntent.
        PendingIntent pendingIntent =
                PendingIntent.getService(context,
                        IdGenerator.nextId(),
                        loadIntent, 0);

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }


    /**
     * Builds the share text for one item. The title comes first, followed by whichever of album,
     * artist and parsed date exist in parentheses, separated by commas, and then a space and the
     * item's URI. Example: title Ep 1, album Talks, no artist and a parseable date give "Ep 1
     * (Talks, <short date>) <uri>". The whole string is finally placed into the listening_to
     * resource string.
     */
    private String buildListeningText(AudioItem item)
    {
        // Stays empty for a null item, or for an item with neither a title nor a URI.
        String listeningToText = "";
        if (item != null)
        {
            String title = item.title;
            // Without a title the text is just the URI; the details are added only when there is a
            // title to attach them to.
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artistName = item.artist;
                String pubDate = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                // DateParser.parse returning null means no usable date; each branch below parses
                // the string again to format it.
                boolean hasDate = (DateParser.parse(pubDate) != null);

                // When none of the three details exist, no parentheses are added and the title
                // goes straight to the URI.
                if (hasAlbum || hasArtist || hasDate)
                {
                    String titleWithDetails = title + " (";
                    if (hasAlbum)
                    {
                        // With an album present, the artist and date follow it, each after a
                        // comma.
                        titleWithDetails += album;

                        if (hasArtist)
                        {
                            titleWithDetails += ", " + artistName;
                        }

                        if (hasDate)
                        {
                            titleWithDetails += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(pubDate).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist)
                    {

                        titleWithDetails += artistName;

                        if (hasDate)
                        {
                            titleWithDetails += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(pubDate).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate)
                    {
                        titleWithDetails += DateUtils.formatDateTime(this,
                                DateParser.parse(pubDate).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }

                    // The closing parenthesis is added after whichever branch ran, so every opened
                    // pair is closed.
                    titleWithDetails += ")";
                    title = titleWithDetails;

                }

                // The title was checked as non-empty above, so the space is always added here.
                if (title.length() > 0)
                {
                    title += " ";
                }

                title += item.uri;

                listeningToText = title;
            }
            else
            {
                // Show the URL.
                String uri = item.uri;
                // With no title, an empty or null URI leaves the text empty.
                if (uri != null && uri.length() > 0)
                {
                    listeningToText = item.uri;

                }
            }

        }

        // getString with an argument fills the resource's format placeholder with the built text.
        return getString(R.string.listening_to, listeningToText);

    }


    /**
     * Stores the request, then checks the storage write permission. Without it, the method either
     * explains first and requests on OK, or requests straight away, and returns with the fields
     * still set for onRequestPermissionsResult. With it, the sound is set now and the fields are
     * cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        // These must be stored before any prompt, since the dialog listeners and the later
        // permission result read them instead of the arguments.
        permissionRequestType = type;
        permissionItemIndex = trackIndex;

        // Storage write access is checked here; write-settings access has already been checked by
        // the caller through canWriteSettings.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here when the user has denied the permission before
            // without choosing not to be asked again, and in that case an explanation is shown
            // first.
            boolean doPermissionRequest =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE");
            if (doPermissionRequest)
            {

                // Both buttons share one listener, which tells them apart by the which value; the
                // cancel listener covers back-press and outside taps.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Declining drops the pending request so that a later
                                    // result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clearing both fields means a stale answer later finds
                                        // nothing to act on.
                                        permissionRequestType = -1;
                                        permissionItemIndex = -1;
                                        break;


                                    // The stored type is the request code, which lets
                                    // onRequestPermissionsResult map the answer back to ringtone,
                                    // notification or alarm.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1607661003_08d3427947.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestType);
                                        break;

                                    default:
                                        permissionRequestType = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog counts as declining.
                                permissionRequestType = -1;
                                permissionItemIndex = -1;

                            }
                        });
                // Returns with the request still pending; the outcome arrives through
                // onRequestPermissionsResult.
                return;
            }
            else
            {
                // The type becomes the request code, so the result comes back in the matching case
                // of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
                return;
            }
        }

        // We already have permission, so set the sound now.
        switch (type)
        {
            // Maps request type 1, 2 or 3 to the matching RingtoneManager type; any other value
            // sets nothing.
            case Podcast_1607661003_08d3427947.SET_RINGTONE_PERMISSION_REQUEST:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case Podcast_1607661003_08d3427947.SET_NOTIFICATION_PERMISSION_REQUEST:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case Podcast_1607661003_08d3427947.SET_ALARM_PERMISSION_REQUEST:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        // The request is finished, so it is cleared here in the same way a result would clear it.
        permissionRequestType = -1;
        permissionItemIndex = -1;

    }


    /**
     * Sets a track as the ringtone, notification, or alarm.
     * Must only be called from the UI thread.
     *
     * @param index The index of the item in the playlist.
     * @param type  The type of sound to set, one of the RingtoneManager types.
     */
    private void setAsSound(int index, int type)
    {
        // Each failing check shows its own toast and stops. The checks are, in order: storage
        // mounted, playlist present, index valid, not a live stream, and, for ringtones only, a
        // phone radio present. On success, SetRingtoneService receives the item, the playlist
        // folder and the type.
        final boolean mounted = isExternalStorageMounted();
        if (mounted)
        {
            if (playlist != null)
            {
                // An out-of-range index gives null, which leads to the could-not-get-item toast
                // below.
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                // If we have the audio item, send it to the set ringtone service.
                if (item != null)
                {
                    // Live streams have no fixed file to save, so they are refused with the type's
                    // name in the message.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // isCellularAvailable is false only on a device whose TelephonyManager
                        // reports no phone type, and the refusal applies only to ringtones;
                        // notification and alarm sounds pass.
                        if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The result of setting the sound comes back later as a broadcast on
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }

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
        }
        else
        {
            // If the SD card can't be written to, we can't save the file.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Requests a load of the playlist if it is no older than the given max age.
     * The result is broadcast and handled by PlaylistManagerReceiver.
     *
     * @param maxAgeMillis
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // an expansion. onCreate passes 0 while track info is being restored, and one day (1000 ×
        // 60 × 60 × 24 = 86,400,000 ms) otherwise.
        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.LOAD", null,
                this, Podcast_1607661003_08d3427947_PlaylistManager.class);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Podcast_1607661003_08d3427947_playlist.json");
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

    }


    /**
     * Called with the fetched metadata for an item. The task and the pending item are cleared at
     * once, and the dialog work is posted to the main-thread handler so it can touch views
     * whatever thread the caller is on. It builds the title and status text, clears artist, album
     * and year, takes the item's description, resets the scroll and shows the dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clearing these first means the progress dialog's cancel listener no longer finds a task
        // to cancel.
        infoTask = null;
        pendingItem = null;
        // A local copy of the final handler, captured by the runnable below.
        final Handler handler = this.handler;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // No matter what, dismiss the waiting dialog.
                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);

                    // The platform line separator is used between the status lines and around the
                    // song title.
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastText;
                    // Null or empty metadata shows the playlist title only and hides the status
                    // section. The shoutcast listener has already stored this URL in lastBadStreamUri.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    else
                    {
                        // A non-empty song title is placed under the playlist title after a blank
                        // line. Example: item "Live" with song "Intro" shows "Live", an empty
                        // line, then "Intro".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }


                        // A status value other than 0 is shown as online. Listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcastText = getString(
                                metadata.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);


                    }

                    // This path shows only title, status and description, so the other sections
                    // are emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    // A null or empty description hides the description section in
                    // onPrepareDialog.
                    trackInfoDescription = item.description;

                    // A fresh result always opens scrolled to the top; the saved scroll applies
                    // only when the same dialog is restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The managed dialog is created once; onPrepareDialog fills it from the fields
                    // above on every show.
                    showDialog(Podcast_1607661003_08d3427947.SHOW_DIALOG_TRACK_INFO);

                    isNewStreamUri(item.uri);

                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, whichever exist, stores its name in
     * preferences and, when given non-empty text, shows it in the shared toast. The options menu
     * passes null, so its choices show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String notification)
    {
        // A null service just means the mode is not pushed there; the playlist and preferences are
        // still updated.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        // Save the mode to preferences.

        SharedPreferences preferences = getSharedPreferences("com.ixratec.muhammadtahaaljunayd.SoundBoardActivity",
                Context.MODE_PRIVATE);
        // The mode is stored by its enum name under REPEAT_MODE in a preferences file shared by
        // name, not in this activity's own getPreferences file.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }


        if (notification != null && notification.length() > 0)
        {
            if (notification != null && notification.length() > 0)
            {
                // The toast is created once with empty text and then only has its text replaced.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(notification);
                    toast.show();
                }
            }
        }

    }

    /**
     * Builds an OK/Cancel dialog that routes both buttons to one listener and back-press or
     * outside taps to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a null URI or for the URI whose status page failed last time. While
     * lastBadStreamUri is null, every non-null URI counts as new.
     */
    private boolean isNewStreamUri(String uri)
    {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Reads the activity's audioCacheService field, not a caller's copy. It returns false when
     * that field is null or the name is null or empty, and otherwise checks whether the file at
     * the service's path for that name exists.
     */
    private boolean isCachedFileOnDisk(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Asks for the system permission to change settings, which sound changes need from API 23. On
     * OK the system settings screen for this package opens with request code 50, and
     * onActivityResult resumes from there; decline or cancel clears the stored request.
     */
    private void setWriteSettingsPermission(int type, int trackIndex)
    {
        // Stored before the dialog so onActivityResult can continue with the same type and index.
        permissionRequestType = type;
        permissionItemIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
                {

                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // This is a system settings screen, not a runtime permission
                                // prompt, so the answer arrives in onActivityResult, not
                                // onRequestPermissionsResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.ixratec.muhammadtahaaljunayd"));
                                startActivityForResult(intent, 50);
                                return;

                            default:
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                    }
                });
    }


    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state when it plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service list, the new one is handed over directly. If the service list is not
        // the identical object but represents the same playlist, the service's current track index
        // is carried into the new list. If it is a different playlist, the method returns without
        // touching the service.
        if (audioService != null && newPlaylist != null)
        {
            // Callers assign the field before calling, so comparing with the playlist field below
            // is, in practice, comparing with newPlaylist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verifyState();
                // When the service already holds this very object, its index is already correct
                // and only the state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // Returning here keeps another playlist that the service is playing from being
                    // replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The stored index may not point at the playing track in the new list. It is
                    // checked there against the service's current item and, failing that, looked
                    // up in the new list by item and then by URL. If no match is found the index
                    // stays -1 and setCurrentIndex is skipped.
                    int index = servicePlaylist.getCurrentIndex();

                    // Make sure the index is for the currently playing item. If not, find it.
                    if (index == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Example: the service plays the item at index 3, and a refresh added an
                        // episode at the top, so that item is now at 4. areSame on new item 3
                        // fails, indexOf finds 4, and setCurrentIndex(4) follows.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1, so an item that could not be found leaves the new
                    // list's index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied so the adapter and the context menu, which read
                // playlist.playbackState, match the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This is reached when the service had no list, when it held the identical object, or
            // when the index was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }

    }


    /**
     * This reconciles cache records with the files on disk and with playback. Flagged entries
     * whose file is gone, or whose caching is not allowed, lose the flag. DOWNLOADED entries
     * become flagged when their file exists and are reset to NONE when it does not. QUEUED entries
     * are retried when downloads are allowed. PLAYING and STREAMING entries that are no longer
     * current become STOPPED. The result says whether the list needs redrawing. The two services
     * are read once, so onStop or onDestroy clearing their fields does not reach a running sync.
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * The task takes no arguments; it reads the playlist and the services from the outer
         * activity.
         */
        public CacheSyncTask()
        {
        }

        /**
         * Runs off the main thread and returns a Boolean saying whether any cache record changed.
         * It uses the service references copied just below, while each access to the playlist
         * field re-reads it.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Local copies keep both references fixed for the whole run.
            final AudioCacheService audioCacheService = Podcast_1607661003_08d3427947.this.audioCacheService;
            final AudioService audioService = Podcast_1607661003_08d3427947.this.audioService;

            // Any status or flag change sets this; onPostExecute redraws the list only when it is
            // true.
            boolean changeMade = false;
            // Without the cache service there are no records to check, so the task returns false.
            if (playlist != null && audioCacheService != null)
            {
                // When external storage is unavailable, every flagged entry loses its flag and
                // every DOWNLOADED entry falls back to NONE, because no file can be confirmed.
                final boolean shouldCacheItems = NetworkState.isExternalStorageAvailable();
                // Queued downloads are retried only while connected.
                final boolean shouldDownloadItems = NetworkState.isConnected();
                // With the service, play states are also reconciled; the no-service branch below
                // checks only the files.
                if (audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the empty item matches nothing, so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    // The size is read once; the loop reads the playlist field again for each
                    // item.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Checked per item, so onStop's cancel ends the loop at the next item.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // True only for the item the service is playing in this same playlist.
                            boolean currentlyPlaying = item.isSameAs(currentItem);

                            // Items with no cache record skip the file and queue checks, but can
                            // still receive a play status below.
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // The downloaded flag and the DOWNLOADED state are handled
                                // separately: a set flag is only checked for loss, while the state
                                // is either promoted to the flag or reset.
                                if (cacheItem.downloaded)
                                {
                                    // Make sure the cached file is really there.
                                    boolean filledInCache = shouldCacheItems &&
                                            isCachedFileOnDisk(cacheItem.fileName);

                                    // The record claims a file that is missing or cannot be used,
                                    // so its flag is cleared.
                                    if (!filledInCache)
                                    {
                                        audioCacheService.setItemFlag(uri, false);
                                        changeMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean filledInCache = shouldCacheItems &&
                                            isCachedFileOnDisk(cacheItem.fileName);

                                    // Example: a record in DOWNLOADED whose file exists gets its
                                    // flag set; if the file is gone, the state returns to NONE.
                                    // Either way it counts as a change.
                                    if (filledInCache)
                                    {
                                        audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changeMade = true;

                                }

                                // Retry queued downloads; stop items that are no longer playing.
                                CacheItem.CacheState state = cacheItem.state;
                                // A retry goes through download with false as its second argument,
                                // and only for items that have a URI and are not live streams.
                                if (shouldDownloadItems && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.hasUri() && !item.type.isLiveStream())
                                        audioCacheService.download(item.uri, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record that is no longer the current
                                    // item in this playlist is moved to STOPPED.
                                    if (!(samePlaylist && currentlyPlaying))
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changeMade = true;
                                    }
                                }

                            }

                            // The current item's status is written fresh from the service each
                            // run: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && currentlyPlaying)
                            {
                                // Set the status of the currently playing item.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // In any other service state the record is left as it is and
                                    // no change is counted.
                                    continue;
                                }
                                // Reached only after one of the statuses above was written.
                                changeMade = true;
                            }

                        }
                    }


                }
                else // no audio service
                {
                    // Without a service, only the file checks run: no queue retry and no
                    // play-state changes.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // Items with no cache record are skipped in this branch.
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // Make sure the cached file is really there.
                                    boolean filledInCache = shouldCacheItems &&
                                            isCachedFileOnDisk(cacheItem.fileName);

                                    if (!filledInCache)
                                    {
                                        audioCacheService.setItemFlag(uri, false);
                                        changeMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean filledInCache = shouldCacheItems &&
                                            isCachedFileOnDisk(cacheItem.fileName);

                                    if (filledInCache)
                                    {
                                        audioCacheService.setItemFlag(uri, filledInCache);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }


                                    changeMade = true;

                                }
                            }

                        }
                    }


                }

            }
            else if (playlist != null)
            {
                // This branch covers a playlist with no bound cache service; nothing is changed,
                // and false is returned.
                AudioCacheService audioCache = audioCacheService;
            }

            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return changeMade;
        }


        /**
         * Runs on the main thread after doInBackground finishes.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The unboxing relies on doInBackground always returning a Boolean, which every path
            // above does.
            boolean changeMade = (Boolean)result;
            // A cancelled task does not redraw, and an unchanged run does not either.
            if (!isCancelled() && changeMade && recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }


        /**
         * When cancelled, onPostExecute is not called, so a cancelled sync never redraws.
         */
        @Override
        protected final void onCancelled()
        {

        }

    }


    /**
     * Stores the text for saved state and shows it in the track title view, looking the view up
     * again whenever the cached reference has been cleared.
     */
    private void setTrackTitle(String title)
    {
        // Stored even when the view is missing, so a recreated activity can show it later.
        statusText = title;
        // playItem and onStop null this reference, forcing a fresh lookup here.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Makes the index current and, when the adapter has an item there and the service is bound,
     * hands the playlist to the service and sends a PLAY intent, adding the saved cache progress
     * as the seek target. It binds again if no connection exists yet.
     */
    private void playItem(final int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set even when nothing can play, so the list still marks the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so this needs recyclerView and does nothing before
        // refreshAdapter has run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets this activity's playlist object on every play, so both share it
                // from here on.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);

                // Action and class both come from the running service instance, not from
                // constants.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);

                // Resume from the position saved in the cache, if any.
                if (audioCacheService != null)
                {
                    // A progress of 0 or more is sent as SEEK_TO, so a value of 0 after a rewind
                    // starts from the beginning; -1 sends nothing.
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress >= 0)
                        intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", progress);
                }

                // startService is used in addition to the binding, so playback does not depend on
                // this activity staying bound.
                startService(intent);

                // Forces setTrackTitle to look the view up again.
                trackTitleView = null;
                // If the connection has dropped, a new bind is requested with the same play
                // intent.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }


    }


    /**
     * Maps a RingtoneManager type to its display name for toasts; callers pass only ringtone,
     * notification or alarm.
     */
    private String getSoundTypeName(int type)
    {
        int nameResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameResId = R.string.notification_sound;
                break;

            }

            case RingtoneManager.TYPE_ALARM:
            {
                nameResId = R.string.alarm_sound;
                break;
            }

            default:
            {
                // Any other type fails fast with the type's value in the message.
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
            }

        }

        return getString(nameResId);

    }

    /**
     * Builds the lower-case prefix "podcast_event".
     */
    private static String getEventPrefix()
    {
        String prefix = "Podcast".toLowerCase();

        prefix += "_event";

        return prefix;

    }
    /**
     * Registers a playlist template with the manager, then asks the manager service to expand the
     * resource arrays into a playlist, save it to the JSON file, and report back. The spinner is
     * hidden again on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
     */
    private void startPlaylistExpansion()
    {
        // Expand the assets to get the playlist.

        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1607661003_08d3427947_PlaylistManager.class);

        // The same path, modes and owner class as the non-expandable build in onCreate, so both
        // routes describe the same playlist.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Podcast_1607661003_08d3427947/podcast_playlist_5";
        playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        // Takes whatever getShuffleMode returns; repeat starts OFF here and is set OFF again when
        // the result arrives.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = "com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947_Episode";

        // The template travels through the manager's static setter, not through the intent's
        // extras.
        Podcast_1607661003_08d3427947_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Four parallel resource arrays of files, titles, descriptions and types, given by
        // resource id.
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1607661003_08d3427947_track_files);

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1607661003_08d3427947_track_titles);

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1607661003_08d3427947_track_descriptions);

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1607661003_08d3427947_track_types);

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Podcast_1607661003_08d3427947_playlist.json");
        // Asks the manager to write the expanded list to the file named above, which a later LOAD
        // can read.
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not built yet, this only sets progressPending.
        showRefreshProgress();


    }

    /**
     * Creates the adapter on the first call, or gives the existing one the current playlist and
     * cache listener. It then restores the saved scroll position and runs any pending autoplay,
     * but only when the service is preparing, or is paused on a different playlist.
     */
    private void refreshAdapter()
    {

        // Set up the new list adapter. Also handles autoplay.

        if (recyclerView == null)
            return;

        // The first adapter gets the cache service as it is at this moment, which may be null; the
        // cache connection attaches it later.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1607661003_08d3427947);

            // Later calls take the update branch, so the adapter is only created once per
            // activity.
            recyclerView.setAdapter(adapter);

        }
        else
        {
            // Update the existing list adapter.

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The cache listener is re-attached only when the cache service is bound.
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheStateListener(audioCacheService);
                }
            }
        }


        // The scroll is restored on every refresh, including after a reload from the manager.
        restoreListPosition();

        // Start playing as necessary.
        if (playlist != null && audioService != null)
        {
            // A pending track takes precedence over the play-first flag.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is preparing, so the chosen track plays. Paused on this
                // same playlist, nothing restarts and the user's paused position is kept. Paused
                // on another list, the chosen track plays. While playing anything, nothing starts.
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
                {
                    playItem(autoPlayTrack);
                }
                // The track request is used up here whether or not it played.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
                {
                    playItem(0);
                }
            }
            else
            {
                // With nothing pending, the method ends without touching autoPlayFirst.
                return;
            }

            // Reached after either autoplay branch, so play-first is cleared as well.
            autoPlayFirst = false;
        }

    }


    /**
     * Starts from SEQUENTIAL and returns it as set; the branches below would take the playlist's
     * mode, then the service's, only if that start value were null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;

    }


    /**
     * Scrolls to the index that saveListPosition stored, or to 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        // getPreferences is private to this activity class, so other screens do not share the
        // stored index.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt(Podcast_1607661003_08d3427947.LIST_INDEX_PREF, 0);
            if (layoutManager != null)
            {
                // Nothing happens before onCreate has made the layout manager.
                layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Looks the time view up lazily on first use, and ignores the text when the layout has no such
     * view.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its playback state and
     * current index. It runs in onPause and before a refresh, so restoreListPosition can come back
     * to the same row.
     */
    private void saveListPosition()
    {

        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {

                    editor.putInt(Podcast_1607661003_08d3427947.LIST_INDEX_PREF, index);
                    if (playlist != null)
                    {
                        // The state is stored by its enum name.
                        editor.putString(Podcast_1607661003_08d3427947.PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(Podcast_1607661003_08d3427947.CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before onPause goes on.
                    editor.commit();
                }
            }
        }

    }


    /**
     * True only when both are present and the service's list is the same playlist as this one; it
     * gates the service receiver and the prev and next buttons.
     */
    private boolean isPlayingSamePlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Before API 23 apps could change system settings without asking, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23, Settings.System.canWrite reports whether the user has granted
            // write-settings access to this app.
            result = android.provider.Settings.System.canWrite(this);
        }

        return result;

    }

    /**
     * Treats a missing TelephonyManager as available, and a device reporting PHONE_TYPE_NONE as
     * not.
     */
    private boolean isCellularAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean avail = true;
        if (telephonyManager != null)
        {
            avail = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return avail;

    }
    /**
     * Only the MEDIA_MOUNTED state counts; read-only and every other state return false.
     */
    private static boolean isExternalStorageMounted()
    {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows a spinner in the refresh item when it exists. Otherwise it records progressPending so
     * that onCreateOptionsMenu shows the spinner once the item is inflated, for example when
     * onCreate starts an expansion before the menu is built.
     */
    private void showRefreshProgress()
    {
        boolean waitingForRefresh;
        // The item is only set when refreshNeeded is true in onCreateOptionsMenu, and onStop
        // clears the spinner again.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
            waitingForRefresh = false;
        }
        else
        {
            waitingForRefresh = true;
        }

        progressPending = waitingForRefresh;
    }

    /**
     * Clears any spinner and any pending request, so a later menu build does not show one again.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View)null);

        }
        progressPending = false;
    }

    /**
     * Passes the playlist through the manager's static holder and asks it to write the JSON file;
     * the resulting PLAYLIST_SAVED broadcast has no handling here.
     */
    private void saveCurrentPlaylist()
    {
        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.SAVE", null,
                this, Podcast_1607661003_08d3427947_PlaylistManager.class);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Podcast_1607661003_08d3427947_playlist.json");
        // Set just before the SAVE intent, the same way startPlaylistExpansion passes its
        // template.
        Podcast_1607661003_08d3427947_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    /**
     * A row tap opens the episode screen for that index. CLEAR_TOP reuses an episode activity
     * already in the task, and the playlist travels through the manager's static holder, not the
     * intent.
     */
    @Override
    public final void onItemClick(final int index)
    {
        // A negative index means no valid row was tapped, so the tap is ignored.
        if (index < 0)
            return;

        // Show the episode details; the long-click menu has the play options.
        Intent intent = new Intent().setClassName(Podcast_1607661003_08d3427947.this, "com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947_Episode");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1607661003_08d3427947_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is wrapped so AdLoader.showAdThen can run it after any ad.
        ActivityLauncher startDetails = new ActivityLauncher(Podcast_1607661003_08d3427947.this, intent);

        AdLoader.showAdThen(this, startDetails);

    }

    /**
     * Builds a row's long-press menu. Items with a URI that are neither local nor downloaded get
     * the download, cancel, stream and transport entries; local or downloaded items get play,
     * transport and delete. Share is added last when enabled, and every entry uses the row index
     * as its id.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int index)
    {
        // Without a playlist, or with an invalid index, no menu is built.
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(index))
        {
            return;
        }


        // A null item gets the generic header and no track info entry.
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service only share can be offered, since every other entry depends on
        // cache status.
        if (audioCacheService != null)
        {

            boolean samePlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            // True only when the service plays this playlist and this row is its current index.
            boolean currentItem = samePlaylist && playlist.isCurrentIndex(index);

            // Remote, not local and not yet downloaded; everything else goes to the other branch.
            if ((item != null && item.hasUri()) &&
                    !(item.isLocal() || audioCacheService.isDownloaded(item.uri)))
            {
                if (downloadEnabled)
                {
                    // Offer a download unless the item is already queued, downloading, downloaded or playing.
                    CacheItem.CacheState downloadStatus = audioCacheService.getStatus(item.uri);
                    // Example: with status STREAMING, Download is offered but Download and Play is
                    // not; with QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, neither is.
                    boolean shouldOfferDownload = downloadStatus != CacheItem.CacheState.QUEUED
                            && downloadStatus != CacheItem.CacheState.DOWNLOADING
                            && downloadStatus != CacheItem.CacheState.DOWNLOADED
                            && downloadStatus != CacheItem.CacheState.PLAYING;

                    if (shouldOfferDownload)
                    {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);


                    }
                }


                boolean currentlyDownloading = (audioCacheService != null &&
                        (audioCacheService.getStatus(item.uri) ==
                                CacheItem.CacheState.DOWNLOADING));

                // Cancel appears only while the download is actually running, not while it is
                // queued.
                if (currentlyDownloading)
                {

                    menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming unless the item is already streaming, downloading, downloaded or playing.
                CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean streamable = streamStatus != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;

                if (streamable)
                {
                    menu.add(MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
                }


                // Pause requires the service to be playing this row; Stop also allows paused.
                if (currentItem && audioService.isPlaying())
                {
                    menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }

                // Rewind needs a position above 0 for the current item, or saved progress above 0
                // for any other.
                if (currentItem && (audioService.isPlaying() ||
                        audioService.isPaused()))
                {
                    menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);

                    // Only offer a rewind if we can rewind...
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    int progress = audioCacheService.getProgress(item.uri);

                    // If the item is not playing, but has a valid non-zero progress,
                    // show the rewind option.
                    if (progress > 0)
                    {
                        menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                }


            }
            else    // Local, already downloaded, or invalid.
            {
                // This branch reads the playlist's copy of the state, which syncServicePlaylist
                // and the shared object keep in step with the service.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is current and already playing.
                if (!currentItem ||
                        state != AudioService.PlaybackState.Playing)
                {

                    menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
                }

                if (currentItem)
                {
                    // Pause is offered while playing or preparing, and Stop in any state other
                    // than Stopped.
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                    }

                    // Only offer a rewind if we can rewind...
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    int progress = audioCacheService.getProgress(item.uri);

                    // If the item is not playing, but has a valid non-zero progress,
                    // show the rewind option.
                    if (progress > 0)
                    {
                        menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                }


                // Delete is offered only for files the cache service reports as downloaded; local
                // items never get it.
                if (item != null)
                {
                    if (audioCacheService.isDownloaded(item.uri))
                    {
                        menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete);

                    }
                }

            }
        }

        // Share is added whether or not the cache service is bound.
        if (shareEnabled)
        {
            menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }


    }


    /**
     * Supplies the activity title string as the name used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1607661003_08d3427947_activity_title);

    }

    /**
     * Fixed type name reported for analytics; the same "Podcast" category is used when logging
     * play and refresh events.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }


    /**
     * Returns false for the base class's custom window color handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Names of the parent activity classes, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);

    }

    /**
     * Marks this as a list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent is reachable only when the shared theme checker reports material support for this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        String apiLevelName = "material";
        boolean result = themeChecker.isThemeSupported(this, apiLevelName);
        return result;

    }


    /**
     * Returns true so the base class sets up a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Handles request code 50 from setWriteSettingsPermission. The result code is not consulted;
     * canWriteSettings is checked directly, and when access was granted with a request still
     * pending, the flow continues to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Only this code is handled here; every code still reaches super at the end.
            case 50:

                if (canWriteSettings())
                {
                    // Both fields must still be set; a cancel in the meantime would have reset
                    // them to -1.
                    if (permissionRequestType != -1 && permissionItemIndex != -1)
                    {
                        // We got the write settings permission, so try again to set the file.
                        setSoundWithPermission(permissionRequestType, permissionItemIndex);
                    }
                }
                else
                {
                    // Without write-settings access the pending request is dropped.
                    permissionRequestType = -1;
                    permissionItemIndex = -1;

                }

                break;

            default:
                break;


        }


        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    public void onBackPressed()
    {

        super.onBackPressed();


    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as intents;
     * prev and next use the service only when it plays this playlist, and otherwise move the local
     * playlist and redraw.
     */
    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v == null)
            return;

        switch (v.getId())
        {

            // Play needs a bound service; without one the button does nothing.
            case R.id.play:
            {
                if (audioService != null)
                {
                    // Hands the playlist over before the intent, so the index sent below refers to
                    // this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the playlist's current index, which is -1 when none is selected, or 0
                    // when there is no playlist.
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    // Logs a Play event under the Podcast category, labelled with this screen's
                    // class name.
                    Analytics.logEvent("Podcast", "Play", "Podcast_1607661003_08d3427947");
                }
                break;

            }

            // Pause and stop carry no index; the service acts on whatever it is playing.
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev:
            {
                // Use the service when it plays this playlist; otherwise move in the local playlist.
                if (isPlayingSamePlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Podcast_1607661003_08d3427947.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without the service, moving only changes the local current index, and the
                    // redraw marks the new row.
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            }

            case R.id.next:
            {
                // Use the service when it plays this playlist; otherwise move in the local playlist.
                if (isPlayingSamePlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null, Podcast_1607661003_08d3427947.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL is passed as the advance reason, as for a user skip.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }


            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean isShuffle = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                shuffleMode = isShuffle ?
                        Playlist.ShuffleMode.SHUFFLE :
                        Playlist.ShuffleMode.SEQUENTIAL;


                String message = getString(isShuffle ?
                        R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);

                break;
            }


            case R.id.indicator_repeat:
            {
                // Set to loop the current track first, then all tracks, then to turn off.
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;

                    }


                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;

                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;
                    }

                    default:
                        break;

                }

                break;

            }

        }


    }

    /**
     * Dispatches a context menu choice by group, using the item id as the playlist index. Service
     * intents built in the switch are started after it, and the method returns true for every
     * handled group.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The id is the row index set in onCreateItemContextMenu.
        final int index = item.getItemId();

        // An id of -1 is not from this activity's row menus, so it goes to the superclass.
        boolean cancel = (index == -1);
        if (cancel)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Collects a service intent for the cases where the cache service is not bound; it is
        // started once after the switch.
        Intent intent = null;

        switch (groupId)
        {
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch.
            case MENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Must be set before showDialog, because onPrepareDialog reads it during
                        // the show.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_TRACK_INFO);
                    }
                }

                break;
            }

            case MENU_SHARE:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Empty text falls back to the activity name, as the toolbar share
                            // does.
                            String sharedText = buildListeningText(audioItem);

                            if (sharedText.length() == 0)
                            {
                                String listeningToText = ThemeUtils.getActivityName(this, themeId);

                                sharedText = getString(R.string.listening_to, listeningToText);

                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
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


                    if (shareIntent != null)
                        startActivity(shareIntent);

                }

                break;
            }


            // Ringtone, notification and alarm all follow the same path: write-settings access
            // first, then storage permission, then the sound is set.
            case SET_RINGTONE_PERMISSION_REQUEST:
            {
                // When the flag is false, the selection is still reported as handled.
                if (ringtoneAllowed)
                {
                    // Make sure we have write settings and write external permissions.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(groupId, index);

                    }
                    else
                    {
                        // Returns at once while the settings screen is open; onActivityResult
                        // continues the flow.
                        setWriteSettingsPermission(groupId, index);
                        return true;
                    }
                }
                break;

            }

            case SET_NOTIFICATION_PERMISSION_REQUEST:
            {
                if (notificationAllowed)
                {
                    // Make sure we have write settings and write external permissions.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(groupId, index);

                    }
                    else
                    {
                        setWriteSettingsPermission(groupId, index);
                        return true;
                    }
                }
                break;

            }

            case SET_ALARM_PERMISSION_REQUEST:
            {
                if (alarmAllowed)
                {
                    // Make sure we have write settings and write external permissions.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(groupId, index);

                    }
                    else
                    {
                        setWriteSettingsPermission(groupId, index);
                        return true;
                    }
                }
                break;
            }

            // Both download entries share the checks; live streams and items without a URI are
            // skipped.
            case MENU_DOWNLOAD: // fall through
            case MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.hasUri() && !audioItem.type.isLiveStream())
                    {
                        // Download-and-play builds a play PendingIntent that the cache service can
                        // fire when the file is ready.
                        if (groupId == MENU_DOWNLOAD_AND_PLAY)
                        {
                            // The cache service fires this play intent once the file is downloaded.
                            String trackTitle = audioItem.title;
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one and reusing its extras.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent =
                                    createPlayPendingIntent(Podcast_1607661003_08d3427947.this, playlist,
                                            index, trackTitle, requestCode);

                            if (pendingIntent != null)
                            {
                                // A bound service is called directly; otherwise a DOWNLOAD intent
                                // with the autoplay extras starts it.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast_1607661003_08d3427947");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                        else    // groupId == MENU_DOWNLOAD (no autoplay)
                        {
                            // A plain download uses the service directly when bound; otherwise the
                            // intent built below is started after the switch.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else
                            {
                                intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
                            }

                        }
                    }
                }

                break;
            }

            // Cancel needs both the playlist and a bound cache service; otherwise the choice does
            // nothing.
            case MENU_CANCEL_DOWNLOAD:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            }


            // Play and stream both go through playItem, then log a Play event.
            case MENU_PLAY: // fall through
            case MENU_STREAM:
            {
                playItem(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1607661003_08d3427947");
                break;
            }

            // Stop and pause act only when the chosen row is the service's current item in this
            // playlist.
            case MENU_STOP: // fall through
            case MENU_PAUSE:
            {

                Intent stopOrPauseIntent;

                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentItem = samePlaylist && playlist.isCurrentIndex(index);
                    if (currentItem)
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        // The group decides between the stop action and the pause action.
                        stopOrPauseIntent = new Intent((groupId == MENU_STOP ?
                                audioService.getStopAction() :
                                audioService.getPauseAction()),
                                null, this, audioService.getClass());
                        startService(stopOrPauseIntent);

                    }

                }
                break;
            }

            // Rewinding the current item seeks the service to 0 and clears its saved progress. For
            // any other item only the saved progress is cleared. Example: an item left at 12
            // minutes that is not playing gets progress 0, so the next playItem sends SEEK_TO 0.
            case MENU_REWIND:
            {
                boolean rewound = false;

                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentItem = samePlaylist && playlist.isCurrentIndex(index);
                    if (currentItem)
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        // The service seeks directly here, rather than through an intent.
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            // Also reset the saved progress.
                            String uri = playlist.getUri(index);
                            audioCacheService.setProgress(uri, 0);

                        }

                        rewound = true;

                    }
                    else
                    {
                        // A row that is not current can be rewound only while the cache service is
                        // bound.
                        if (audioCacheService != null)
                        {
                            // Reset the saved progress of a track that is not playing.
                            String uri = playlist.getUri(index);
                            audioCacheService.setProgress(uri, 0);
                            rewound = true;
                        }

                    }
                }


                // The list is redrawn so the row's progress display updates.
                if (rewound)
                {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }


                break;
            }


            case MENU_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Without a bound cache service, a DELETE intent is queued and started
                        // after the switch.
                        if (audioCacheService == null)    // Tell the service to delete it.
                        {
                            intent =
                                    new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);

                        }
                    }
                }

                break;
            }


            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Only the unbound download and delete paths set this intent.
        if (intent != null)
            startService(intent);

        // Every case that reaches this point counts as handled.
        return true;
    }


    /**
     * Sets up the list and restores saved track info, then gets the playlist. If the manager is
     * idle, an expandable list is requested from it and any other list is built from resources
     * right away. If the manager is busy, the result is awaited as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1607661003_08d3427947_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when only the item contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; saved state does not carry it.
        if (themeId == -1)
        {
            themeId = ThemeUtils.getActivityIndex(this, getClass().getName());
        }


        // Set when track info was showing or still being fetched, so the saved playlist is loaded
        // at any age.
        boolean needToGetTrackInfo = false;
        if (savedInstanceState != null)
        {
            needToGetTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needToGetTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // A pending item means the fetch was interrupted, so the info must be fetched again.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                needToGetTrackInfo = true;

            // Restore the track info.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the track title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These flags restore the refresh item and its spinner state after recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read on every creation, including recreation, so a recreated activity sees the same
        // autoplay extra again.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

        }

        // Play-first stays off, so only an explicit track index starts playback automatically.
        autoPlayFirst = false;


        // A busy manager will broadcast its result anyway, so a second request is avoided.
        if (!Podcast_1607661003_08d3427947_PlaylistManager.isLoadingOrExpanding(this))
        {

            // Expandability is decided from the type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1607661003_08d3427947_track_types,
                    R.array.Podcast_1607661003_08d3427947_track_files);

            if (playlistExpandable)
            {
                // Only expandable lists get the refresh item.
                refreshNeeded = true;
                // Get the playlist if it is no more than one day old,
                // or any saved one if we are getting track info.
                long maxAgeMillis = 1000 * 60 * 60 * 24;

                // With 0 the saved playlist is used whatever its age, so restored track info still
                // refers to the same items.
                if (showingTrackInfo || needToGetTrackInfo)
                    maxAgeMillis = 0;
                requestPlaylistLoad(maxAgeMillis);


            }
            else
            {
                // Not expandable. Just load it.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);

                playlistBuilder.path = "Podcast_1607661003_08d3427947/podcast_playlist_5";

                // The resources are read at once here, so the list is complete without the
                // manager.
                Playlist.Builder trackBuilder = playlistBuilder.withResources(this, R.array.Podcast_1607661003_08d3427947_track_files,
                        R.array.Podcast_1607661003_08d3427947_track_titles,
                        R.array.Podcast_1607661003_08d3427947_track_descriptions,
                        R.array.Podcast_1607661003_08d3427947_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = "com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947_Episode";

                // The list is ready before the services connect, and onServiceConnected hands it
                // to the service.
                playlist = trackBuilder.build();

                refreshAdapter();

            }

        }
        else
        {
            // On recreation the saved expandable and refresh flags are kept, not recomputed.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1607661003_08d3427947_track_types,
                        R.array.Podcast_1607661003_08d3427947_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner if the busy work is an expansion.
            if (Podcast_1607661003_08d3427947_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }

        }


        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // onDelayedAdLoad loads into the same layout again.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stored once for this instance.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }


    }

    /**
     * Managed dialogs are built here once and kept until removeDialog; onPrepareDialog runs before
     * every show. The info dialog keeps its inflated view in trackInfoView, and the progress
     * dialog cancels the fetch when the user dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;


        switch (id)
        {
            case Podcast_1607661003_08d3427947.SHOW_DIALOG_TRACK_INFO:
            {

                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                // OK and cancel both clear showingTrackInfo, so the info is not shown again after
                // recreation.
                final AlertDialog trackInfoDialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                dialog = trackInfoDialog;

                break;
            }

            case PROGRESS_DIALOG_TRACK_INFO:
            {
                // The progress dialog has an indeterminate spinner and no buttons; back-press
                // triggers the cancel listener.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;


                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel the info task if the user cancels the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Removing the dialog makes the next request build a new one; nothing
                        // happens when no task is running.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    }
                });


                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }


    /**
     * Runs on every show of a managed dialog. For track info it fills each section and hides the
     * empty ones; for progress it starts the fetch matching the pending item. Because this also
     * runs when a dialog is shown again after recreation, an interrupted fetch restarts on its
     * own.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // super runs first for every id.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {

            case Podcast_1607661003_08d3427947.SHOW_DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless info is due and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;


                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty title shows the no-title string rather than a blank line.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);


                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together or hidden
                    // together with GONE, so an empty field leaves no gap. The album, year, status
                    // and description sections below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);

                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }


                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }


                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);

                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the saved scroll offset, since it is
                    // the one that can make the content long.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, when the content height
                                // is known.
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }

                break;

            }


            case PROGRESS_DIALOG_TRACK_INFO:
            {


                // A null pending item takes the error path at the end.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams query the stream's status page, assets read tags from a file
                    // descriptor, and other items read tags by URI.
                    if (item.type.isLiveStream())
                    {
                        // Only query the stream again if its status page was not bad last time.
                        if (isNewStreamUri(item.uri))
                        {
                            // Kept as pending so the fetch can restart if the activity is
                            // recreated before the answer arrives.
                            pendingItem = item;
                            // The listener remembers a URL whose status page failed in
                            // lastBadStreamUri, so the next request for this stream shows the dialog at
                            // once with empty metadata.
                            TrackInfoTask.Callback shoutcastListener = new Podcast_1607661003_08d3427947_TrackMetadataListener(this, item);

                            final ShoutcastInfoTask shoutcastTask =
                                    new ShoutcastInfoTask(shoutcastListener);
                            infoTask = shoutcastTask;

                            // The stream URI is the task's only parameter.
                            final String[] params = new String[1];
                            params[0] = item.uri;
                            shoutcastTask.execute(params);
                        }
                        else
                        {

                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // Callbacks for tag reads go to showTrackInfo through the listener made
                        // here.
                        pendingItem = item;
                        InfoCallback tagsListener = new Podcast_1607661003_08d3427947_TrackInfoDialogCallback(this, item);

                        if (item.isAsset())
                        {
                            final AssetInfoFetchTask readTagsTask =
                                    new AssetInfoFetchTask(tagsListener);
                            infoTask = readTagsTask;

                            try
                            {
                                String fileName = item.uri;
                                final String folder = playlist.folder;
                                // The playlist folder is prefixed. Example: folder tracks and uri
                                // a.mp3 give tracks/a.mp3; a null or empty folder leaves the uri
                                // unchanged.
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws for compressed assets as well as for missing ones,
                                // and both lead to the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                readTagsTask.execute(new AssetFileDescriptor[]{afd});
                            }

                            catch (IOException ex)
                            {
                                // Clearing the task and item first means a later cancel finds
                                // nothing to cancel.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    // Show what we know without the tags.
                                    handler.post(new Podcast_1607661003_08d3427947_TrackInfoFallbackRunnable(this, item));

                                }

                            }

                        }
                        else
                        {
                            // Non-asset items are read by their URI.
                            final FileInfoTask displayTagsTask =
                                    new FileInfoTask(tagsListener);
                            infoTask = displayTagsTask;

                            // The URI is the only parameter.
                            displayTagsTask.execute(new String[]{item.uri});
                        }
                    }

                }
                else
                {
                    // With no pending item there is nothing to look up. The removal, and the failure
                    // toast, are posted so they run after the dialog that is being prepared has
                    // been shown, not during preparation.
                    if (handler != null)
                    {
                        handler.post(new Podcast_1607661003_08d3427947_TrackInfoErrorRunnable(this));

                    }
                }

                break;

            }

        }

    }

    /**
     * Inflates the list menu. The share item is kept as an always-shown action with an icon, or
     * removed; the refresh item is kept and remembered only when refreshNeeded is set, and a
     * pending spinner is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // A disabled share option removes the item entirely.
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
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
            // Removed here, so onOptionsItemSelected never sees R.id.share in that case.
            menu.removeItem(R.id.share);
        }


        // refreshItem is reset on every menu build, so the spinner methods always see the current
        // item.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // See if we are still expanding and fix the progress bar.
            if (progressPending)
            {
                // Shows the spinner that was requested before the menu existed.
                showRefreshProgress();
            }

        }
        else
        {
            // Nulling the reference keeps showRefreshProgress from touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    /**
     * Loads the ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    /**
     * Cancels any running info fetch so its callback does not show dialogs on a finished activity.
     * It also drops the pending item and the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        // The task is cancelled with interruption allowed.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Clearing the field makes later callbacks see no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Share, repeat, preferences, refresh, stop and go-to-current are
     * marked handled and return true, starting any intent that was built; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.share:
            {

                String sharedText = "";

                // Example: the service reports title Episode 5 and its current item has URI
                // ep5.mp3, so the text is the listening_to string for Episode 5, then a space and
                // ep5.mp3.
                if (audioService != null && audioService.hasTrack())
                {
                    // A title equal to the no-track string is not used, leaving only the URI.
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        sharedText = getString(R.string.listening_to, title);

                    }

                    // The URI is added even without a usable title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (sharedText.length() > 0)
                            sharedText += " ";

                        sharedText += currentItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is described by
                    // buildListeningText instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharedText = buildListeningText(currentItem);

                }

                // Empty text falls back to the activity name.
                if (sharedText.length() == 0)
                {
                    String listeningToText = ThemeUtils.getActivityName(this, themeId);

                    sharedText = getString(R.string.listening_to, listeningToText);

                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);

                handled = true;
                break;
            }


            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    // Repeat choices need a playlist; without one the item is not handled and goes
                    // to super.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            }


            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }


            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }


            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;

                break;
            }


            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;

                break;
            }


            case R.id.preferences:
            {
                // Started after the switch, because handled is set.
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The position is saved first so the reloaded list can come back to it.
                saveListPosition();
                // The refresh rebuilds the list from resources through an expansion, then logs a
                // Refresh event.
                startPlaylistExpansion();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1607661003_08d3427947");

                handled = true;
                break;

            }

            case R.id.stop:
            {

                // Stop is handled even without a service; nothing is sent then.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            }

            case R.id.goto_current_track:
            {
                boolean showIt = false;

                // Go-to-current needs the service to play this playlist and an index to be set.
                if (playlist != null && audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    // Opens the episode screen the same way a row tap does, but without the ad
                    // step.
                    if (samePlaylist && index != -1)
                    {
                        intent = new Intent().setClassName(Podcast_1607661003_08d3427947.this, "com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947_Episode");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1607661003_08d3427947_PlaylistManager.setCurrentPlaylist(playlist);
                        showIt = true;

                    }
                }

                // Without a current track a toast says so, and the item still counts as handled.
                if (!showIt)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            default:
            {
            }
        }

        // Handled items return true, with the collected intent started when one exists.
        if (handled)
        {
            if (intent != null)
                startActivity(intent);
            return true;
        }

        // Unhandled items, including the shuffle entries, go to the superclass.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Called after super.onPause.
        saveListPosition();

        // Paired with onRetainCustomNonConfigurationInstance, which sets it again.
        retained = false;

    }

    /**
     * The go-to-current item is visible only while the service plays this playlist with an index
     * set; the service connect and playlist load paths call supportInvalidateOptionsMenu to
     * re-evaluate it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null)
        {
            boolean currentIsVisible = false;
            // Without a playlist or a service, the item stays hidden.
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (samePlaylist && index != -1)
                {
                    currentIsVisible = true;
                }
            }

            gotoCurrentItem.setVisible(currentIsVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission answers for the three sound types, using the stored item
     * index. An empty result array, which the platform uses for an interrupted request, counts as
     * denied. The stored request is cleared for every code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        boolean granted;

        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
            {
                // Only the first result is checked, since one permission was requested.
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    // The stored index is used, since the result carries none.
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_PERMISSION_REQUEST:
            {
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_PERMISSION_REQUEST:
            {
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Runs for every code, including ones passed to super.
        permissionRequestType = -1;
        permissionItemIndex = -1;

    }

    /**
     * For expandable lists, a restart expands the playlist again when the manager's status is
     * EXPANDED, and reloads it, if no more than a day old, when the status is SAVED; any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Lists built directly from resources need no reload.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            // Expand the playlist again, or reload it if it was saved.
            PlaylistStatus status = Podcast_1607661003_08d3427947_PlaylistManager.getStatus(this);
            // EXPANDED means the list has not been saved yet, so it is expanded again.
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpansion();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before it is widened
                // to long.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // Get if no more than one day old.
                requestPlaylistLoad(maxAgeMillis);
            }


        }

    }

    /**
     * Only calls super; onCreate reads the bundle instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }


    /**
     * Only calls super; the work happens in onStart.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Marks this instance as retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Cleared again in onPause.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Saves the pending fetch, the failed stream URI, the track info fields, the spinner and
     * refresh flags and the status text, so onCreate can restore the dialogs and menu state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running; otherwise the key is absent,
        // and onCreate gets null.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The offset is also kept in the field for this instance.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }


        // Save Track Info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets the recreated activity show the spinner once its menu is built.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);


    }


    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers. Each receiver field is cleared in onStop, so the receivers are registered again
     * on every start.
     */
    @Override
    public void onStart()
    {

        super.onStart();

        // Read again on every start, in case preferences changed while stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        // Get the audio service going.
        if (!serviceBound && !serviceStarted)
        {
            // Set before binding, so a repeat onStart before the connection arrives does not bind
            // twice.
            serviceStarted = true;
            // This START intent is only bound here; startService is first called from a play
            // action.
            intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Get the audio cache service going in case it hasn't been started.
        if (!audioCacheBound && !audioCacheBinding)
        {
            // Set before binding, for the same reason as serviceStarted.
            audioCacheBinding = true;
            intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running when this activity
            // unbinds.
            startService(intent);

            // BIND_IMPORTANT asks the platform to treat the service as important to this client
            // while it is bound.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound)
        {

            // When already bound, the cache files are switched again, as in the connection
            // callback.
            if (audioCacheService != null)
            {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast_1607661003_08d3427947_cache.dat");
            }

        }


        // Register to get receiver messages.
        if (audioCacheReceiver == null)
        {

            // These seven cache actions are dispatched by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registration is local only, so only broadcasts sent within this app arrive.
            audioCacheReceiver = new Podcast_1607661003_08d3427947.AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Register to get the audio service messages.
        if (audioServiceReceiver == null)
        {

            // STATE_CHANGED, POSITION_CHANGED and ERROR are acted on; the other two are received
            // and do nothing.
            IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");

            filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast_1607661003_08d3427947.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

        }

        // Register to listen to the ringtone set logic.
        if (setRingtoneReceiver == null)
        {
            // The two outcomes of setting a sound.
            IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Podcast_1607661003_08d3427947.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }


        // Register to listen to the PlaylistManager.
        if (playlistManagerReceiver == null)
        {

            // The five manager results for this podcast's manager prefix.
            IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Podcast_1607661003_08d3427947.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        }

    }


    /**
     * Saves the list when needed, cancels the sync, unbinds the audio service, detaches the
     * adapter's cache listener, saves the cache, unbinds the cache service, unregisters all
     * receivers and clears cached views. The cache save must come before audioCacheService is
     * nulled.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Directly built lists are not saved.
        if (playlistExpandable)
        {
            // Save the playlist unless the playlist manager is saving or expanding it.
            boolean doSave = !Podcast_1607661003_08d3427947_PlaylistManager.isSavingOrExpanding(this);
            // Skipped while the manager is already saving or expanding.
            if (doSave)
            {
                saveCurrentPlaylist();
            }
        }

        // Cancelled with interruption; the sync's per-item check then stops its loop.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted covers a bind that was requested but has not connected yet.
        if (serviceBound || serviceStarted)
        {
            // The fields are reset after unbinding, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // recyclerView is assumed to exist, since onCreate set it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheStateListener(null);
        }

        // Receives the service reference before it is cleared below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // As with the audio service, a bind that is still pending is also unbound.
        if (audioCacheBound || audioCacheBinding)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, which lets onStart register a new one next
        // time.
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // The next setTrackTitle or progress update looks the views up again.
        trackTitleView = null;

        seekBar = null;
        // Also clears progressPending, so a later menu build shows no spinner.
        hideRefreshProgress();

    }

    /**
     * -1 is treated as no color, and the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int displaySwatchColor, int bodyTextColor)
    {
        if (displaySwatchColor != -1)
        {
            toolbarColor = displaySwatchColor;
        }

    }

    /**
     * super is not called, so the base class's leave-hint handling does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * This layout provides the recycler, track title, time and ad container ids looked up
     * elsewhere in this class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Receives the audio service's broadcasts and ignores all of them unless the service plays
     * this playlist. State changes redraw the list, position changes move the seek bar and time,
     * and an error message replaces the track title; the other two actions do nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Checked before the action, so broadcasts about another playlist never redraw this
            // one.
            if (!isPlayingSamePlaylist())
                return;

            if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action))
            {
                String state =
                        intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");

                int newPlayerType = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);

                // A redraw lets each row show its new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action))
            {

                // Position updates arrive only while a seek bar exists; onStop nulls it.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatMillis(position));
                }


            }
            else if ("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action))
            {


                // Shown where the track title goes, and kept in statusText for saved state.
                String errorMessage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }

            }


        }

    }


    /**
     * Receives cache broadcasts. Status changes redraw the list, deletions of a file in this
     * playlist show a toast, a load of either cache file starts a sync and redraws, and errors
     * with text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Each status change redraws every row, since the broadcast is not tied to a single
            // row here.
            if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fullUrl = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
                if (fullUrl != null && fullUrl.length() > 0 &&
                        playlist != null)
                {
                    playlist.indexOfUri(fullUrl);
                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted URI belongs to this playlist.
                final String fullUrl = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
                if (fullUrl != null && fullUrl.length() > 0 &&
                        playlist != null)
                {
                    int trackIndex = playlist.indexOfUri(fullUrl);
                    if (trackIndex != -1)
                    {
                        // Let the user know.
                        Toast.makeText(Podcast_1607661003_08d3427947.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();

                    }

                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED".equals(action))
            {
                // A missing file name is ignored.
                final String fileName = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");
                if (fileName != null)
                {
                    // Only the two cache files this screen uses start a sync.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast_1607661003_08d3427947_cache.dat"))
                    {
                        // Replaces the reference without cancelling a sync that may already be
                        // running.
                        cacheSyncTask = new Podcast_1607661003_08d3427947.CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                }
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR".equals(action))
            {

                // Empty or missing messages show no toast.
                String error = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast_1607661003_08d3427947.this, error, Toast.LENGTH_LONG).show();
                }

            }
        }

    }

    /**
     * Receives the playlist manager's results. A load or expansion adopts the manager's list,
     * resets repeat to OFF and shuffle to getShuffleMode's value, syncs it with the service and
     * refreshes the adapter; a failed load starts an expansion; an expansion error hides the
     * spinner and shows a toast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions use the full prefixed names registered in onStart.
            final String action = intent.getAction();
            if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; a service with no list counts as the same.
                boolean samePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));


                // Repeat is reset to OFF each time a list is loaded.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static holder, not from the
                // broadcast.
                Playlist newList = Podcast_1607661003_08d3427947_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {

                    // This field is assigned before syncServicePlaylist, which compares the
                    // service's list with it.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's index and state into the new list, unless the service
                    // plays another playlist.
                    syncServicePlaylist(playlist);

                    // Also runs any pending autoplay now that the list exists.
                    refreshAdapter();

                    // Save the list with the service and user changes set.
                    saveCurrentPlaylist();

                    // Example: the service has no list, so samePlaylist is true and it is given
                    // the new list as well; a service playing another playlist keeps it.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update the option menu in case we are now able to
                    // show the "Current Track" option.
                    supportInvalidateOptionsMenu();
                }

            }
            else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the assets to get the playlist.
                startPlaylistExpansion();
            }
            else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded list is handled as a load, except that it is not saved again and
                // the spinner is hidden afterwards.
                boolean samePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));


                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast_1607661003_08d3427947_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {

                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same reconciliation as for a load.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update the option menu in case we are now able to
                    // show the "Current Track" option.
                    supportInvalidateOptionsMenu();
                }

                // Hidden even when the manager returned no list.
                hideRefreshProgress();

            }
            else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned back into a PlaylistStatus.
                String statusName = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // With no list to show, the user is told so.
                            hideRefreshProgress();
                            Toast.makeText(Podcast_1607661003_08d3427947.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }

                }
            }


        }

    }

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService outcomes,
     * sound set and error.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }


}
