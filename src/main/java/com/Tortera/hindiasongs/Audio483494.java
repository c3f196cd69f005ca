/*
 * Drives a music screen for one fixed playlist. The list is built directly from resource arrays or
 * obtained through the Audio483494_PlaylistManager service, then shown in a RecyclerView, while a
 * binding to AudioService keeps the seek bar, time labels, title and play/pause buttons in step
 * with playback. onStart binds the player and registers three local broadcast receivers, and
 * onStop saves an expandable list, unbinds and unregisters them, so the screen reacts to the
 * player and the manager only while started. The playlist field, audioService and a set of
 * one-shot pending flags are shared by the lifecycle methods, the service connection and the
 * receivers; when the service already holds an equivalent list, the service's list is adopted or
 * replaced so both agree. Row context menus set ringtones through SetRingtoneService after
 * settings and storage permission steps, share track text, open a track info dialog fed by
 * background lookups, and start, queue or delete cached downloads.
 */
package com.Tortera.hindiasongs;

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
 * The activity is its own click listener for the control buttons and its own row click and row
 * context menu listener for PlaylistAdapter; refreshList passes this for all three listener
 * arguments when it creates the adapter. A row click plays that row through playTrack, and the
 * context menu stores the row position in each entry's item id, so onContextItemSelected can act
 * on the row without any other saved selection.
 */
public class Audio483494 extends AndromoActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnContextMenuListener {

    /**
     * These are context menu group ids. The group selects the action and the item id carries the
     * row position; see onCreateItemContextMenu. They must differ from one another. Dialog ids and
     * request codes are separate number spaces, so overlapping values there do not matter.
     */
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * The download, queue, cancel, play, pause, stop, seek and delete groups are dispatched by
     * onContextItemSelected like the others; each branch reads the row position from the item id
     * and checks that the playlist and any service it needs exist before acting.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_LATER = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SEEK_TO_START = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Ids for the managed dialogs: showDialog with these ids reaches onCreateDialog the first time
     * and again after removeDialog, and onPrepareDialog on every show. DIALOG_PROGRESS starts its
     * lookup there and DIALOG_TRACK_INFO fills its text there.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * Each code doubles as the value stored in pendingRequest and selects the RingtoneManager type
     * in both requestStoragePermission and onRequestPermissionsResult: 1 is ringtone, 2
     * notification, 3 alarm. A new kind of sound needs its own code in both switches.
     */
    private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Name of the saved playlist file that the manager service loads, saves and writes after
     * expanding; the download path also builds its reload intent from it.
     */
    private static final String PLAYLIST_FILENAME = "Audio483494_playlist.json";
    /**
     * Selected in the cache service as soon as it connects, before the load call.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Maximum playlist age handed to the manager in milliseconds; 86400000 ms is 24 hours.
     * onCreate and onRestart pass it for a normal load, and onCreate passes 0 instead when it is
     * restoring a track info dialog or a pending lookup.
     */
    private static final long MAX_LIST_AGE_FOR_EXPANDING = 86400000L;

    /**
     * -1 means unset; onCreate replaces it with ColorUtils.getDefaultColor.
     */
    int accentColor = -1;
    /**
     * Last primary color from onToolbarSwatchReady, painted as the background of the music control
     * pane; left unchanged when the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * A ringtone request waiting on a permission step: the request code and the row index, both -1
     * when nothing is pending. requestStoragePermission and requestWriteSettings set them
     * together, and they are cleared together when the user declines, when the settings screen
     * returns without the grant, and at the end of onRequestPermissionsResult.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and then reused, so each showToast call sets new text on
     * that same toast instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Color for the play, pause, skip, time and title views and for active mode indicators;
     * applyThemeColor replaces the starting value.
     */
    private int tintColor = -536870913;
    /**
     * Color for inactive shuffle and repeat indicators. applyThemeColor sets it to tintColor and
     * then, when a toolbar theme resolves, to that theme's secondary color for tintColor.
     */
    private int indicatorColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
     * call made by onStart or playTrack. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a bind still in progress is released too and both flags
     * reset together.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareVisible decides whether the toolbar share item is
     * kept. The ringtone entry additionally requires hasTelephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Visibility applied to the current time label on the next blink tick; see titleBlinker.
     */
    private boolean titleVisible = false;

