/*
 * Runs a playlist screen that plays audio through a bound AudioService and mirrors its state in a
 * control bar and a RecyclerView list. The playlist is either built at once from resource arrays
 * or loaded, expanded and saved by Audio483199_PlaylistManager through startService intents. The
 * results return as local broadcasts to PlaylistManagerReceiver, which installs the new playlist
 * and reconciles it with the service's playlist in applyPlaylist. Playback commands go to the
 * service as intents, and state changes come back to AudioServiceReceiver, which updates the
 * buttons, seek bar, title text and blinking time. The playlist field, the audioService reference
 * and the shuffle and repeat modes kept in shared preferences are shared by almost every method.
 * onStart binds the service and registers the receivers, onStop saves, unbinds and unregisters,
 * and the ringtone actions pass through write-settings and storage permission steps before
 * SetRingtoneService is started.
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
 * The activity is its own click listener for the control bar and receives row clicks and
 * context-menu creation from PlaylistAdapter, so every list and button event ends in a method of
 * this class.
 */
public class Audio483199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Dialog ids passed to showDialog. Showing DIALOG_PROGRESS_TRACK_INFO starts the metadata
     * lookup in onPrepareDialog, and the finished lookup swaps it for DIALOG_TRACK_INFO through
     * showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    private static boolean sEnabled = true;
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    /**
     * Status-bar color from the toolbar swatch, also painted onto the music control bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", restored in onCreate, and compared with the no_track string to decide
     * whether a service title may overwrite it.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy; it can be
     * null at any time before binding, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Set only in cacheConnection; while it is null, the cache actions fall back to sending
     * DOWNLOAD or DELETE intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so each start holds exactly one registration of each.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Cancelled and dropped in onStop; while it runs it reads this activity's playlist and
     * services through its owner field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether loading, saving and the refresh action go through
     * Audio483199_PlaylistManager. Kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready;
     * onServiceConnected and refreshList each clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is swapped for a spinner while the playlist expands; null when
     * the menu does not exist yet or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request that came before refreshItem existed, so onCreateOptionsMenu can
     * show it later.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefresh;

    private Playlist playlist;
    private CacheController cacheClient;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483199_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBar, int toolbar) {
        if (statusBar != -1) {
            toolbarColor = statusBar;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(toolbar);
    }
    
    /**
     * The trackInfo fields hold the text shown in the track-info dialog. onSaveInstanceState
     * writes them and onCreate reads them back, so an open dialog shows the same content after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View inflated once for DIALOG_TRACK_INFO; onPrepareDialog and onSaveInstanceState look up
     * its children.
     */
    private View trackInfoView;
    /**
     * Item whose info is being looked up. It is set before the progress dialog opens and cleared
     * when the result is shown or the lookup is cancelled, and it is saved as a Parcelable so an
     * interrupted lookup resumes.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of a stream whose info lookup is recorded as failed. volatile makes a write from a
     * background thread visible to the UI thread that reads it in isNewUrl. Saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadUrl;
    
    /**
     * -1 means not yet chosen; onCreate replaces it with the default color from ColorUtils.
     */
    int accentColor = -1;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index kept while permission
     * dialogs or the settings screen are open. -1 means nothing is pending, and every completion
     * or cancel path sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast so that quick announcements replace each other instead
     * of queuing.
     */
    private Toast toast = null;
    
    /**
     * Tint for the main controls and for a shuffle or repeat mode that is on; inactiveColor is for
     * a mode that is off. Both are recomputed in applyColors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True while the track-info dialog is open; onPrepareDialog only fills the dialog when it is
     * set, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * serviceBound is set once the connection callback arrives; serviceBinding is set as soon as
     * bindService is called. Together they stop onStart and playTrack from binding twice, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags control the context-menu entries and the share action. A false flag leaves the
     * entry out of onCreateItemContextMenu and makes onContextItemSelected ignore its group.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Next visibility for the blinking time text, flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Played once by
     * whichever of onServiceConnected or refreshList sees both playlist and service first.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may yield null, so every later step in this callback checks
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing the UI first makes the controls reflect the service before the playlists
            // are reconciled below.
            updateUi();
            // If the service is paused on this screen's playlist, the time text starts blinking at
            // once so the paused state shows after rebinding.
            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same list, the screen switches to the service's
                    // instance so the current index and player state are shared with it, and the
                    // adapter is pointed at that instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // start using the service's version of the playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // update the list display
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent takes priority over pendingAutoPlay; both are
                // cleared so autoplay happens only once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Done after binding because getShuffleMode and getRepeatMode may fall back to the
            // service's modes.
            resetModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * On connection it points the cache service at "audio_cache.dat" and loads
     * "Audio483199_cache.dat" if needed, before any cache query from this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            // connect to the cache files
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio483199_cache.dat");
         }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible. resetBlink stops the
     * controller and forces the text visible, so the blink always ends in the visible state.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and time once a second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service means it is not known; the text then reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself only while the service is playing, so the loop
                    // ends by itself on pause or stop; updateUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio483199.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Order: inflate the control bar, wire the buttons, set up the list, restore saved state, then
     * build or load the playlist, and finally load the ad and apply colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483199_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps whatever id its own layout gives
        // it instead of taking the stub's id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                // if we couldn't show the controls, hide the stub
                musicControlsStub.setVisibility(View.GONE);
            }

        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info dialog content, the title text and the menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved pending lookup counts as restoring track info even if the dialog was
                // closed, and this changes the load age chosen below.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        if (getIntent() != null) {
            autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
            // The returned value is not kept, so the extra has no effect here.
            getIntent().getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, nothing is started here; the result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio483199_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483199_track_types, R.array.Audio483199_track_files);

            // A non-expandable playlist is built at once from the four resource arrays with the
            // saved modes, and shown straight away without the manager.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio483199/playlist_915105_787860_483199";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio483199_track_files, R.array.Audio483199_track_titles, R.array.Audio483199_track_descriptions, R.array.Audio483199_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            } else {
                needRefresh = true;

                // try loading the playlist
                long ifOlderThanMillis = ((!showingTrackInfo && !restoringTrackInfo) ? 24*60*60*1000L : 0L);
                loadPlaylist(ifOlderThanMillis);
            }

        } else {
            // On a fresh start, the expandable flag is recomputed while the manager is busy; after
            // recreation it already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483199_track_types, R.array.Audio483199_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is still expanding, the spinner is requested again so the refresh
            // action shows the work in progress.
            if (Audio483199_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds the share text for one item. With a title, album, artist and year are added in
     * parentheses, separated by commas. A remote item also gets its URL after a space. With no
     * title, only the URL is used. For title "Song", album "A" and artist "B" this gives "Song (A,
     * B)" inside the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String selected = "";

        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Each part is added only when it is non-empty. Only the first part present has no
                // leading comma, so an item with only an artist reads "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
                selected = text;
            } else {
                text = item.url;
                if (text != null && text.length() > 0) {
                    selected = item.url;
                }
            }
        }
        return getString(R.string.listening_to, selected);
    }
    
    /**
     * The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult can finish the same action. Type and index are stored first
     * because the dialogs and the permission result arrive later.
     */
    private void setRingtoneWithPermission(int type, int whichItem) {
        permissionRequestCode = type;
        pendingItemIndex = whichItem;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is needed, a confirm dialog explains the request
            // first. OK requests the permission, and Cancel or dismiss clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String request = getString(R.string.file_save_permission_request);
                showConfirmDialog(request,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio483199.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            } else {
                // The pending state stays set here; onRequestPermissionsResult uses it and then
                // clears it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }

        // Permission already granted: the ringtone is set at once and the pending state is
        // cleared, since nothing is waiting any longer.
        switch (type) {
            case 2:
                setRingtone(whichItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 1:
                setRingtone(whichItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 3:
                setRingtone(whichItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Opens the system screen for modifying settings with request code 50. onActivityResult checks
     * the permission again and continues with the stored type and index. Cancel or dismiss clears
     * them.
     */
    private void requestWriteSettings(int type, int whichItem) {
        permissionRequestCode = type;
        pendingItemIndex = whichItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app.
                                intent.setData(Uri.parse("package:com.Tortera.hindiasongs"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for TYPE_RINGTONE only, that the device has telephony. It
     * then starts SetRingtoneService with the item, the playlist folder and the ringtone type.
     * Each failed check shows a toast instead.
     */
    private void setRingtone(int whichItem, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = (playlist.isValidIndex(whichItem) ? playlist.getItem(whichItem) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // must be cached to be a ringtone, not a stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds skip this check; only a phone ringtone needs
                    // telephony.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // could not set ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent msg = new Intent(this, SetRingtoneService.class);

                    msg.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM", item);
                    msg.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    msg.putExtra("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(msg);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
     * for any other value; every caller here passes one of those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    
    /**
     * Asks the manager to load "Audio483199_playlist.json" no older than the given age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long ifOlderThanMillis) {
        Intent msg = new Intent("com.Tortera.hindiasongs.Audio483199.PlaylistManager.action.LOAD", null, this, Audio483199_PlaylistManager.class);
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483199_playlist.json");
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMillis);
        startService(msg);
    }

    /**
     * The manager receives a playlist shell with the key, modes and owner through its static
     * setter, while the four resource arrays are passed by id so the service expands them and
     * saves the result. The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent msg = new Intent("com.Tortera.hindiasongs.Audio483199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483199_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio483199/playlist_915105_787860_483199";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Uses the application context for the intent so it does not hold this activity.
        Audio483199_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483199_track_files);
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483199_track_titles);
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483199_track_descriptions);
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483199_track_types);
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483199_playlist.json");
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        showRefreshProgress();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.Tortera.hindiasongs.Audio483199.PlaylistManager.action.SAVE", null, this, Audio483199_PlaylistManager.class);
        msg.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483199_playlist.json");
        Audio483199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * Gives the service the new playlist while keeping its current track. If the service playlist
     * is identical to this screen's old one, no index work is needed. If it is neither identical
     * nor the same list as the new one, the service is playing something else and is left alone.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unmatched index (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the list draw the correct playing or
                // paused row.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards. It scrolls to
     * the row saved by saveListPosition and then handles any pending autoplay.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on a different
                // playlist. It never interrupts playback that is running, or a pause on this same
                // list. The operator precedence makes this stopped || (paused && !isCurrent).
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request the method returns here, and pendingAutoPlay below
                // is left unchanged.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Sets the playlist cursor, then starts playback only when the adapter has that row and the
     * service is known. The play intent carries the track index and the service gets this playlist
     * without autoplay.
     */
    private void playTrack(int whichTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(whichTrack) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", whichTrack);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // Named preferences that hold the shuffle and repeat modes. This file is separate from
        // getPreferences(0), which stores the list position.
        return getSharedPreferences("com.Tortera.hindiasongs.AudioActivity", 0);
    }

    /**
     * The default is OFF when nothing is stored. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown stored name, so the fallback below runs only when
     * getPrefs returns null, and it then tries the playlist, the service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default
     * and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously, so the value is stored before
     * refreshList reads it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The main guard for playback controls: true only when the service's playlist is the same list
     * as this screen's.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23, writing system settings needs no runtime check, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so only a device that reports
        // PHONE_TYPE_NONE is blocked.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with a progress view. If the menu is not built yet,
     * refreshPending defers the request until onCreateOptionsMenu calls this again.
     */
    void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            // show it once the menu item exists
            refreshPending = true;
        }
    }

    /**
     * Clears the deferred request even when no menu item exists, so a later menu build shows no
     * spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        refreshPending = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Does nothing while the time view has not been looked up; in that case the blink controller
     * is left running.
     */
    void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isCachedFile(String path) {
        // True only when the cache service is known, the path is non-empty and the file it maps to
        // exists on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * A color of -1 means the theme's toolbar foreground; if the theme cannot be resolved,
     * activeColor keeps its previous value. inactiveColor is the theme's secondary color derived
     * from activeColor, or activeColor itself with no theme. Transport controls and time texts get
     * activeColor, while the mode indicators start in inactiveColor until their update methods
     * run.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service is
     * on this screen's playlist, so a track from another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view check so saved state and later no_track comparisons
     * see the new text even without a view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The seek bar is looked up again on every call, since onStop drops it. When the service plays
     * this playlist, the bar is enabled and filled from the service. Otherwise the control bar is
     * reset to a blank no_track state.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                // Until the service is prepared, duration and position are not read and the bar
                // stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current text only when no text or the
                    // no_track placeholder is shown, so an error message set by the receiver stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing; it stops itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service is on this
                        // playlist; progress set by code passes fromUser false and causes no seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // The list is redrawn so no row stays marked as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same rule that setRingtone applies.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If write access is now granted, the
        // storage-permission step runs with the stored type and index; if not, the pending state
        // is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id carries the playlist position; -1 means the item did not come from a row and
        // goes to super.
        int whichItem = menuItem.getItemId();
        if (whichItem != -1) {
            // Groups: 12 queue download, 1–3 ringtone types, 4 share, 6 track info, 18 restart
            // from zero, 14 and 15 play, 13 cancel download, 11 download then play, 19 delete
            // cached file, 16 pause, 17 stop. Any other group goes to super.
            switch (menuItem.getGroupId()) {
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(whichItem);
                        // Only cacheable items that are not live streams are downloaded. Without a
                        // bound cache service, a DOWNLOAD intent with AUTOPLAY false is sent
                        // instead.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.url);
                            } else {
                                Intent msg = new Intent("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", item.url);

                                msg.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", false);

                                startService(msg);
                            }
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage permission, so both
                        // permissions are in place when SetRingtoneService starts.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, whichItem);
                        } else {
                            requestWriteSettings(1, whichItem);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, whichItem);
                        } else {
                            requestWriteSettings(2, whichItem);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, whichItem);
                        } else {
                            requestWriteSettings(3, whichItem);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(whichItem);
                            if (item != null) {
                                String shareText = describeItem(item);
                                // If the description is empty, the share text falls back to
                                // listening_to with the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(whichItem);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Only the item is stored here; showing the progress dialog calls
                            // onPrepareDialog, which starts the lookup for it.
                            trackInfoItem = item;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // When the row is the track the service is playing from this list,
                        // playback seeks to 0 and its cached progress is reset. For any other row
                        // only the cached progress is reset, which needs the cache service.
                        boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(whichItem);
                        boolean changed = false;
                        if (nowPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0); // seek to zero
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUrl(whichItem), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(whichItem), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(whichItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(whichItem);
                            if (item != null) {
                                cacheService.cancelDownload(item.url);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(whichItem);
                        if (item != null) {

                            if (item.isCacheable() && !item.type.isLiveStream()) {

                                // Builds a PendingIntent that plays this track once the download
                                // completes. It carries the track index, playlist id, manager key
                                // prefix and title, plus a nested PendingIntent that lets the
                                // service reload the playlist file.
                                int cacheNotificationId = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = item.title;

                                Intent completed = new Intent("com.Tortera.hindiasongs.audio.action.PLAY", null, this, AudioService.class);
                                completed.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", whichItem);
                                completed.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    completed.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                completed.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_MANAGER_PREFIX", Audio483199_PlaylistManager.getKeyPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    completed.putExtra("com.Tortera.hindiasongs.extra.TITLE", trackTitle);
                                }

                                // let the service know how to reload the playlist
                                Intent loadPlaylist = Audio483199_PlaylistManager.createLoadIntent(this, "Audio483199_playlist.json");
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // because PendingIntents whose intents differ only in extras would
                                // otherwise be treated as the same one.
                                completed.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio483199.this, IdGenerator.nextId(), loadPlaylist, 0));

                                PendingIntent completedIntent = PendingIntent.getService(Audio483199.this, cacheNotificationId, completed, 0);

                                if (completedIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.url, false, true, completedIntent);
                                    } else {
                                        Intent msg = new Intent("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        msg.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", item.url);

                                        msg.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", true);
                                        msg.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT", completedIntent);

                                        startService(msg);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // A null PendingIntent means the download cannot be set up, so
                                    // the user is told and nothing is started.
                                    Toast.makeText(Audio483199.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(whichItem);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.url);
                            } else {
                                Intent msg = new Intent("com.Tortera.hindiasongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", item.url);
                                startService(msg);
                            }
                            return true;
                        }
                    }
                    break;
                case 16: // pause
                    // Pause and stop act only on the current row of the service's playlist when it
                    // is this screen's playlist; other rows are ignored but still count as
                    // handled.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(whichItem)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(whichItem)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Every known group reaches here and is reported as handled, even when its checks stopped
        // it from doing anything.
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated once and kept in trackInfoView, because onPrepareDialog
                // fills it again before every show. Closing with OK or cancel clears
                // showingTrackInfo so the dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio483199.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds a new one and runs onPrepareDialog again. With no task running, cancel
                // leaves the state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Without lookup data (null or TrackInfo.empty()) only the item title is used and the stream
     * section stays empty, so onPrepareDialog hides it. Artist, album and year are always set to
     * "", so those sections are always hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        StringBuilder shoutcastInfo;
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            shoutcastInfo = new StringBuilder(0);
        } else {
            String newLine = System.getProperty("line.separator");

            if (trackInfo.getStreamTitle().length() > 0) {
                // For title "Radio" and stream title "Song" the result is "Radio", two line
                // separators, then "Song".
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcastInfo = new StringBuilder();
            // Any non-zero status is shown as online, zero as offline; the listener counts and
            // bitrate follow on separate lines.
            shoutcastInfo.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            shoutcastInfo.append(newLine);
            shoutcastInfo.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            shoutcastInfo.append(newLine);
            shoutcastInfo.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            shoutcastInfo.append(newLine);
            shoutcastInfo.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            shoutcastInfo.append(newLine);
            shoutcastInfo.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));


        }
        trackInfoShoutcast = shoutcastInfo.toString();
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // may be called off the UI thread
        trackInfoTask = null;
        // The lookup fields are cleared at once on the calling thread, and everything that touches
        // views or dialogs is posted to the main-thread handler.
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // The progress dialog is removed first. showingTrackInfo is set before
                    // showDialog, because onPrepareDialog fills the dialog only while it is true.
                    // The scroll position is reset for new content.
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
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
     * True for any non-null URL other than lastBadUrl. Null never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and other modes reset the
     * shuffle icon and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int filter = -1;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = inactiveColor;
                    break;
                case SHUFFLE:
                    filter = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = inactiveColor;
                    break;
            }
            shuffleIndicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this screen's playlist, then the service's playlist only when its order differs
     * from this one or this one is missing. When both are the same instance, it is not shuffled
     * twice. The mode is saved under "PLAYLIST_MODE", and a toast appears only when an
     * announcement is given, as from the indicator button.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS are tinted active, while OFF and any
     * other mode are tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int filter = -1;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filter = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filter = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first so the current playback follows it, then to this
     * playlist, and is saved under "REPEAT_MODE" so getRepeatMode returns it on later starts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not show a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs before each show of a dialog. For the info dialog, each of the five sections (artist,
     * album, year, stream, description) shows its heading, divider and text when its value is
     * non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out.
                            // trackInfoScrollY is the saved position after recreation, or 0 for a
                            // new lookup.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            // Picks the lookup by source. A live stream is queried by URL unless its URL equals
            // lastBadUrl, in which case only the item's own title and description are shown. An
            // asset is read through a file descriptor, and anything else is queried by URL.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // The item is stored again and the task kept in trackInfoTask, so cancelling
                    // the progress dialog or leaving the activity can stop it.
                    if (isNewUrl(item.url)) {
                        trackInfoItem = item;
                        StreamInfoTask.Listener listener = new Audio483199_StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // show the basic info we can get
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {

                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio483199_TrackDetailsCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and URL "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException io) {
                            io.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio483199_BasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted to the handler.
                if (handler != null) {
                    handler.post(new Audio483199_TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item stays in the menu only when it is enabled, and then is always shown in
        // the toolbar with the share icon.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be expanded. A spinner request that
        // came before the menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // For the shuffle items handled stays false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items change the mode only when a playlist exists; otherwise they go
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so refreshList can scroll back to
                // it when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String info = "";
                // With a prepared service, the share text is the now-playing title, or nothing if
                // it is the no_track placeholder, plus the URL of a remote item. Without one, the
                // current playlist item is described. If both give no text, the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))
                            ) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        info = describeItem(playlist.getCurrentItem());
                    }
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause stores the list position even when the activity is later killed
        // without onStop.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; SEQUENTIAL checks the "off"
        // item and any other shuffle mode checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 are the ringtone types used in setRingtoneWithPermission. Only a
        // granted first result sets the ringtone, using the stored index. The pending state is
        // cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an EXPANDED status leads to a new expansion, and a SAVED
        // status reloads the file if it is at most one day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio483199_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start so preference changes made elsewhere apply.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action creates the service if needed. serviceBinding is set
        // before the call so a second onStart does not bind again before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Tortera.hindiasongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service, on the local broadcast manager only.
            IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.broadcast.STATE_CHANGED");
            filter.addAction("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.Tortera.hindiasongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Tortera.hindiasongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The UI is refreshed even before the connection arrives, so a screen without a service
        // shows the no_track state.
        updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless a save or expansion runs. Then the service
        // is unbound and the receivers removed. titleView and seekBar are dropped so they are
        // looked up again after a restart.
        if (playlistExpandable && !Audio483199_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync task stops its loop at the next isCancelled check and suppresses the
        // adapter refresh in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index;
                    // without a service the tap does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int whichTrack = 0;
                    if (playlist != null) {
                        whichTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", whichTrack);
                    intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                } // else, do nothing
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } // else, do nothing
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // else, do nothing
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, it moves the track. Otherwise only the
                // local cursor moves and the list is redrawn, so the next play starts from the new
                // row.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // send the message to the playlist, just update the display
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    // send the message to the playlist, just update the display
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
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
     * Applies the manager's results. A loaded or expanded playlist replaces this screen's
     * playlist, keeps the user's saved modes, is reconciled with the service and redrawn. A
     * playlist that could not be loaded leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playIfPlaying;
            if ("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service had no playlist
                // or was on the old one, so the new playlist is handed to it afterwards.
                playIfPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Audio483199.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio483199.this.getShuffleMode();
                Playlist newPlaylist = Audio483199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    resetModeIcons();
                    // The loaded playlist is saved back at once, so the file holds the modes just
                    // applied.
                    savePlaylist();
                    if (playIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio483199.this.updateUi();
                    // restore blink if playback is paused
                    if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playIfPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Audio483199.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio483199.this.getShuffleMode();
                Playlist newPlaylist = Audio483199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    resetModeIcons();
                    if (playIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist arrived, so it never stays up after
                // an expansion ends.
                hideRefreshProgress();
            } else if ("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.Tortera.hindiasongs.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus. Only an expansion error changes the UI, by hiding the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
    
    /**
     * Checks each playlist item's cache entry against the files on disk and the service's playback
     * in the background, and returns whether any entry changed. onPostExecute then redraws the
     * list unless the task was cancelled. The owner field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        
        Audio483199 owner;


        @Override
        protected final Object doInBackground(Object[] args) {
            boolean redisplay = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean onWifi = NetworkUtils.isWifi();
                boolean allowDownloads = NetworkUtils.isConnected();
                if (owner.audioService != null) {
                    boolean playingCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When another playlist is playing, a placeholder item is compared instead;
                    // currentTrack then matters only together with playingCurrent, which is false.
                    AudioItem currentItem = (playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean currentTrack = (item.isSameAs(currentItem));
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                // check the file state
                                if (cacheItem.pinned) {
                                    // A pinned entry keeps its flag only when on Wi-Fi and its
                                    // file exists. Off Wi-Fi every pinned entry loses the flag,
                                    // whether or not the file is present.
                                    boolean flagReset = ((onWifi && owner.isCachedFile(cacheItem.fileName)) == false);
                                    if (flagReset) {
                                        owner.cacheService.setItemFlag(key, false);
                                        redisplay = true;
                                    }
                                } else {
                                    // An unpinned downloaded entry becomes pinned when on Wi-Fi
                                    // with the file present, and is reset to NONE otherwise;
                                    // either way the list is redrawn.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (onWifi && owner.isCachedFile(cacheItem.fileName)) {
                                            owner.cacheService.setItemFlag(key, true);
                                        } else {
                                            owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        redisplay = true;
                                    }
                                }
                                // check if QUEUED, PLAYING or STREAMING
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are only pushed again while connected. PLAYING
                                // or STREAMING entries that the service is not using are marked
                                // STOPPED, so stale playing rows are cleared.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // make sure it's going
                                        owner.cacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !currentTrack)) {
                                    // service is NOT using it, mark as stopped
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    redisplay = true;
                                }
                            }
                            // The track the service is playing from this list is marked STREAMING
                            // or PLAYING while playing, or PAUSED while paused; a stopped service
                            // changes nothing.
                            if (playingCurrent && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState state = (owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    owner.cacheService.setItemStatus(key, state);
                                    redisplay = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    redisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-state checks run; playback states are left
                    // as they are.
                    int playlistSize = owner.playlist.size();
                    // clean state
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                // check the file state
                                if (cacheItem.pinned) {
                                    boolean flagReset = ((onWifi && owner.isCachedFile(cacheItem.fileName)) == false);
                                    if (flagReset) {
                                        owner.cacheService.setItemFlag(key, false);
                                        redisplay = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (onWifi && owner.isCachedFile(cacheItem.fileName)) {
                                            owner.cacheService.setItemFlag(key, true);
                                        } else {
                                            owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        redisplay = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The result is boxed, because the untyped AsyncTask passes it to onPostExecute as an
            // Object.
            return new Boolean(redisplay);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean redisplay = (Boolean) result;
            if (!isCancelled() && redisplay && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Tortera.hindiasongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Turns service broadcasts into UI updates. Every broadcast is ignored unless this screen's
     * playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                // we can't process this message because we're not the active playlist
                return;
            }
            if ("com.Tortera.hindiasongs.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws for a missing or unknown state name. The player type extra is
                // read but not kept.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.Tortera.hindiasongs.extra.STATE"));
                intent.getIntExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                // Playing refreshes the whole bar and stops the blink. Paused shows play and
                // starts blinking. Stopped resets progress and clears a real title to "".
                // Preparing shows the service title with the pause button and zero progress. After
                // any state the list is redrawn.
                switch (state) {
                    case Playing:
                        Audio483199.this.updateUi();
                        Audio483199.this.updatePlayPauseButtons(true);
                        Audio483199.this.resetBlink();
                        break;
                    case Paused:
                        Audio483199.this.updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        resetProgress();
                        Audio483199.this.updatePlayPauseButtons(false);
                        Audio483199.this.resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio483199.this.updatePlayPauseButtons(true);
                        Audio483199.this.resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio483199.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0, which moves the bar and the time
                    // text to the start.
                    int seekPos = intent.getIntExtra("com.Tortera.hindiasongs.extra.SEEK_POSITION", 0);
                    // update the seek bar position
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update text in display
                String info = intent.getStringExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text sent while the
                // service is stopped and a real title is shown is blanked instead, matching the
                // Stopped state.
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    info = "";
                }
                setTrackTitle(info);
            } else if ("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.Tortera.hindiasongs.broadcast.ERROR".equals(action)) {
                String info = intent.getStringExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE");
                // Error messages replace the title, and updateUi keeps them because it only
                // overwrites an empty or no_track title.
                if (info != null) {
                    setTrackTitle(info);
                }
            }
        }
    }
}
