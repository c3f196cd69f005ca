/*
 * Runs an audio playlist screen: a track list plus a player bar whose buttons, seek bar and
 * context menu drive a bound AudioService through start-service intents, while local broadcasts
 * from that service and from Audio483050_PlaylistManager flow back into the views. onStart binds
 * the service and registers the three broadcast receivers. onStop saves the playlist, cancels the
 * cache task, unbinds and unregisters, so the service-dependent paths in between check
 * audioService for null. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by the playlist manager, whose broadcasts replace the playlist field and hand
 * it to the service. Shuffle and repeat modes live in a shared-preferences store and are copied
 * onto both the activity's playlist and the service's. Context menu items carry a playlist index
 * as item id and an action as group id, and the sound-setting actions keep their target in
 * pendingRequestCode and pendingItemIndex across the permission dialogs.
 */
package com.Tortera.hindiasongs;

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
import android.content.res.AssetManager;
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

public class Audio483050 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Set by onToolbarSwatchReady only when the swatch is not -1, and then painted as the
     * background of the music_controls layout.
     */
    private int toolbarSwatch;
    /**
     * Accent colour where -1 means not yet chosen; onCreate replaces -1 with
     * ColorUtils.getDefaultColor, and both share actions pass it to ColorUtils.getAppName when
     * they fall back to the app name.
     */
    int accentColor = -1;

    /**
     * Request codes 1 to 3 serve twice. They are the storage-permission request code handed to
     * ActivityCompat.requestPermissions, and they are the selector that setSoundWithPermission and
     * onRequestPermissionsResult map to a RingtoneManager sound type. They must stay distinct from
     * each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * matches it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; any other id goes to the
     * superclass in onCreateDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Keys written by savePlaylistState into the activity's own getPreferences(0) file, a
     * different store from the named one returned by getPreferencesStore.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * The sound request waiting on a permission answer, with both values at -1 when nothing is
     * pending. setSoundWithPermission and requestWriteSettingsPermission fill them. Every answer
     * path (grant, deny, negative button, cancel) resets both to -1 so a stale index is not
     * reused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * several paths compare it with R.string.no_track to decide whether the title may be replaced
     * or blanked.
     */
    private String statusText;
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same value and are overwritten by applyThemeColors; mode icons use
     * activeColor when a shuffle or repeat mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the playerConnection callbacks, while serviceStarted is set as soon as
     * bindService is requested. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate both the context menu entries and the matching groups 1 to 4 in
     * onContextItemSelected; each starts false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean hasShareOption = false;

    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both a service and a playlist are present;
     * refreshPlaylistView and playerConnection clear it after use, and onCreate starts it false.
     */
    private boolean startPlayPending;
    /**
     * Set true when the non-configuration instance is retained and back to false on each onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh menu item. progressPending records that the refresh
     * animation was requested before that item existed, so onCreateOptionsMenu can start it later.
     * Both are saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * Visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * The activity's current playlist. It can be null until the playlist manager answers, and when
     * it matches the service's playlist the connection callback swaps in the service's own
     * instance, so both share one current index.
     */
    private Playlist playlist;

    /**
     * Taken from the ServiceBinder on connect and set to null in onDestroy; it is null whenever no
     * connection has been made, so each use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled through cacheConnection. Each use of cacheService checks it for null and, where a
     * fallback exists, sends an intent to AudioCacheService instead.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheController cacheController;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, which Android constructs on the main thread, so runnables posted
     * here touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    private static boolean enabled = true;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * consumed once, by whichever of playerConnection or refreshPlaylistView first finds both a
     * service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Looked up in onCreate and used without null checks by several handlers, so those handlers
     * assume onCreate has completed.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever that item is
     * removed; startRefreshAnimation and stopRefreshAnimation test it.
     */
    private MenuItem refreshItem;
    /**
     * Views are cached on first lookup through findViewById. onStop nulls seekBar and
     * trackTitleView, so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content view of the track info dialog, inflated when that dialog is first created and filled
     * by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen; the OK button and cancel clear it. It
     * is saved with the instance state, and when restored it makes onCreate load the playlist with
     * a maxAge of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog, read from its ScrollView on save and reapplied
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. fillTrackInfo writes them, onPrepareDialog reads them,
     * and all six are saved in the instance state.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched. Non-null means a lookup is pending, so onSaveInstanceState
     * stores it and onCreate counts it as state to restore; showTrackInfo and the failure paths
     * reset it to null.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewUrl to skip a live stream lookup. volatile makes a write from another
     * thread visible to the UI thread. It is saved and restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * Receives the bound AudioService. On connect it refreshes the player views, reconciles the
     * service's playlist with this activity's, and then starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only when the service returns a ServiceBinder; any other binder
            // raises ClassCastException here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar and buttons reflect
            // the playlist the service held when the connection was made.
            refreshPlayerState();

            if (audioService != null) {
                // Resumes the elapsed-time blink when the service sits paused on this same
                // playlist.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, simply receives this activity's
                    // playlist, with autoplay off so nothing starts by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit autoplay index wins over startPlayPending. Both are cleared
                    // afterwards so a later reconnect does not start the track again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlayPending = false;
                    } else if (startPlayPending) {
                        playTrack(0);
                        startPlayPending = false;
                    }
                }
            }

            // Icons are redrawn from the stored modes once the service is known, whether or not a
            // playlist was handed over.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Android calls this when the connection to a bound service is lost, not on unbindService;
        // only the flag is cleared here, so audioService is still set.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On each connect it selects "audio_cache.dat" and then asks
     * for "Audio483050_cache.dat" to be loaded if needed, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio483050_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheController are reset on a lost connection.
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Each run flips timeCurrentView between visible and invisible, starting from blinkVisible, so
     * two runs return the view to where it began. stopTimeBlink forces the view visible
     * afterwards.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background pass that brings each playlist item's cache entry in line with Wi-Fi state, file
     * presence and current playback. It reads the activity through the activity field, which must
     * be set before execute, and returns a Boolean telling onPostExecute whether the list needs
     * redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio483050 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                // Network state is sampled once per run, so every item in the pass is judged
                // against the same Wi-Fi and connectivity values.
                boolean isWifiEnabled = NetworkUtils.isWifi();
                boolean isNetworkEnabled = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    // When the service holds a different playlist, playerItem comes from
                    // AudioItem.empty() rather than the service's current item.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isPlayingTrack = item.isSameAs(playerItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A pinned entry is unpinned when Wi-Fi is off or its file is
                                // gone. For example, pinned with Wi-Fi off gives setItemFlag(url,
                                // false) and sets updated to true. Pinned with Wi-Fi on and the
                                // file present is left alone.
                                if (cacheItem.pinned) {
                                    if (!isWifiEnabled || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state used below is read from cacheItem, which was fetched
                                // before the flag and status calls above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are queued again while any network is up,
                                // skipping items that are not cacheable or are live streams.
                                // Entries still marked playing or streaming that are not the
                                // service's current track of this playlist are set to STOPPED.
                                if (isNetworkEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isPlayingTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track takes the live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state the item is skipped with continue.
                            if (isSamePlaylist && isPlayingTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(url, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded rules apply; the continue
                    // statements skip the updated flag when an entry was left unchanged.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (!isWifiEnabled || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                // Reached only after the pinned or downloaded branch changed the
                                // entry.
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            // Boxed because the raw AsyncTask result type is Object.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The adapter is redrawn only when the task was not cancelled
            // and at least one entry changed.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms while the service reports
     * playing, so the chain ends once playback stops. A position of -1 is handed to the seek bar
     * unchanged and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Only the playing state reschedules, so a paused or stopped service leaves the
                // bar where it last was.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions, the success broadcast and the
     * error broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Tortera.hindiasongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. updateAudioService is false when there is no service or
     * the service holds a different non-null playlist; a service whose playlist is null still
     * takes the new one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateAudioService = true;

            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                updateAudioService = false;
            }

            // On load, the modes stored in preferences override whatever the loaded playlist
            // carried. Then the service is synced, the list is redrawn and the playlist is saved
            // again.
            if ("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio483050_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // Only a service that held this activity's previous playlist, or none, when
                    // the broadcast arrived takes the new playlist directly here, restarting from
                    // startIndex 0.
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio483050_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; an unknown name makes
                // valueOf throw IllegalArgumentException.
                String statusString = intent.getStringExtra("com.Tortera.hindiasongs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error ends the refresh animation; save and load errors are
                    // not acted on here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service holds this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Responds to messages from the audio service by updating the player and refreshing the view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so these views never show a track
            // from a different playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Tortera.hindiasongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Tortera.hindiasongs.extra.STATE");
                intent.getIntExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing already shows the pause button, stops any blink and resets the
                    // elapsed time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // An error or other status text is kept; only a real track title is
                        // blanked once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerState reads duration and position again and restarts the
                    // once-a-second progress updates.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Redrawn on each state change so the rows follow the playback state; recycler
                // must already be set.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Tortera.hindiasongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // A stopped service with a real title showing gets a blank title, matching the
                    // Stopped branch of STATE_CHANGED.
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Tortera.hindiasongs.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A remote item also gets " " plus its URL appended, and an item with no title
     * uses its URL alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty only when the item is null or has neither title nor URL, and even then it is
        // still wrapped by listening_to at the end.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Extras go in parentheses in artist, album, year order, joined by ", ". Album "B"
                // with year "2001" and no artist gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Remote items also carry their URL, after a space when the text is not empty.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.url;
                }
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        // The assembled text fills R.string.listening_to, so callers receive the formatted
        // sentence rather than the bare "Song (A, 1999)" form.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a playlist item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Each entry uses its action as group id and the playlist index as item id;
        // onContextItemSelected decodes both.
        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 is track info and is offered only when the item exists.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the flag and a phone radio, so devices reporting PHONE_TYPE_NONE
        // never see it.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483050_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle the user's response to the write settings screen before continuing to
     * set the ringtone, notification, or alarm sound.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the stored request continues through the
        // storage-permission step if writing is now allowed, and is dropped otherwise.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Nothing is resumed when the pending pair was already cleared.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle the click events for the buttons on the player.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the activity's playlist to the service and asks it to start at the playlist's
        // current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                startService(intent);

                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // the local playlist's cursor moves and the list is redrawn without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles the context menu actions for a playlist item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index put there by onCreateItemContextMenu; -1 marks items
        // it did not build, and those go to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 need WRITE_SETTINGS first. Without it a dialog explains and sends the
            // user to the system screen, and the request resumes in onActivityResult.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }

                    return true;
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }

                    return true;
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }

                    return true;
                }
                break;
            case 4:
                // Share builds text/plain text from the item; an empty result falls back to the
                // app name inside listening_to.
                if (canShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            case 5:
            default:
                return super.onContextItemSelected(item);
            // Track info only records the item and opens the progress dialog; onPrepareDialog then
            // starts the matching metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }

                return true;
            // Downloads the item and plays it when done. The play intent and the playlist load
            // intent are wrapped in service PendingIntents with fresh IdGenerator request codes,
            // because PendingIntents that differ only in their extras would otherwise count as the
            // same one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int callbackRequestId = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Tortera.hindiasongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_MANAGER_PREFIX", Audio483050_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Tortera.hindiasongs.extra.TITLE", title);
                        }

                        // The load intent for "Audio483050_playlist.json" rides inside the play
                        // intent as a PendingIntent extra.
                        Intent loadIntent = Audio483050_PlaylistManager.createLoadIntent(this, "Audio483050_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent callback = PendingIntent.getService(this, callbackRequestId, playIntent, 0);

                        if (callback != null) {
                            // A connected cache service takes the download directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with the
                            // callback attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, callback);
                            } else {
                                Intent downloadIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT", callback);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getBroadcastEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            // Queues a download without autoplay, either through the connected service or through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;
            // Cancelling needs a connected cache service; otherwise the case breaks to the final
            // return.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getBroadcastEventName();
                getActivityTitleForAnalytics();

                return true;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            // Restart seeks the current track to 0 and resets its cached progress. Any other track
            // only has its cached progress reset, and only with a connected cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshView = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        }

                        refreshView = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        refreshView = true;
                    }

                    if (refreshView) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }

                        return true;
                    }
                }
                break;
        }

        // Groups that break out of the switch still report the selection as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookups below expect the layout to be in place once super.onCreate returns; recycler
        // is dereferenced without a check.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483050_activity_title);

        // When the stub is present it is inflated with the music_controls layout; the button
        // lookups below work whether it was or not.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of
            // replacing it with the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();

            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control routes clicks to onClick in this class; missing buttons are skipped.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // accentColor starts at -1, so the default colour is chosen on first creation.
        if (accentColor == -1) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean hasRestoreState = false;

        // hasRestoreState becomes true when the track info dialog was showing or a lookup was
        // pending; it forces a maxAge of 0 for the playlist load below.
        if (savedInstanceState != null) {
            hasRestoreState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasRestoreState;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                hasRestoreState = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            // "AutoPlayTrack" defaults to -1, meaning no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // While the manager is neither loading nor expanding, an expandable playlist is loaded
        // through the manager and a fixed one is built at once from the four resource arrays.
        if (!Audio483050_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio483050_track_types, R.array.Audio483050_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when dialog state is being restored and 24 hours otherwise: 24 ×
                // 3,600,000 = 86,400,000 ms.
                long maxAge = showingTrackInfo || hasRestoreState ? 0 : 24 * DateUtils.HOUR_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist skips the manager, so its list is shown here in onCreate,
                // before onStart binds the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio483050/playlist_915105_787860_483050";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio483050_track_files, R.array.Audio483050_track_titles,
                        R.array.Audio483050_track_descriptions, R.array.Audio483050_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A manager that is already busy delivers its result through the broadcasts.
            // expandable is recomputed only on a fresh start, since a restore brought it back from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio483050_track_types, R.array.Audio483050_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio483050_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Builds the dialogs opened with showDialog; onPrepareDialog fills them each time they are
        // shown.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent; the dialog builder attaches it through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Indeterminate progress shown while track metadata is fetched.
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the task and removes the
                                // dialog, so the next showDialog builds a fresh one; with no task
                                // running, cancel only closes it.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    removeDialog(PROGRESS_DIALOG_ID);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar when enabled, and removed otherwise.
        if (hasShareOption) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only when needed; an animation requested before the menu existed starts
        // now that refreshItem is set.
        if (needRefreshAction) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout after a delayed load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled with interruption allowed, and the pending item and
        // service reference are dropped before the superclass tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Shuffle items leave processed false, so the superclass also sees them; repeat items
        // count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // Refresh stores the list position first and then re-expands the playlist from
            // resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                processed = true;
                break;
            // Share text prefers the service's now-playing text plus a remote URL. Failing that,
            // it builds text from the playlist's current item, and failing both it uses the app
            // name.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                processed = true;
                break;
        }

        // Unhandled items return whatever the superclass returns.
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView text;

        // Each of the five metadata sections shows its heading, divider and text only when its
        // field is non-empty; otherwise all three are hidden.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                // Empty titles show R.string.track_has_no_title.
                text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    String titleText = trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title);
                    text.setText(titleText);
                }

                View section = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                section = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                section = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                section = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                section = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // The progress dialog starts the lookup for trackInfoItem: StreamInfoTask for live
            // streams, AssetInfoTask for assets and FileInfoTask for other URLs.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;

                if (item.type.isLiveStream()) {
                    // A live stream is queried only when isNewUrl reports that its URL differs
                    // from lastBadUrl. Otherwise the dialog opens at once with empty stream info.
                    if (isNewUrl(item.url)) {
                        trackInfoItem = item;
                        StreamInfoTask.Listener taskCallback = new Audio483050_StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(taskCallback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback taskCallback = new Audio483050_TrackDetailsCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                        metadataTask = assetTask;

                        try {
                            String name = item.url;
                            // Assets are opened under the playlist's folder when it has one, so
                            // folder "music" and url "a.mp3" open "music/a.mp3". playlist must be
                            // non-null here, since only IOException is caught.
                            String folderName = playlist.folder;

                            if (folderName != null && !"".equals(folderName)) {
                                name = folderName + "/" + name;
                            }

                            AssetManager assets = getAssets();
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed. The catch then shows the item's own title
                            // and description.
                            AssetFileDescriptor afd = assets.openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the lookup is cleared and a basic info runnable is posted
                            // with the item.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio483050_BasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(taskCallback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio483050_TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored shuffle and repeat modes; any repeat
        // mode other than the two listed ticks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(checkedItemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedItemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type and pendingItemIndex selects the track; an empty
        // grantResults array counts as not granted.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, and a
        // SAVED status loads with DateUtils.DAY_IN_MILLIS as maxAge. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio483050_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, so onCreate can treat its presence as
        // state to restore.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog view only while the dialog is showing; otherwise
        // the bundle has no scroll entry and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playbackType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; playerConnection.onServiceConnected runs
        // later on the main thread.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.Tortera.hindiasongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and released in onStop, so these
        // null checks keep a second onStart from registering it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Tortera.hindiasongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Tortera.hindiasongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Tortera.hindiasongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Player views are reset from whatever service reference is held now; the connection
        // callback refreshes them again once bound.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio483050_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are cleared after unbinding so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next use looks them up afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // -1 means no swatch; the accent is applied either way.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends the manager a LOAD request for "Audio483050_playlist.json" with maxAge in
     * milliseconds; PlaylistManagerReceiver picks up the outcome.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.LOAD", null, this, Audio483050_PlaylistManager.class);
        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483050_playlist.json");
        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE request is sent; the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.SAVE", null, this, Audio483050_PlaylistManager.class);
        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483050_playlist.json");
        Audio483050_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Starts a resource expansion in the playlist manager. The manager's current playlist is first
     * set to one built with only key, source, modes and owner, the four resource array ids go in
     * the intent, and SAVE_AFTER_EXPANDING is set. The refresh animation runs until
     * PlaylistManagerReceiver sees EXPANDED or an ERROR_EXPANDING status, or until onStop.
     */
    private void expandPlaylist() {
        String key = "Audio483050/playlist_915105_787860_483050";
        Intent playlistIntent = new Intent("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483050_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = key;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio483050_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483050_track_files);
        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483050_track_titles);
        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483050_track_descriptions);
        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483050_track_types);
        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483050_playlist.json");
        playlistIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the icon and the
     * preferences store, and shows the toast if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one, so a shared instance already shuffled above is not shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefsStore = getPreferencesStore();

        if (prefsStore != null) {
            SharedPreferences.Editor editor = prefsStore.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps for repeat mode, starting with the service so playback follows at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefsStore = getPreferencesStore();

        if (prefsStore != null) {
            SharedPreferences.Editor editor = prefsStore.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL restores the shuffle
     * icon in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted
            // activeColor, and OFF ends tinted inactiveColor.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored "REPEAT_MODE" name, defaulting to OFF, and a stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks apply only
     * when no preferences store is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefsStore = getPreferencesStore();
        Playlist.RepeatMode repeatMode;

        if (prefsStore != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefsStore.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefsStore = getPreferencesStore();
        Playlist.ShuffleMode shuffleMode;

        if (prefsStore != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefsStore.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Both buttons share clickListener, which tells them apart by which; cancelListener covers a
     * dialog dismissed with back.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then checks storage permission. Without it, a rationale dialog or a
     * direct request follows and the work resumes in onRequestPermissionsResult. With it, the
     * sound is set at once and the pending pair is cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive asks for permission with the stored code; negative
                                // drops the request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio483050.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the request and shows a dialog. OK opens the system write-settings screen for this
     * package, and onActivityResult handles its return under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.Tortera.hindiasongs"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast, and success hands the item,
     * folder and sound type to SetRingtoneService.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameId);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getBroadcastEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One Toast is reused, so quick mode changes replace the text instead of queuing toasts; empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Before API 23 there is no runtime check for this, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canAccess = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canAccess = Settings.System.canWrite(this);
        }

        return canAccess;
    }

    /**
     * Named store in private mode (0) that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPreferencesStore() {
        return this.getSharedPreferences("com.Tortera.hindiasongs.AudioActivity", 0);
    }

    /**
     * Returns true only for a non-null value that differs from lastBadUrl. A null argument always
     * gives false.
     */
    private boolean isNewUrl(String url) {
        boolean hasChange = false;

        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                hasChange = true;
            }
        }

        return hasChange;
    }

    /**
     * Defaults to true when no TelephonyManager is returned.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null) {
            hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * True only with a connected service holding a playlist that isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without a connected cache service, or with a null or empty name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the track it is on. For example, a
        // service playlist at index 3 whose item matches the service's current item gives
        // newPlaylist index 3. If they do not match, the current item is searched in newPlaylist
        // by item and then by URL.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // prepareComparison is called before the comparisons below.
                Playlist.prepareComparison();

                // When the service playlist is identical to the activity's field, no index is
                // carried over; only the player state is copied before the handoff.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service holding a different playlist keeps it, and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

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

                    // An index that isValidIndex rejects, such as -1, leaves newPlaylist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new playlist, and
                // savePlaylistState later stores it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the current index, then asks the service to play it. The item is looked up through the
     * adapter, so the adapter must show the same playlist; with no item or no service, nothing is
     * sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound, the play intent is reused to bind, and the connection
            // callback refreshes the views; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Shows the playlist in the list, restores the saved scroll position, and starts any pending
     * autoplay.
     */
    void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls swap its playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483050));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // Plays when the service is stopped, or when it is paused on another playlist. &&
                // binds before ||, so a stopped service always qualifies, and a service paused on
                // this playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending start nothing else is done, and startPlayPending stays false.
                if (!startPlayPending) {
                    return;
                }

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }

            startPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's player state and
     * current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, so 0 is stored.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // playerState must be non-null, since its name is stored.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, progressPending is set and onCreateOptionsMenu
     * starts the animation later.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the action view and any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }

        progressPending = false;
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Runs only when the time view is known; the view is then forced visible so the blink never
     * stops on a hidden state.
     */
    void stopTimeBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this activity's playlist; for example, playing=true with
        // the service on another playlist still shows play.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text still reaches the
        // saved state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Called when a metadata lookup finishes. The task and pending item are cleared at once, so a
     * save from then on no longer records a lookup, and the dialog swap runs on the main thread
     * through handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The result is unused: the StreamInfoListener records a failed lookup's uri, so only
                    // a stream whose lookup failed is skipped next time.
                    isNewUrl(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcastInfo;

        // Stream details are added only for a real TrackInfo, compared by identity with
        // TrackInfo.empty(). A title "Radio" with stream title "Song" becomes "Radio", two line
        // separators, then "Song".
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = trackInfo.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle() : item.title;
            // Five lines: online or offline by whether status is non-zero, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }

        trackShoutcast = shoutcastInfo;
        // Artist, album and year are emptied so their dialog sections hide.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Rebuilds the player bar from the service. With the service on this playlist the seek bar is
     * enabled, sized to the duration and positioned; otherwise every control is reset and the
     * title shows no_track.
     */
    private void refreshPlayerState() {
        // Looked up afresh on each call since onStop nulls it; without a seek bar in the layout
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when there is no title view yet, no status, or the
                // no_track text, so an error message stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                int duration;
                String durationDisplay;

                // A position or duration of -1 shows as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    durationDisplay = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    durationDisplay = "0:00";
                }

                setCurrentTimeText(durationDisplay);
                duration = audioService.getDuration();
                durationDisplay = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(durationDisplay);

                // Starts the once-a-second updater, which stops rescheduling when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on each call. User drags seek the service only while it
            // plays this playlist, but the elapsed-time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // recycler must already be set.
            RecyclerView.Adapter adapter = recycler.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the player bar. An accent of -1 takes the
     * toolbar theme's foreground colour, and if that theme attribute is missing, activeColor keeps
     * its previous value.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // inactiveColor starts as activeColor and becomes the theme's secondary colour when the
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);

        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);

        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);

        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);

        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode icons start tinted inactive; updateShuffleIcon and updateRepeatIcon retint them
        // once the modes are known.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);

        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
}