    /**
     * Taken in onCreate; all three receivers are registered on it in onStart and removed in
     * onStop, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so the
     * runnables posted by showTrackInfo and onPrepareDialog update views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. It is replaced when the manager reports a load or an expansion,
     * and by the service's own instance when onServiceConnected finds that the two are the same
     * list.
     */
    private Playlist playlist;
    /**
     * One-shot autoplay request: autoPlayTrack comes from the AutoPlayTrack intent extra, -1 for
     * none, and autoPlayPending asks for track 0. Whichever of onServiceConnected or refreshList
     * first sees both a playlist and a service consumes the request and clears both fields.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Non-null exactly while registered: onStart creates and registers each one only if it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * True when the track arrays need expansion by the manager service. Such a list is loaded
     * from, or expanded into, PLAYLIST_FILENAME and saved in onStop, while a plain list is built
     * straight from the resource arrays in onCreate. The value is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item whose action view becomes the spinner; null before the menu is created
     * and whenever the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * progressPending records a spinner start requested before the menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found. refreshNeeded keeps the refresh
     * item in the menu.
     */
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * Text of the track info dialog, filled by showTrackInfo, saved in onSaveInstanceState and
     * read back in onCreate so that onPrepareDialog can refill a dialog shown again after
     * recreation. A null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the current track info dialog, inflated in onCreateDialog;
     * onSaveInstanceState reads its scroll position from here.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, applied after layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is about to start or is running. onContextItemSelected sets it before
     * showing the progress dialog, and onPrepareDialog reads it there; showTrackInfo, a failed
     * asset open and a cancelled progress dialog clear it. A non-null value is saved with the
     * instance state.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewUrl and kept across recreation under KEY_LAST_BAD_URL.
     */
    volatile String lastBadUrl;
    /**
     * Text last given to setTrackTitle, kept even when the view is missing. The receivers and
     * refreshPlayerState compare it with R.string.no_track to tell the placeholder from a real
     * title.
     */
    private String statusText;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; they live in one bundle, so each
     * value must stay distinct.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_URL = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with this activity.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
        new AndromoActivity.ParentReachabilityChecker();

    // Toggles the current time label on and off while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying makes the label alternate: with titleVisible false a
                // tick hides the label and sets the flag, so the next tick shows it again.
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once, then reposts itself one second later only
     * while the service reports playing, so the polling ends by itself after a pause or stop.
     * refreshPlayerState posts the first run; a position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // refreshPlayerState sets the seek bar maximum from getDuration, so position
                    // and maximum come in the same units from the service and TimeFormatter
                    // formats the same value the bar shows.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from only the non-empty parts. For example, title
     * "Song", artist "Singer", year "1999" and no album give "Song (Singer, 1999)". A shareable
     * item also gets a space and its uri appended. Without a title, only the uri is used. The
     * result always goes through R.string.listening_to, even when it is empty or the item is null.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";

                    // With an album the order is album, artist, year; without one it is artist,
                    // year. For example album "Live", no artist and year "2001" give "Song (Live,
                    // 2001)".
                    if (hasAlbum) {
                        result += album;

                        if (hasArtist) {
                            result += ", " + artist;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                } else {
                    result = title;
                }

                // Only remote items get the url; a local item keeps just its title and the
                // parenthesised details.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.url;
                }
            } else {
                // With no title the url stands alone, whether or not the item is remote; a null or
                // empty url leaves the text empty.
                String uri = item.url;

                if ((uri != null) && (uri.length() > 0)) {
                    result = item.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * The request code and track are stored first because every later step can be asynchronous:
     * the rationale dialog's OK button reads pendingRequest, and onRequestPermissionsResult reads
     * pendingTrack. When the permission is already held, the sound is set at once and both fields
     * are cleared.
     */
    private void requestStoragePermission(
        int requestCode,
        int trackIndex) {
        pendingRequest = requestCode;
        pendingTrack = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The permission has not been granted
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The user has previously denied the request, so we'll show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: OK asks for the permission using the stored code, while Cancel,
                // any other button and a dismissal clear the pending request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            DialogInterface dialog,
                            int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio483494.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequest = -1;
                            pendingTrack = -1;
                        }
                    });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

            // Callback is in onRequestPermissionsResult
        } else {
            // We have the permission
            switch (requestCode) {
                // Each code maps to its RingtoneManager type; an unknown code sets nothing, but
                // the pending state is still cleared below.
                case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissals that press no button.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME no older than maxAgeMillis. The outcome
     * arrives as a local broadcast: PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.Tortera.hindiasongs.Audio483494.PlaylistManager.action.LOAD",
            null,
            this,
            Audio483494_PlaylistManager.class);
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Runs when a bind from onStart or playTrack completes. It refreshes the controls, restarts
     * the blinking time if this playlist is paused in the service, reconciles the activity's list
     * with the service's, and then runs any pending autoplay, so autoplay waits for both a
     * playlist and a connected service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the checks below still allow
            // audioService to be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerState();

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a playlist takes over this one with startIndex 0 and autoPlay
                // false. Nothing is played until a play action or the autoplay below.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific track takes precedence over the generic request for track 0; both
                // flags are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the modes in preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is obtained from its binder the same way as the audio service.
            // selectFile runs before loadIfNeeded, so the selection is in place when loading is
            // considered.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.loadIfNeeded("Audio483494_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the cache controller.
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Returns the mode stored under REPEAT_MODE. Because the lookup defaults to the name of OFF, a
     * readable preferences object never leaves result null; the playlist, the service and then OFF
     * are consulted only when getPrefs returns null. Playlist.RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name that
     * is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * The time and title setters look up their view on first use and skip the update while it is
     * absent, so they can be called before the control pane exists.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the latest
     * title and the receivers can compare against it.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Publishes the list through the manager's static slot before sending SAVE, so the service can
     * find it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.Tortera.hindiasongs.Audio483494.PlaylistManager.action.SAVE",
            null,
            this,
            Audio483494_PlaylistManager.class);
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Audio483494_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One app-wide preferences name holds the repeat and shuffle modes, while saveListPosition and
     * refreshList use getPreferences, which keeps the list position in this activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Tortera.hindiasongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index. Nothing is written when the layout manager is
     * missing. commit writes synchronously, so the values are on disk when onPause returns.
     */
    private void saveListPosition() {
        int firstVisibleItem = 0;

        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and holds a list that isSameAs this activity's list; most
     * controls and the audio receiver use this to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
            (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M apps need no special grant to change system settings, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means the
     * device has none.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    // True if a cached copy of the file is present on storage
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) &&
            (fileName != null) &&
            (fileName.length() > 0) &&
            new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only when showPlaying is
     * true and the service is on this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean showPlaying) {
        boolean playingThisPlaylist = (showPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Pushes the new mode to the service and to the local list, updates the icon and stores it
     * under REPEAT_MODE, so getRepeatMode returns it from then on; a non-empty message is shown as
     * a toast.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode,
        String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and shuffles it when SHUFFLE is chosen, then updates the
     * service's list, the icon and the PLAYLIST_MODE preference. Switching to SEQUENTIAL sets the
     * mode field but reorders neither list here.
     */
    private void setPlaylistMode(
        Playlist.ShuffleMode playlistMode,
        String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder fails for the local list
                // just shuffled above. With no local playlist, it is always shuffled.
                boolean shuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and the other modes the plain repeat drawable. The
     * filter applied after the switch replaces any filter set inside it, so ONE_TRACK and
     * ALL_TRACKS end tinted with tintColor and OFF with indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int tint;

            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = tintColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = tintColor;
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = indicatorColor;
            }

            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only SEQUENTIAL sets the drawable; SHUFFLE keeps the current image and is marked active by
     * tintColor instead of indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int tint;

            switch (shuffleMode) {
                case SHUFFLE:
                    tint = tintColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = indicatorColor;
                    break;
            }

            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getTypeLabel(int type) {
        int resourceId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * The checks run in this order, each failure showing its own long toast: storage mounted, a
     * playlist, a valid row, not a live stream, and telephony when the type is a ringtone. Only
     * then is SetRingtoneService started with the item, the playlist folder and the type; its
     * outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(
        int track,
        int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range index, including the -1 left in pendingTrack after clearing,
                // leaves item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                            "com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM",
                            item);
                        ringtoneIntent.putExtra(
                            "com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        ringtoneIntent.putExtra(
                            "com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    // Start playing the specified track.
    private void playTrack(int index) {
        // The local cursor moves first, so the list reflects the chosen row even when nothing can
        // be played. The adapter lookup only confirms that the index resolves to an item; without
        // an item or a connected service nothing is sent. recyclerView must already be set by
        // onCreate.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
            (adapter != null ? adapter.getItem(index) : null);

        if ((selectedItem != null) && (audioService != null)) {
            // The whole list goes to the service and the play intent names the track by index, so
            // the index must refer to this same list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            serviceIntent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Forgetting the cached title view makes the next title update look it up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind and
            // onServiceConnected refreshes the controls; when it is already bound, the controls
            // are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    // True if the address differs from the last one recorded
    private boolean isNewUrl(String uri) {
        boolean result = false;

        // A null uri counts as not new, so callers skip the lookup for it.
        if (uri != null) {
            result = !uri.equals(lastBadUrl);
        }

        return result;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Opens the system screen where the user lets this package write settings. The request and row
     * are kept, and onActivityResult with SETTINGS_REQUEST_CODE continues with
     * requestStoragePermission if the grant was given; declining in the dialog clears them.
     */
    private void requestWriteSettings(
        int requestCode,
        int trackIndex) {
        pendingRequest = requestCode;
        pendingTrack = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                    DialogInterface dialog,
                    int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.Tortera.hindiasongs"));
                            Audio483494.this.startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
            });
    }

    /**
     * Clears the lookup references at once, then on the handler's thread removes the progress
     * dialog, builds the dialog text and shows the info dialog. Info counts only when it is
     * non-null and not the very object returned by TrackInfo.empty(); otherwise just the item
     * title and description are shown.
     */
    void showTrackInfo(
        final AudioItem item,
        final TrackInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    if ((info != null) && (info != TrackInfo.empty())) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty stream title follows the item title after a blank line; for
                        // example title Radio and stream title Song give Radio, two line
                        // separators, then Song.
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ?
                            item.title + eol + eol + info.getStreamTitle() :
                            item.title;
                        // The stream section lists one per line: online or offline status, with
                        // status 0 meaning offline, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = getString(
                            (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                            eol + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) +
                            eol + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners) +
                            eol + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners) +
                            eol + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections, and a new dialog starts scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The result is unused: the StreamInfoListener records a failed lookup's uri, so only
                    // a stream whose lookup failed is skipped next time.
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Builds an empty list shell with the fixed key, the automatic source, the stored modes and
     * this class as owner, stores it in the manager's static slot, then asks the manager to fill
     * it from the four resource arrays and save it to PLAYLIST_FILENAME. The spinner starts now
     * and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.Tortera.hindiasongs.Audio483494.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio483494_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio483494/playlist_915105_787860_483494";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio483494_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio483494_track_files);
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio483494_track_titles);
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio483494_track_descriptions);
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio483494_track_types);
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
            "com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, otherwise hands
     * the current list to the existing adapter, then scrolls to the row saved by saveListPosition,
     * or row 0 when none was saved.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483494));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleItem =
                prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylists;

            // Autoplay proceeds only in two cases: the service is stopped, or it is paused on a
            // different list. Playback already under way is left alone. The flags are cleared
            // either way, so this is attempted only once.
            if (autoPlayTrack >= 0) {
                samePlaylists =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylists)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                samePlaylists =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylists)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Without a menu there is no item to animate, so progressPending records the request and
     * onCreateOptionsMenu starts the spinner once refreshItem exists.
     */
    void startRefreshAnimation() {
        boolean startWhenReady = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            startWhenReady = true;
        }

        progressPending = startWhenReady;
    }

    /**
     * Clears the action view and any pending start; onStop calls this, so a start requested but
     * not yet shown is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up on every call and does nothing without it. When the service plays this
     * list the controls are filled from it and the seek listener is installed; otherwise every
     * control is reset to 0:00 and R.string.no_track, blinking stops and the rows are redrawn. A
     * prepared, playing service also restarts the one-second progressUpdater.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when no title view is cached, nothing has been
                    // shown yet, or the placeholder is showing, so a message set by a receiver
                    // survives later refreshes.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTimeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);

                    String totalTimeText;
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // An unprepared track shows no progress and keeps the time labels as they
                    // were.
                    seekBar.setProgress(0);
                }

                // Each refresh installs a new listener in place of the old one. Only user drags
                // seek, and only while this list is the one playing; the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been found, and then leaves the label visible so that
     * stopping during the hidden half of a blink does not leave the time hidden.
     */
    void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // When the service holds an identical list, only the playback state is copied. A list that
        // isSameAs the loaded one has its current track carried over, and any other list returns
        // early, leaving the service's list alone. When the service holds no list, the loaded one
        // is installed directly.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                // Callers assign the loaded list to playlist before calling, so this compares the
                // service's list with the loaded list itself.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's current index is kept while it still points at the item the
                    // service is on; otherwise the item is searched for in the loaded list, first
                    // as an item and then by url. For example, if the service reports index 3 but
                    // its current item now sits at 5 in the loaded list, the loaded list's current
                    // index becomes 5; if it is not found, the loaded index stays as it was.
                    int replacementIndex = servicePlaylist.getCurrentIndex();

                    if ((replacementIndex == -1) ||
                        !AudioItem.areSame(
                        servicePlaylist.getItem(replacementIndex),
                        audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem =
                            audioService.getCurrentItem();

                        if (servicePlaylistItem != null) {
                            replacementIndex = loadedPlaylist.indexOf(servicePlaylistItem);

                            if (replacementIndex == -1) {
                                replacementIndex =
                                    loadedPlaylist.indexOfUrl(servicePlaylistItem.url);
                            }
                        } else {
                            replacementIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(replacementIndex)) {
                        loadedPlaylist.setCurrentIndex(replacementIndex);
                    }
                }

                // The loaded list takes over the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * themeColor -1 asks for the toolbar theme's foreground color; if no toolbar theme resolves,
     * tintColor keeps its previous value. indicatorColor starts as tintColor and becomes the
     * theme's secondary color when the theme exists. Each control is then tinted only if it is
     * present in the layout.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
                tintColor = themeColor;
            }
        } else {
            tintColor = themeColor;
        }

        indicatorColor = tintColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), tintColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(tintColor);
        }

        TextView curTime = (TextView) findViewById(R.id.time_current);

        if (curTime != null) {
            curTime.setTextColor(tintColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * The base class reports this type and the localized activity title to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483494_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with this activity and the fixed string.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Installs audio_main; onCreate then finds the recycler, the control stub and the ad layout by
     * id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A running info lookup is cancelled, interrupting its thread if needed, and the service
     * reference is dropped before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if ((infoTask != null)) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup still running is saved as its item, so onCreate can treat the instance as
        // having state; the scroll offset is read from the live dialog view only while it is
        // showing.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Play gives the service this list and its current index with player type 0, while pause and
     * stop just send the service's actions. Previous and next go to the service only when it plays
     * this list; otherwise they move the local cursor and redraw the rows. The shuffle indicator
     * toggles SEQUENTIAL and SHUFFLE, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;

            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                        // Without a playlist the play request starts from index 0.
                        intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(
        ContextMenu menu,
        int position) {
        // Every entry uses the row position as its item id and the action as its group id. A row
        // whose item is null still gets a generic header and the enabled sound and share entries,
        // but no info entry.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item;

            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                    CONTEXT_MENU_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                    CONTEXT_MENU_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                    CONTEXT_MENU_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(
                    CONTEXT_MENU_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means no row was attached, so the base class handles it; an unknown group
        // also goes to the base class, and every handled group returns true.
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                // The lookup does not start here: the item is parked in pendingItem, and showing
                // the progress dialog runs onPrepareDialog, which starts the lookup.
                case CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            pendingItem = playlistItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;

                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // With the write-settings grant the flow goes on to the storage
                        // permission; without it the settings screen comes first and
                        // onActivityResult resumes with the same code and row. The notification
                        // and alarm cases take the same two steps.
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                id);
                        } else {
                            requestWriteSettings(
                                REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                id);
                        }
                    }

                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                id);
                        } else {
                            requestWriteSettings(
                                REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                id);
                        }
                    }

                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                id);
                        } else {
                            requestWriteSettings(
                                REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                id);
                        }
                    }

                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(id);

                            if (playlistItem != null) {
                                // The share text comes from describeTrack, with the app name as a
                                // fallback for an empty message, and goes out as a plain-text
                                // ACTION_SEND.
                                String message = describeTrack(playlistItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                        ColorUtils.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // Both entries start the chosen row at once through playTrack.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY_NEXT:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only on the row the service is currently on in this same
                    // list, after resetting startIndex and autoplay.
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }

                    break;

                case CONTEXT_MENU_STOP:
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }

                    break;

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if ((playlistItem != null) &&
                            playlistItem.isCacheable() &&
                            !playlistItem.type.isLiveStream()) {
                            // For a cacheable, non-live item, builds an AudioService play intent
                            // for this row carrying the playlist id, the manager's action prefix,
                            // the title and a PendingIntent that reloads PLAYLIST_FILENAME, and
                            // passes it to the cache service as the download's autoplay
                            // PendingIntent. Fresh request codes from IdGenerator keep
                            // PendingIntent.getService from reusing an existing PendingIntent,
                            // since extras are not part of PendingIntent matching.
                            int requestCode = IdGenerator.nextId();
                            Playlist cachePlaylist = playlist;
                            String itemTitle = playlistItem.title;
                            Intent playIntent = new Intent(
                                "com.Tortera.hindiasongs.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            playIntent.putExtra(
                                "com.Tortera.hindiasongs.extra.TRACK_INDEX",
                                id);
                            playIntent.putExtra(
                                "com.Tortera.hindiasongs.extra.PLAYER_TYPE",
                                0);

                            if (cachePlaylist != null) {
                                playIntent.putExtra(
                                    "com.Tortera.hindiasongs.extra.PLAYLIST_ID",
                                    cachePlaylist.id);
                            }

                            playIntent.putExtra(
                                "com.Tortera.hindiasongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483494_PlaylistManager.getActionPrefix());

                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.Tortera.hindiasongs.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio483494_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);
                            playIntent.putExtra(
                                "com.Tortera.hindiasongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                this,
                                IdGenerator.nextId(),
                                loadIntent,
                                0));
                            PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);

                            if (autoplayIntent != null) {
                                // A bound cache service takes the call directly; otherwise the
                                // same request goes out as a DOWNLOAD intent with the url, the
                                // autoplay flag and the PendingIntent. The queue and delete
                                // branches follow the same bound-or-intent pattern.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                        playlistItem.url,
                                        false,
                                        true,
                                        autoplayIntent);
                                } else {
                                    Intent intent = new Intent(
                                        "com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra(
                                        "com.Tortera.hindiasongs.extra.FROM_URI",
                                        playlistItem.url);
                                    intent.putExtra(
                                        "com.Tortera.hindiasongs.extra.AUTOPLAY",
                                        true);
                                    intent.putExtra(
                                        "com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case CONTEXT_MENU_DOWNLOAD_LATER:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if ((playlistItem != null) &&
                            playlistItem.isCacheable() &&
                            !playlistItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(playlistItem.url);
                            } else {
                                Intent intent = new Intent(
                                    "com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.Tortera.hindiasongs.extra.FROM_URI",
                                    playlistItem.url);
                                intent.putExtra(
                                    "com.Tortera.hindiasongs.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.url);
                        }
                    }

                    break;

                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.url);
                            } else {
                                Intent intent = new Intent(
                                    "com.Tortera.hindiasongs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.Tortera.hindiasongs.extra.FROM_URI",
                                    playlistItem.url);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case CONTEXT_MENU_SEEK_TO_START:
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;

                        // On the row the service is on, playback seeks to 0 and the stored
                        // progress is reset; on any other row only the stored progress is reset,
                        // which needs the cache service. The rows are redrawn only when something
                        // was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                    playlist.getItemUrl(id),
                                    0);
                            }

                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(
                                playlist.getItemUrl(id),
                                0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data) {
        // Returning from the settings screen: if the grant now exists and a request is pending,
        // the storage permission step runs for it; without the grant the pending request is
        // dropped.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingTrack != -1)) {
                    requestStoragePermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores dialog and status state, reads the autoplay
        // extra, then gets the playlist in one of three ways: built from resources, loaded through
        // the manager, or left to a load or expansion the manager is already running. Colors start
        // from the toolbar theme through applyThemeColor(-1).
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483494_activity_title);

        // The control pane is a ViewStub inflated with music_controls; View.NO_ID keeps the
        // inflated root's own id, and the stub is hidden if inflation yields nothing.
        ViewStub musicControlPane = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlPane != null) {
            musicControlPane.setLayoutResource(R.layout.music_controls);
            musicControlPane.setInflatedId(View.NO_ID);

            if (musicControlPane.inflate() == null) {
                musicControlPane.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView must exist in the layout, because later code calls getAdapter on it without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        // Read values from a previous instance
        boolean hasState = false;

        // hasState becomes true when a track info dialog was showing or a lookup was in progress;
        // it later makes the load age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            hasState = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            if (pendingItem != null) {
                hasState = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // A saved status text goes back into the title at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack names a row to start once the service connects, -1 for none.
            // autoPlayPending is reset, so only an explicit track autoplays from here.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it and the refresh item
        // is kept, while a plain list is built from the four resource arrays right here and shown.
        // When the manager is busy, a fresh start only works out the expandable and refresh flags,
        // and the spinner starts if an expansion is running; the list then comes through the
        // manager's broadcast.
        if (!Audio483494_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio483494_track_types,
                R.array.Audio483494_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                loadPlaylist((!showingTrackInfo && !hasState) ?
                    MAX_LIST_AGE_FOR_EXPANDING :
                    0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio483494/playlist_915105_787860_483494";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio483494_track_files,
                    R.array.Audio483494_track_titles,
                    R.array.Audio483494_track_descriptions,
                    R.array.Audio483494_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio483494_track_types,
                    R.array.Audio483494_track_files);
            }

            if (Audio483494_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds the player with a START intent unless a bind exists or is in progress, registers
        // the receivers for player, ringtone and playlist broadcasts, and refreshes the controls
        // from whatever service is known.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent(
                "com.Tortera.hindiasongs.audio.action.START",
                null,
                this,
                AudioService.class);
            serviceIntent.putExtra(
                "com.Tortera.hindiasongs.extra.PLAYER_TYPE",
                0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Tortera.hindiasongs.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.Tortera.hindiasongs.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.Tortera.hindiasongs.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                "com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on return: a stored EXPANDED status expands it
        // again from the resources, SAVED loads the saved file with the 24-hour age, and other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            switch (Audio483494_PlaylistManager.getStoredStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    loadPlaylist(MAX_LIST_AGE_FOR_EXPANDING);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored on every pause so refreshList can scroll back to it.
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Unbind the service and unregister the receivers.
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio483494_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if ((cacheTask != null)) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so later updates look the views up again; stopping
        // the spinner also clears a pending start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(
        int primaryColor,
        int accentColor) {
        // -1 means no primary color. The accent color is applied either way and may itself be -1,
        // which makes applyThemeColor derive one from the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControlPane = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlPane != null) {
                musicControlPane.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's content view is kept in trackInfoView for filling and scroll saving,
        // and both of its closing paths clear showingTrackInfo. Cancelling the progress dialog
        // cancels the running lookup, drops the pending item and removes the dialog, but does
        // nothing when no task is running.
        ProgressDialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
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

            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(
        int id,
        final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each show. For DIALOG_TRACK_INFO each section's heading, rule and text are shown
        // only when its text is non-empty, and an untitled track gets R.string.track_has_no_title.
        // For DIALOG_PROGRESS the lookup for pendingItem starts here.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist == null) || trackInfoArtist.isEmpty()) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum == null) || trackInfoAlbum.isEmpty()) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear == null) || trackInfoYear.isEmpty()) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast == null) || trackInfoShoutcast.isEmpty()) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription == null) || trackInfoDescription.isEmpty()) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable so the scroll view
                            // has been laid out with the new text before it scrolls.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                   @Override
                                   public final void run() {
                                       scrollView.scrollTo(0, trackInfoScrollY);
                                   }
                                });
                            }
                        }
                    }
                }

                break;

            case DIALOG_PROGRESS:
                final AudioItem trackItem = pendingItem;

                if (trackItem != null) {
                    // Live streams get a stream info lookup, assets an asset lookup on an opened
                    // file descriptor, and other items a file lookup by url; each task gets a
                    // listener built with this activity and the item.
                    if (trackItem.type.isLiveStream()) {
                        // A live stream's info is fetched only when its uri differs from lastBadUrl;
                        // otherwise the dialog opens with empty info. A null uri always takes the
                        // empty path.
                        if (isNewUrl(trackItem.url)) {
                            pendingItem = trackItem;
                            final Audio483494_StreamInfoListener trackListener = new Audio483494_StreamInfoListener(this, trackItem);
                            final StreamInfoTask task = new StreamInfoTask(trackListener);
                            infoTask =
                                task;
                            task.execute(new String[] {trackItem.url});
                        } else {
                            showTrackInfo(trackItem, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = trackItem;

                        Audio483494_TrackDetailsCallback trackListener = new Audio483494_TrackDetailsCallback(this, trackItem);

                        if (trackItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(trackListener);
                            infoTask =
                                task;

                            String assetUri = trackItem.url;

                            try {
                                // playlist must be non-null here, since only IOException is
                                // caught. A folder prefixes the asset path; for example folder
                                // music and url a.mp3 open music/a.mp3.
                                String folder = playlist.folder;
                                String assetPath = assetUri;

                                if ((folder != null) && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetUri;
                                }

                                // openFd throws for a missing or compressed asset. The lookup
                                // state is then cleared and Audio483494_BasicTrackInfo is posted with the
                                // item.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask =
                                    null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio483494_BasicTrackInfo(this, trackItem));
                                }
                            }
                        } else {
                            final FileInfoTask task = new FileInfoTask(trackListener);
                            infoTask =
                                task;
                            task.execute(new String[] {trackItem.url});
                        }
                    }
                } else {
                    // Without a pendingItem, Audio483494_TrackInfoError is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new Audio483494_TrackInfoError(this));
                    }
                }
        }
    }

    /**
     * Share becomes an always-visible toolbar action with its icon only when shareVisible is set
     * and is removed otherwise. Refresh stays only while refreshNeeded is set, and a spinner
     * requested earlier starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Handled items return true at once; items left unprocessed, including the two shuffle
        // entries, go to the base class and return its answer.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The position is saved before the list is replaced so refreshList can scroll back
                // after the expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;

            case R.id.share:
                String message = "";

                // With a prepared service the text is the now-playing line, unless it is empty or
                // the placeholder, plus the url of a remote current item; for example now-playing
                // text Song with a remote item gives the listening-to sentence, a space and the
                // url. Without a prepared service the playlist's current item is described
                // instead, and an empty result falls back to the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null) {
                        if ((trackTitle.length() > 0) &&
                           !trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }

                            message += audioItem.url;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                        ColorUtils.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }

                processed = true;
                break;

            default:
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries matching the stored shuffle and repeat modes each time the menu
        // is prepared; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();

            if (submenu != null) {
                int radioId;
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    radioId = R.id.shuffle_mode_off;
                } else {
                    radioId = R.id.shuffle_mode_on;
                }

                MenuItem radioItem = submenu.findItem(radioId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();

            if (submenu != null) {
                int radioId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem radioItem = submenu.findItem(radioId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, does nothing. A grant sets
        // the sound for pendingTrack; a refusal sets nothing. Either way the pending request is
        // cleared at the end, also for codes passed on to the base class.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;

            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;

            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                    }
                }

                break;

            default:
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
                break;
        }

        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(
            Context context,
            Intent intent) {
            String action = intent.getAction();

            if (!"com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Tortera.hindiasongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A loaded or expanded list replaces playlist with the stored modes applied, is reconciled
     * with the service and shown; a loaded list is also saved and refreshes the controls.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR carrying status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(
            Context context,
            Intent intent) {
            String action = intent.getAction();

            if ("com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the old one, in which case the new list is pushed to the service below.
                boolean servicePlayingPlaylist =
                    ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio483494_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once with the modes just applied.
                    savePlaylist();

                    if (servicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayingPlaylist =
                    ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio483494_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops once the expansion broadcast arrives, even when no list was
                // stored.
                stopRefreshAnimation();
            } else if (!"com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.Tortera.hindiasongs.Audio483494.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.Tortera.hindiasongs.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(
            Context context,
            Intent intent) {
        }
    }

    /**
     * Ignores every player broadcast while the service is not on this playlist. STATE_CHANGED
     * updates buttons, seek bar, title and blinking by state and then redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(
            Context context,
            Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Tortera.hindiasongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Tortera.hindiasongs.extra.STATE");
                intent.getIntExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // name and for a missing extra.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the progress and buttons and clears a real title to empty,
                    // but leaves the placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing needs the full refresh so the seek bar gets its maximum and the
                    // one-second updater restarts.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Tortera.hindiasongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the placeholder; while the service is stopped and a real
                // title is showing, the new text is blanked, matching what the Stopped state does.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    ((statusText != null) &&
                     !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.Tortera.hindiasongs.broadcast.TRACK_CHANGED".equals(action)
                && "com.Tortera.hindiasongs.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on storage and the player state
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Audio483494 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Walks the rows until done or cancelled and reports whether any cache entry changed.
            // Pinned entries stay pinned only on Wi-Fi with the file present, and unpinned
            // DOWNLOADED entries are pinned under that condition or reset to NONE. With a service,
            // QUEUED entries are queued again when connected, PLAYING or STREAMING entries other
            // than the current track become STOPPED, and the current track takes its state from
            // the service. For example, a pinned entry on mobile data is unpinned and counts as a
            // change.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean isWiFi = NetworkUtils.isWifi();
                boolean isConnected = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item instead of the service's current item.
                    AudioItem currentItem = playing ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int numTracks = activity.playlist.size();

                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(isWiFi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (isConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playing || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the row the service is on: playing gives STREAMING or PLAYING,
                            // paused gives PAUSED, and any other state skips the row without a
                            // change.
                            if (playing && isCurrent) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download reconciliation runs; rows with
                    // no cache entry, and unpinned entries that are not DOWNLOADED, are left
                    // alone.
                    int numTracks = activity.playlist.size();

                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (isWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn on the main thread only when the task finished uncancelled and
            // changed something.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
