/*
 * Runs a screen that lists one playlist's tracks in a RecyclerView above a bar of player controls,
 * and drives playback through a bound AudioService. The playlist is built straight from
 * string-array resources or, when those need expanding, comes from Audio483909_PlaylistManager,
 * which this code starts with LOAD, EXPAND and SAVE intents and hears back from through local
 * broadcasts. onStart binds the player and registers three receivers; onStop saves, unbinds and
 * unregisters them, so player updates flow only between those calls. Context menu entries set a
 * track as a ringtone, notification or alarm sound after permission steps, share it, show a
 * track-info dialog, or ask AudioCacheService to download, cancel or delete. Shuffle and repeat
 * choices persist in shared preferences and are copied onto both the local playlist and the
 * service's one.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio483909 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the activity and the string "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();
    /**
     * Background colour from onToolbarSwatchReady. It is set only when the swatch value is not -1,
     * and it is painted onto the music_controls layout right away.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText. updatePlayerUi and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track string to decide whether to
     * overwrite the title. It survives recreation under the StatusText key.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays set after
     * onServiceDisconnected, so serviceBound, not this field, tells whether the binding is live.
     * Every use checks it for null because the connection arrives asynchronously after
     * bindService.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection together with audioCacheService.
     */
    private boolean cacheBound;
    /**
     * When non-null, the cache actions in onContextItemSelected call it directly. When null they
     * fall back to startService intents aimed at AudioCacheService, or do nothing for cancel, and
     * CacheSyncTask skips its work.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation. onStop cancels it and drops the reference, so no result
     * lands on a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * These trackInfo strings and the scroll offset are what the info dialog shows. showTrackInfo
     * sets them, onSaveInstanceState writes each under its own key and onCreate reads them back,
     * so the dialog can be refilled with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; non-null while the progress dialog (3) is up. It is
     * saved as GettingTrackInfo, and a restored value makes onCreate treat the screen as restoring
     * track info. showTrackInfo, the progress dialog's cancel listener and the asset failure path
     * set it back to null.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup task started in onPrepareDialog(3). It is cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo when
     * a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI for which live track info is not queried again. isNewUrl compares against it, and it is
     * kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded. Then the playlist
     * comes from the playlist manager service, onStop saves it and onRestart reloads or re-expands
     * it. When false, onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, a service connection or refreshAdapter starts track 0 and clears it. onCreate
     * resets it to false, and the autoPlayTrack path in onServiceConnected clears it too, so the
     * two requests never both start playback.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction holds. It is null until
     * onCreateOptionsMenu runs, and showRefreshItem falls back to the refreshProgressStarted flag
     * while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner is wanted but the menu item did not exist yet.
     * onCreateOptionsMenu replays showRefreshItem when it is set, and it survives recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set from the expandable state in
     * onCreate and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog(2)
     * leaves the view unfilled when it is false, and the value is saved so a recreated screen
     * knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. It can be replaced by the service's instance when both hold the
     * same tracks, and by the manager's playlist on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheServiceHandle;
    /**
     * seekBar is looked up again on every updatePlayerUi call and nulled in onStop; the other view
     * fields are fetched lazily by their setters whenever they are null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with ColorUtils.getDefaultColor. It is
     * passed to ColorUtils.getAppName when fallback share text is built.
     */
    int themeColor = -1;
    /**
     * Both pending fields hold -1 while no sound request is waiting. requestStoragePermission and
     * requestWriteSettingsPermission fill them before any dialog or system prompt, and
     * onActivityResult and onRequestPermissionsResult read them to resume the request.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionAction = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast; it is created on first use with empty text and the short
     * duration (0), then only its text changes.
     */
    private Toast toast = null;
    /**
     * Colours for active and inactive icons; applyThemeColors replaces both from the toolbar theme
     * or the toolbar swatch.
     */
    private int iconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested marks a bindService call whose connection may not have arrived yet, so
     * onStart and playTrack do not bind twice. onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the ringtone, notification sound, alarm sound and share entries in
     * onCreateItemContextMenu, and are checked again in onContextItemSelected before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action.
     */
    private boolean showShareItem = false;
    /**
     * Visibility the blinker applies to the current time label on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread's looper;
     * showTrackInfo and the lookup fallbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track to start once both the playlist and the service are ready, read from the launch
     * intent's AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected and
     * refreshAdapter acts on it first resets it to -1, so it is honoured at most once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Audio483909.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Audio483909.this.serviceBound = true;
            Audio483909.this.updatePlayerUi();
            Playlist servicePlaylist;
            if (Audio483909.this.audioService != null
                    && Audio483909.this.isPlayingCurrentPlaylist()
                    && Audio483909.this.audioService.getPlaybackState()
                    == AudioService.PlaybackState.Paused) {
                if (Audio483909.this.blinker != null) {
                    Audio483909.this.blinker.start();
                }
            }
            // Reconciliation needs both sides; when no local playlist exists yet,
            // PlaylistManagerReceiver does the same work once the playlist arrives.
            if (Audio483909.this.playlist != null && Audio483909.this.audioService != null) {
                servicePlaylist = Audio483909.this.audioService.getPlaylist();
                // A missing or empty service playlist is given ours, with startIndex 0 and
                // auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio483909.this.audioService.setPlaylist(Audio483909.this.playlist);
                    Audio483909.this.audioService.startIndex = 0;
                    Audio483909.this.audioService.setAutoPlay(false);
                } else if (Audio483909.this.playlist.isSameAs(servicePlaylist)) {
                    Audio483909.this.playlist = servicePlaylist;
                    Audio483909.this.audioService.startIndex = 0;
                    Audio483909.this.audioService.setAutoPlay(false);
                    PlaylistAdapter audioListAdapter =
                            (PlaylistAdapter) Audio483909.this.recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes precedence over pendingRefresh; both are cleared so a later
                // reconnection does not start playback again.
                if (Audio483909.this.autoPlayTrack >= 0) {
                    Audio483909.this.playTrack(Audio483909.this.autoPlayTrack);
                    Audio483909.this.autoPlayTrack = -1;
                    Audio483909.this.pendingRefresh = false;
                } else if (Audio483909.this.pendingRefresh) {
                    Audio483909.this.playTrack(0);
                    Audio483909.this.pendingRefresh = false;
                }
            }
            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            Audio483909.this.updateShuffleIcon(Audio483909.this.getShuffleMode());
            Audio483909.this.updateRepeatIcon(Audio483909.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio483909.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Keeps the cache service for direct calls; from here on onContextItemSelected and
            // CacheSyncTask use it instead of sending intents.
            Audio483909.this.audioCacheService =
                    (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio483909.this.cacheBound = true;
            Audio483909.this.audioCacheService.selectFile("audio_cache.dat");
            Audio483909.this.audioCacheService.loadIfNeeded("Audio483909_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheServiceHandle is dropped, but audioCacheService keeps its reference.
            Audio483909.this.cacheBound = false;
            Audio483909.this.cacheServiceHandle = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkController blinker =
            new BlinkController(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Each run shows the label if blinkVisible is set and hides it
                            // otherwise, then flips the flag, so runs starting from false go
                            // hidden, visible, hidden. resetBlink stops the blinker and forces the
                            // label visible, so a stopped blink never leaves the time hidden.
                            if (Audio483909.this.currentTimeView != null) {
                                Audio483909.this.currentTimeView.setVisibility(
                                        Audio483909.this.blinkVisible
                                                ? View.VISIBLE
                                                : View.INVISIBLE);
                                Audio483909.this.blinkVisible = !Audio483909.this.blinkVisible;
                            }
                        }
                    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second while it plays. A position of -1 shows 0:00. The
            // loop ends on the first run that finds the service not playing; updatePlayerUi, also
            // reached from the Playing broadcast, starts it again.
            if (Audio483909.this.audioService != null) {
                if (Audio483909.this.seekBar != null) {
                    int currentPosition = Audio483909.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Audio483909.this.seekBar.setProgress(currentPosition);
                        Audio483909.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio483909.this.seekBar.setProgress(currentPosition);
                        Audio483909.this.setCurrentTimeText("0:00");
                    }
                    if (Audio483909.this.audioService.isPlaying()) {
                        // The runnable re-reads the seekBar field on each run, and onStop nulls
                        // it, so a run after onStop stops at the null check without posting again.
                        Audio483909.this.seekBar.postDelayed(Audio483909.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title with whichever of artist, album and year are
     * non-empty in parentheses, then the URL for remote items. For title Song, artist Ann, empty
     * album and year 1999 it gives Song (Ann, 1999); a remote item with no title gives just its
     * URL. The result is always wrapped in listening_to, even for a null item or one with neither
     * title nor URL.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail is present; a bare title is
                // left as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(title).append(" (");
                    // Commas go only between present parts: artist and year without album give
                    // Ann, 1999, and album with year gives Album, 1999.
                    if (hasArtist) {
                        stringBuilder.append(artist);
                        if (hasAlbum) {
                            stringBuilder.append(", ").append(album);
                        }
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        stringBuilder.append(album);
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        stringBuilder.append(year);
                    }
                    stringBuilder.append(")");
                    title = stringBuilder.toString();
                }
                // Remote items get their URL appended after a single space; an empty title would
                // get no space first, but this branch is reached only with a non-empty title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                text = title;
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Records the request so the rationale dialog, onActivityResult or onRequestPermissionsResult
     * can finish it. requestCode is 1 ringtone, 2 notification sound or 3 alarm sound, and
     * index the playlist index. Both fields go back to -1 on every path, except while a system
     * permission request is outstanding.
     */
    private void requestStoragePermission(int requestCode, int index) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionAction = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when write access to
        // external storage is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != 0) {
            // When the system says a rationale should be shown, the app's own dialog comes first
            // and the system prompt follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // -2 is the dialog's negative (Cancel) button and -1 its positive
                                // (OK) button, as built by showConfirmDialog.
                                switch (i) {
                                    case -2:
                                        Audio483909.this.pendingPermissionRequestCode = -1;
                                        Audio483909.this.pendingPermissionAction = -1;
                                        return;
                                    case -1:
                                        // The stored code 1, 2 or 3 doubles as the permission
                                        // request code, so onRequestPermissionsResult's switch can
                                        // tell which sound to set; the pending fields stay set
                                        // until that result arrives.
                                        ActivityCompat.requestPermissions(
                                                Audio483909.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio483909.this.pendingPermissionRequestCode);
                                        return;
                                    default:
                                        Audio483909.this.pendingPermissionRequestCode = -1;
                                        Audio483909.this.pendingPermissionAction = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio483909.this.pendingPermissionRequestCode = -1;
                                Audio483909.this.pendingPermissionAction = -1;
                            }
                        });
                return;
            }
            // No rationale is needed: ask the system directly and leave the pending fields for the
            // result callback.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission is already held, so act right away. Request code 3 maps to type 4; for
        // example (3, 5) sets playlist item 5 with type 4, which getRingtoneTypeLabel names
        // alarm_sound.
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(index, 1);
                break;
            case 2:
                setAsRingtoneOrSound(index, 2);
                break;
            case 3:
                setAsRingtoneOrSound(index, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequestCode = -1;
        this.pendingPermissionAction = -1;
    }

    /**
     * maxAge is the maximum age in milliseconds for the saved playlist file. The manager replies
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Sends a LOAD intent to Audio483909_PlaylistManager with the playlist file name and age
        // limit; nothing is returned here, and the outcome is handled by PlaylistManagerReceiver.
        Intent intent =
                new Intent(
                        "com.Tortera.hindiasongs.Audio483909.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio483909_PlaylistManager.class);
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME",
                "Audio483909_playlist.json");
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void showTrackInfo(
            final AudioItem item, final TrackInfo trackInfo) {
        // Turns a lookup result into the info dialog. The task and item are cleared first, so
        // onSaveInstanceState no longer saves a pending lookup and the progress dialog's cancel
        // listener finds nothing to cancel. The dialog work is posted to the handler so it runs on
        // the main looper whichever thread calls this.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog (3) entirely, so a later lookup gets a fresh one
                    // from onCreateDialog.
                    Audio483909.this.removeDialog(3);
                    String str;
                    // A null result and the shared empty TrackInfo, compared by reference, both
                    // mean there are no stream details: only the item title is shown.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        Audio483909.this.trackInfoTitle = item.title;
                        str = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        // A non-empty stream title goes below the item title after a blank line,
                        // for example Radio, a blank line, then Now Song.
                        if (trackInfo.getStreamTitle().length() > 0) {
                            Audio483909.this.trackInfoTitle =
                                    item.title + property + property + trackInfo.getStreamTitle();
                        } else {
                            Audio483909.this.trackInfoTitle = item.title;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        // Builds five lines: online or offline from status (non-zero is online),
                        // current and unique listeners, peak listeners, maximum listeners, then
                        // bitrate with no trailing separator.
                        stringBuilder.append(
                                Audio483909.this.getString(
                                        trackInfo.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)).append(property);
                        stringBuilder.append(Audio483909.this.getString(
                                R.string.metadata_current_listeners,
                                new Object[]{
                                        Integer.valueOf(trackInfo.currentListeners),
                                        Integer.valueOf(trackInfo.uniqueListeners)}))
                                .append(property);
                        stringBuilder.append(Audio483909.this.getString(
                                R.string.metadata_peak_listeners,
                                new Object[]{Integer.valueOf(trackInfo.peakListeners)}))
                                .append(property);
                        stringBuilder.append(Audio483909.this.getString(
                                R.string.metadata_max_listeners,
                                new Object[]{Integer.valueOf(trackInfo.maxListeners)}))
                                .append(property);
                        stringBuilder.append(
                                Audio483909.this.getString(R.string.metadata_bitrate,
                                        new Object[]{Integer.valueOf(trackInfo.bitrate)}));
                        str = stringBuilder.toString();
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // only the stream details and the item description remain.
                    Audio483909.this.trackInfoShoutcast = str;
                    Audio483909.this.trackInfoArtist = "";
                    Audio483909.this.trackInfoAlbum = "";
                    Audio483909.this.trackInfoYear = "";
                    Audio483909.this.trackInfoDescription = item.description;
                    // A new result opens the dialog scrolled to the top; only a restored dialog
                    // uses a saved offset.
                    Audio483909.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because
                    // onPrepareDialog(2) leaves the view unfilled otherwise.
                    Audio483909.this.showingTrackInfo = true;
                    Audio483909.this.showDialog(2);
                    // The result is unused: the StreamInfoListener records a failed lookup's uri, so only
                    // a stream whose lookup failed is skipped next time.
                    Audio483909.this.isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only applies the active colour;
     * SEQUENTIAL and any other value set the shuffle drawable with the inactive colour. A layout
     * without the button makes this a no-op.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the icon, persists the mode and optionally
     * toasts. The local list is shuffled first; the service's list is shuffled only when there is
     * no local list or hasSameOrder says the orders differ, so a service list that already matches
     * the freshly shuffled local one is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null ? true : !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE. getShuffleMode reads it back with valueOf,
        // so only ShuffleMode names may be written here; commit writes synchronously on this
        // thread.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null to change the mode silently; the toggle button passes a message
        // to toast.
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS get the active colour, OFF
     * and any other value the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist separately, since they may be
     * different objects, then redraws and persists it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument (-1 positive, -2
     * negative). Dismissing the dialog by back or an outside touch calls onCancelListener instead.
     */
    private void showConfirmDialog(
            String str, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Buttons are looked up lazily and cached; if the layout lacks one of them, only the other
        // is updated.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is connected, the name is non-empty and the path the
        // service returns for it exists on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than lastBadUrl; null is never new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Used when the app may not change system settings. OK opens the system write-settings
        // screen for this package with request code 50, and onActivityResult resumes with the
        // storage step; Cancel or dismissal clears the pending request.
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionAction = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case -2:
                                Audio483909.this.pendingPermissionRequestCode = -1;
                                Audio483909.this.pendingPermissionAction = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.Tortera.hindiasongs"));
                                Audio483909.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Audio483909.this.pendingPermissionRequestCode = -1;
                                Audio483909.this.pendingPermissionAction = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio483909.this.pendingPermissionRequestCode = -1;
                        Audio483909.this.pendingPermissionAction = -1;
                    }
                });
    }

    private void replacePlaylistFromService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's place. With no service
        // playlist, the list is simply set. When the service's list is identical to this.playlist,
        // only the player state is copied. Otherwise the service's list must be isSameAs
        // newPlaylist, or the method returns without touching the service.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is currently on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it points at the item the service is
                    // playing. Otherwise the playing item is looked up in newPlaylist by identity,
                    // then by URL, and -1 leaves newPlaylist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list before the service
                // receives it.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // startIndex goes back to 0 whenever the service gets a list from this screen, as in
            // onServiceConnected and playTrack.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String str) {
        // Null or empty text is ignored.
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int i) {
        // Resolves icon colours and paints the controls. -1 asks for the toolbar theme's
        // foreground colour; if that theme attribute does not resolve, iconColor keeps its
        // previous value. The inactive colour starts equal to the active one and is replaced by
        // the theme's secondary colour when the theme resolves.
        if (i == -1) {
            int e = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                i = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, e));
                this.iconColor = i;
            }
        } else {
            this.iconColor = i;
        }
        this.inactiveIconColor = this.iconColor;
        int e = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (e != 0) {
            this.inactiveIconColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, e), this.iconColor);
        }
        // Play, pause, previous, next and both time labels use the active colour; shuffle and
        // repeat start inactive, and updateShuffleIcon and updateRepeatIcon recolour them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * index is the playlist index and type the sound (1, 2 or 4). The checks run in this order:
     * external storage mounted, playlist present, item found, not a live stream, and telephony
     * (for ringtones only). Each failure ends in a long toast. The work itself goes to
     * SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        AudioItem item = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused with a long toast naming the requested kind through
                    // getRingtoneTypeLabel.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        new Object[]{getRingtoneTypeLabel(type)}),
                                1)
                                .show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            new Object[]{getRingtoneTypeLabel(type)}),
                    1)
                    .show();
        }
    }

    private void setTotalTimeText(String str) {
        // Looks the label up only while the cached reference is null; a missing view makes this a
        // no-op.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    private void playTrack(int i) {
        // Starts track i through the service. The local index moves in any case, but playback
        // starts only when the adapter has an item at i and the service is connected. The service
        // gets the whole playlist first, then a play intent carrying TRACK_INDEX.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null
                ? adapter.getItem(i)
                : null)
                != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", i);
            startService(intent);
            // Forces setTitleText to look the title view up again, and lets updatePlayerUi replace
            // the title text on its next run.
            this.trackTitleView = null;
            // If the binding is not live yet, bind with BIND_AUTO_CREATE (1) and let
            // onServiceConnected redraw; otherwise redraw now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, 1);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private static String getEventAction() {
        // Returns audio_event: the lowercase of Audio plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int type) {
        // Maps 1, 2 and 4 to their label strings; any other type throws IllegalArgumentException,
        // so callers must pass one of these three.
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            default:
                if (type != 4) {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
                labelId = R.string.alarm_sound;
                break;
        }
        return getString(labelId);
    }

    private void setTitleText(String str) {
        // Records the text in statusText even when the view is missing, so it is still saved with
        // the instance state.
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays. A new
        // playlist from PlaylistExpander, carrying the key and the stored modes, is registered
        // with the manager before the service starts. SAVE_AFTER_EXPANDING is set with the same
        // file name that loadPlaylist reads, and the refresh spinner runs until
        // PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent =
                new Intent(
                        "com.Tortera.hindiasongs.Audio483909.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio483909_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio483909/playlist_915105_787860_483909";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio483909_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483909_track_files);
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483909_track_titles);
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483909_track_descriptions);
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483909_track_types);
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME",
                "Audio483909_playlist.json");
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    void refreshAdapter() {
        // Shows this.playlist in the list, creating the adapter once and re-pointing it
        // afterwards, then scrolls to the row saved by savePlaylistState. When the service is
        // connected it may start playback: an autoPlayTrack request first, otherwise a
        // pendingRefresh request for track 0.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio483909));
        } else {
            PlaylistAdapter audioListAdapter =
                    (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on a different playlist,
                // since && binds tighter than ||. A service paused on this same playlist keeps its
                // place, and one that is playing is not interrupted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(this.autoPlayTrack);
                }
                // Consumed whether or not playback started.
                this.autoPlayTrack = -1;
            } else {
                // Nothing was requested: return without touching pendingRefresh.
                if (!this.pendingRefresh) {
                    return;
                }
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            this.pendingRefresh = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // A named preferences file that any activity opening it with this name shares, unlike
        // getPreferences(0), which is private to this activity class and holds the scroll and
        // track state.
        return getSharedPreferences("com.Tortera.hindiasongs.AudioActivity", 0);
    }

    /**
     * The stored string must be a RepeatMode name; valueOf throws on anything else. valueOf never
     * returns null, so the playlist and service fallbacks are reached only if getModePreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default; as in getRepeatMode, a stored value
        // that is not a ShuffleMode name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            preferences.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void savePlaylistState() {
        // Saves the first fully visible row for refreshAdapter, plus the playlist's player state
        // and current index. -1, when no row is fully visible such as for an empty list, is stored
        // as 0. Nothing is saved before the layout manager exists.
        if (this.layoutManager != null) {
            int firstVisibleRow =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == -1) {
                firstVisibleRow = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleRow);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is connected, a local playlist exists and isSameAs says the
        // service holds it. AudioServiceReceiver ignores every broadcast while this is false.
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so it is taken as
        // given.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony; otherwise the device needs a phone type
        // other than PHONE_TYPE_NONE (0).
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    void showRefreshItem() {
        // With the menu item present, the spinner layout replaces its view and the pending flag is
        // cleared; without it the flag is set so onCreateOptionsMenu can show the spinner later.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshProgressStarted = false;
            return;
        }
        this.refreshProgressStarted = true;
    }

    private void hideRefreshItem() {
        // Clears the pending flag too, so a spinner requested before the menu existed does not
        // appear afterwards.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (android.view.View) null);
        }
        this.refreshProgressStarted = false;
    }

    private void updatePlayerUi() {
        // Redraws the seek bar, times, title and play/pause from the service. When the service is
        // not on this playlist, everything resets to 0:00 and no_track, the blink stops and rows
        // are redrawn. Otherwise a prepared player sets max, position and duration and starts the
        // once-a-second progress loop while playing; an unprepared one shows progress 0.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlink();
                // Rows are redrawn so they pick up the reset player state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when there is no usable title yet or the view was
                // just re-fetched, so text set by NOW_PLAYING_TEXT_CHANGED or an error is not
                // overwritten on every redraw.
                if (this.trackTitleView == null || this.statusText == null || this.statusText
                        .equals(getString(R.string.no_track))) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                // -1 from getPosition or getDuration means unknown and shows 0:00.
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. Only user drags count: the label
            // follows the drag in any case, but seekTo is sent only while the service plays this
            // playlist.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    if (z && Audio483909.this.audioService != null) {
                        if (Audio483909.this.isPlayingCurrentPlaylist()) {
                            Audio483909.this.audioService.seekTo(i);
                        }
                        Audio483909.this.setCurrentTimeText(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.Tortera.hindiasongs.Audio483909.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio483909_PlaylistManager.class);
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME",
                "Audio483909_playlist.json");
        Audio483909_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions are ignored; anything else goes through playTrack, which checks that
        // the adapter has an item there.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
        // and item ids carry the playlist index, which onContextItemSelected reads back. Track
        // info is offered only for a non-null item, and nothing is added for an invalid index.
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony, matching the check in
            // setAsRingtoneOrSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483909_activity_title);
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
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes from requestWriteSettingsPermission. If the settings grant now
        // holds and a request is pending, it moves on to the storage permission step; otherwise
        // the pending request is dropped. Every result is also passed to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequestCode != -1 && this.pendingPermissionAction != -1) {
                    requestStoragePermission(this.pendingPermissionRequestCode,
                            this.pendingPermissionAction);
                }
            } else {
                this.pendingPermissionRequestCode = -1;
                this.pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Routes the control bar buttons. Play hands the service the local playlist and asks it to
        // play the current index, or 0 without a playlist. Pause and stop just send actions.
        // Previous and next talk to the service only when it plays this playlist; otherwise they
        // move the local index and redraw, or toast when there is no playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode, not on the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Item ids are playlist indexes (see onCreateItemContextMenu). -1 is not an index and goes to
        // the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        // Dispatch on the group id. The sound entries first check the write-settings grant, then
        // storage permission; either step may wait for a dialog and resume later through the
        // stored pending fields.
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Shares buildListeningText for the item, falling back to listening_to with the app
            // name when that text is empty; a missing playlist or item ends in a toast instead.
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildListeningText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        new Object[]{
                                                ColorUtils.getAppName(this, this.themeColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Track info: store the item and show the progress dialog; onPrepareDialog(3) then
            // starts the lookup that fits the item.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Download, then play. Builds a PLAY intent for AudioService with the index, playlist
            // id, manager action prefix, title and a PendingIntent that reloads
            // Audio483909_playlist.json, wraps it in a PendingIntent and passes it along with the
            // download request. Only cacheable items that are not live streams qualify.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.Tortera.hindiasongs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.Tortera.hindiasongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483909_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Tortera.hindiasongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio483909_PlaylistManager.createLoadIntent(this,
                                "Audio483909_playlist.json");
                        playIntent.putExtra(
                                "com.Tortera.hindiasongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends with an error toast and no download.
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(
                                        item.url, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI",
                                        item.url);
                                downloadIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            // break, unlike the returns around it, runs the shared tail after the
                            // switch.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1)
                                .show();
                        return true;
                    }
                }
                return true;
            // Queues a download without auto-play, directly when the cache service is connected or
            // through a DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.url);
                            return true;
                        }
                        intent = new Intent(
                                "com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI",
                                item.url);
                        intent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancel works only through a connected cache service; there is no intent path here.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                return true;
            // Both 14 and 15 play the item through playTrack, then run the shared tail.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Pause (16) and stop (17) act only when the service plays this playlist and the row
            // is its current track; other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // Restart (18): for the current track of the playing playlist, seek to 0 and reset its
            // stored progress; for any other row, only reset the stored progress, which needs the
            // cache service. Rows are redrawn only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        intent = new Intent(
                                "com.Tortera.hindiasongs.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI",
                                item.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Shared tail for the cases that break out of the switch.
        getEventAction();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the screen in a fixed order: toolbar, control bar, click listeners, list,
        // restored state, launch extras, then the playlist source. The source is decided after the
        // restored flags because a restored track-info dialog changes the load age and a busy
        // manager keeps the restored flags.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483909_activity_title);
        ViewStub viewStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout; if
            // inflation yields nothing the stub is hidden.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ColorUtils.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog and refresh state written by onSaveInstanceState; a saved title is
        // redrawn at once.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)
                    bundle.getParcelable("GettingTrackInfo");
            // A lookup that was in progress counts as restoring track info even when its dialog
            // was not yet showing.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.refreshProgressStarted =
                    bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once the service and playlist are ready; -1
            // means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // When the manager is idle, this decides the source. Expandable playlists are loaded from
        // the saved file with an age limit of 86400000 ms, which is 24 hours, or 0 while a
        // track-info dialog is showing or being restored. Otherwise the playlist is built
        // synchronously from the four arrays and shown at once.
        if (!Audio483909_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio483909_track_types,
                    R.array.Audio483909_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = "Audio483909/playlist_915105_787860_483909";
                expander = expander.fromResources(this, R.array.Audio483909_track_files,
                        R.array.Audio483909_track_titles,
                        R.array.Audio483909_track_descriptions,
                        R.array.Audio483909_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent. A fresh
            // start recomputes the flags, a recreation keeps the restored ones, and an expansion
            // in progress brings back the spinner.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio483909_track_types,
                        R.array.Audio483909_track_files);
            }
            if (Audio483909_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks for colours from the toolbar theme; onToolbarSwatchReady may repaint later with
        // the swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Dialog 2 is the track-info sheet and 3 the indeterminate progress shown during a lookup.
        // onPrepareDialog fills 2 and starts the lookup for 3 each time either is shown.
        switch (i) {
            case 2:
                this.trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both end the showing state, so the flag is saved
                                // as false from then on.
                                Audio483909.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio483909.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a task is running: it interrupts the task,
                        // forgets the item and removes the dialog so the next lookup gets a new
                        // one.
                        if (Audio483909.this.trackInfoTask != null) {
                            Audio483909.this.trackInfoTask.cancel(true);
                            Audio483909.this.trackInfoTask = null;
                            Audio483909.this.trackInfoItem = null;
                            Audio483909.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem findItem;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is removed unless showShareItem is set; when kept it is shown as an
        // action (2 is SHOW_AS_ACTION_ALWAYS) with the share icon.
        if (!this.showShareItem) {
            menu.removeItem(R.id.share);
        } else {
            findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // Keeps the refresh item only when needRefreshAction is set and replays a spinner
        // requested earlier; otherwise the item is removed and refreshMenuItem nulled, so
        // showRefreshItem only records the flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressStarted) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup and drops the service reference; unbinding is done in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Answers with the no_current_track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // Saves the scroll position first, so refreshAdapter can return to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat submenu items need a local playlist; without one they go to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share from the toolbar prefers the service's now-playing text plus the URL of a
            // remote current item. Without a prepared service it uses the local current item, and
            // with nothing usable it falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying
                            .equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            new Object[]{
                                    ColorUtils.getAppName(this, this.themeColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle change is applied here and handled stays false, so the superclass also
            // receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the stop action when connected and counts as handled either way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll and track state each time the screen loses focus.
        savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        // For dialog 2, fills the info sheet from the trackInfo fields; for dialog 3, starts the
        // lookup. The sheet hides each optional section (artist, album, year, stream details,
        // description) whose value is null or empty and shows it otherwise, switching heading,
        // divider and text together.
        super.onPrepareDialog(i, dialog);
        TextView titleText;
        View heading;
        TextView valueText;
        TextView descriptionText;
        if (i == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            titleText = (TextView) this.trackInfoView
                    .findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows track_has_no_title instead.
                String title = this.trackInfoTitle;
                if (title != null && title.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            valueText = (TextView) this.trackInfoView
                    .findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoArtist);
                    valueText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView) this.trackInfoView
                    .findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoAlbum);
                    valueText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView) this.trackInfoView
                    .findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoYear);
                    valueText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView) this.trackInfoView
                    .findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoShoutcast);
                    valueText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) this.trackInfoView
                    .findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
                // Returning here skips the scroll restore, which applies only when a description
                // is shown.
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView =
                        (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after this method returns, once the newly set text
                    // is in the layout.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView
                                    .scrollTo(0,
                                            Audio483909.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (i == 3) {
            // Starts the lookup that fits the item: a Shoutcast query for live streams, an asset
            // task for assets, a file task for the rest. Each ends in the info dialog (2).
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadUrl is not queried again; the dialog
                    // opens with empty stream details.
                    if (isNewUrl(item.url)) {
                        // The item stays in trackInfoItem while the stream query runs, so
                        // onSaveInstanceState keeps the lookup across recreation.
                        this.trackInfoItem = item;
                        StreamInfoTask shoutcastInfoTask =
                                new StreamInfoTask(new Audio483909_StreamInfoListener(this, item));
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback fileListener = new Audio483909_TrackDetailsCallback(this, item);
                // Asset items open a descriptor under the playlist folder; folder music and URL
                // a.mp3 give music/a.mp3. openFd throws IOException for compressed assets, and
                // then the task and item are dropped and a basic info runnable is posted instead.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String path = item.url;
                        String folder = this.playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio483909_BasicTrackInfo(this, item));
                        }
                        return;
                    }
                }
                // Everything else is read from its URL by FileInfoTask.
                FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.url});
                return;
            }
            // With no item to look up, the error runnable is posted.
            if (this.handler != null) {
                this.handler.post(new Audio483909_TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // follows the preferences rather than the playlist field.
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (!(findItem == null || findItem.getSubMenu() == null)) {
            findItem = findItem.getSubMenu()
                    .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);
            if (findItem != null) {
                findItem.setChecked(true);
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (!(findItem == null || findItem.getSubMenu() == null)) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int i = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            findItem = findItem.getSubMenu().findItem(i);
            if (findItem != null) {
                findItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // Codes 1, 2 and 3 come from requestStoragePermission. A grant (0 is PERMISSION_GRANTED in
        // the first result) sets the matching sound, with 3 becoming type 4; a denial or empty
        // result does nothing. The pending fields are cleared afterwards on every path, including
        // codes passed to the superclass.
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionAction, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionAction, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingPermissionRequestCode = -1;
        this.pendingPermissionAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the background refreshes ads and, for expandable playlists, resyncs with
        // the manager: an EXPANDED status triggers a new expansion, a SAVED one a load accepting a
        // file up to 24 hours old, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio483909_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress before the superclass returns its retained
        // object.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves what the track-info dialog, the refresh spinner and the title need, and the
        // pending lookup item only when one exists. The scroll offset is read from the live view
        // only while the sheet is showing; otherwise TrackInfoScrollY is absent and onCreate reads
        // 0.
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressStarted);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start with the START action; BIND_AUTO_CREATE (1) creates the service if
        // needed. onStop unbinds, so the bind and unbind stay paired.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.Tortera.hindiasongs.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, 1);
        }
        IntentFilter intentFilter;
        // Each receiver is created and registered with the local broadcast manager only while its
        // field is null; onStop unregisters and nulls it, so every start after a stop registers
        // fresh ones.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.Tortera.hindiasongs.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Tortera.hindiasongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter =
                    new IntentFilter(
                            "com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.Tortera.hindiasongs.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Redraws the controls at once; onServiceConnected redraws again when the binding arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio483909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Drops cached views that onStart and updatePlayerUi fetch again, and removes the spinner.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // -1 means no swatch colour: the bar background is left alone, but icon colours are still
        // redone from i2.
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main; onCreate looks up the recycler, the music_controls stub and
        // contentAdLayout in it.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Tortera.hindiasongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies playlist manager results. LOADED and EXPANDED both adopt the manager's
            // current playlist, reapply the stored modes, reconcile with the service and refresh
            // the list; LOADED also saves it back and redraws the player. NOT_LOADED starts an
            // expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // The service is updated only when it exists and holds either no playlist or the
                // same one as the old local list; a service playing some other playlist keeps it.
                // This check runs before this.playlist is replaced.
                if (Audio483909.this.audioService == null
                        || Audio483909.this.audioService.getPlaylist() != null
                        && !Audio483909.this.audioService.getPlaylist()
                        .isSameAs(Audio483909.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio483909.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio483909.this.getShuffleMode();
                // A null current playlist leaves everything unchanged.
                Playlist currentPlaylist = Audio483909_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio483909.this.playlist = currentPlaylist;
                    Audio483909.this.playlist.repeatMode = repeatMode;
                    Audio483909.this.playlist.shuffleMode = shuffleMode;
                    Audio483909.this.replacePlaylistFromService(Audio483909.this.playlist);
                    Audio483909.this.refreshAdapter();
                    Audio483909.this
                            .updateShuffleIcon(Audio483909.this.getShuffleMode());
                    Audio483909.this
                            .updateRepeatIcon(Audio483909.this.getRepeatMode());
                    Audio483909.this.savePlaylist();
                    if (updateService) {
                        // updateService can be true only if the service was non-null when checked
                        // above.
                        Audio483909.this.audioService.setPlaylist(Audio483909.this.playlist);
                        Audio483909.this.audioService.startIndex = 0;
                    }
                    Audio483909.this.updatePlayerUi();
                    // Resumes the blinking time if the service is paused on the newly loaded list.
                    if (Audio483909.this.audioService != null
                            && Audio483909.this.isPlayingCurrentPlaylist()
                            && Audio483909.this.audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused) {
                        if (Audio483909.this.blinker != null) {
                            Audio483909.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No usable saved file arrived, so the playlist is rebuilt from resources.
                Audio483909.this.expandPlaylist();
                return;
            }
            if ("com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                if (Audio483909.this.audioService == null
                        || Audio483909.this.audioService.getPlaylist() != null
                        && !Audio483909.this.audioService.getPlaylist()
                        .isSameAs(Audio483909.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio483909.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio483909.this.getShuffleMode();
                Playlist currentPlaylist = Audio483909_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio483909.this.playlist = currentPlaylist;
                    Audio483909.this.playlist.repeatMode = repeatMode;
                    Audio483909.this.playlist.shuffleMode = shuffleMode;
                    Audio483909.this.replacePlaylistFromService(Audio483909.this.playlist);
                    Audio483909.this.refreshAdapter();
                    Audio483909.this
                            .updateShuffleIcon(Audio483909.this.getShuffleMode());
                    Audio483909.this
                            .updateRepeatIcon(Audio483909.this.getRepeatMode());
                    if (updateService) {
                        Audio483909.this.audioService.setPlaylist(Audio483909.this.playlist);
                        Audio483909.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist was available.
                Audio483909.this.hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra must be a PlaylistStatus
            // name, since valueOf throws otherwise; only ERROR_EXPANDING changes anything.
            if (!"com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                String statusName = intent.getStringExtra(
                        "com.Tortera.hindiasongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio483909.this.hideRefreshItem();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors player broadcasts onto the controls, but only while the service plays this
            // screen's playlist; broadcasts during other playlists are ignored.
            String action = intent.getAction();
            if (!Audio483909.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Tortera.hindiasongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.Tortera.hindiasongs.extra.STATE");
                intent.getIntExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the new title, the pause button and a zeroed position.
                        if (Audio483909.this.audioService != null) {
                            Audio483909.this
                                    .setTitleText(Audio483909.this.audioService.getNowPlayingText());
                        }
                        Audio483909.this.updatePlayPauseButtons(true);
                        Audio483909.this.resetBlink();
                        if (Audio483909.this.seekBar != null) {
                            Audio483909.this.seekBar.setProgress(0);
                        }
                        Audio483909.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped zeroes the position, shows play, and blanks the title unless it
                        // already reads no_track, which is kept.
                        if (Audio483909.this.seekBar == null) {
                            Audio483909.this.seekBar =
                                    (SeekBar) Audio483909.this.findViewById(R.id.seekbar);
                        }
                        if (Audio483909.this.seekBar != null) {
                            Audio483909.this.seekBar.setProgress(0);
                        }
                        Audio483909.this.setCurrentTimeText("0:00");
                        Audio483909.this.updatePlayPauseButtons(false);
                        Audio483909.this.resetBlink();
                        if (Audio483909.this.statusText != null && !Audio483909.this
                                .statusText.equals(
                                Audio483909.this
                                        .getString(R.string.no_track))) {
                            Audio483909.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing runs updatePlayerUi, which restarts the once-a-second progress
                        // loop.
                        Audio483909.this.updatePlayerUi();
                        Audio483909.this.updatePlayPauseButtons(true);
                        Audio483909.this.resetBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        Audio483909.this.updatePlayPauseButtons(false);
                        if (Audio483909.this.blinker != null) {
                            Audio483909.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each can show its state.
                RecyclerView.Adapter adapter = Audio483909.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar only while the view is cached.
                if (Audio483909.this.seekBar != null) {
                    int position =
                            intent.getIntExtra("com.Tortera.hindiasongs.extra.SEEK_POSITION",
                                    0);
                    Audio483909.this.seekBar.setProgress(position);
                    Audio483909.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped blanks the title when it holds something other than no_track; from
                // no_track, or while not stopped, the text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio483909.this.getString(R.string.no_track);
                } else if (Audio483909.this.audioService != null && Audio483909.this.audioService
                        .getPlaybackState()
                        == AudioService.PlaybackState.Stopped && Audio483909.this.statusText != null && !Audio483909.this
                        .statusText
                        .equals(Audio483909.this
                                .getString(
                                        R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio483909.this.setTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no handling here; an ERROR with a message replaces the title
            // with that message.
            if (!"com.Tortera.hindiasongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Tortera.hindiasongs.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio483909.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The activity whose playlist and services are reconciled; doInBackground reads its fields
         * from the worker thread.
         */
        Audio483909 activity;

        @Override
        protected Boolean doInBackground(Object... objArr) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Cache files count as readable only while NetworkUtils.isWifi() is true.
                // Otherwise every flagged item is unflagged and every DOWNLOADED item drops back
                // to NONE.
                boolean cacheReadable = NetworkUtils.isWifi();
                // downloadAllowed decides whether QUEUED entries are queued with the cache service
                // again.
                boolean downloadAllowed = NetworkUtils.isConnected();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the isCurrentPlaylist checks below keep every row from being treated as
                    // current.
                    boolean isCurrentPlaylist =
                            this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while its file is readable;
                                // otherwise setItemFlag clears it.
                                if (cacheItem.pinned) {
                                    if (!(cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from cacheItem as fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When connected, QUEUED entries for cacheable, non-live items are
                                // queued again; PLAYING or STREAMING entries that are not the
                                // service's current track go to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves its state as
                            // it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemStatus(uri,
                                            this.activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected, only the pinned and DOWNLOADED checks run; queue
                    // and playback states are left untouched.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // true tells onPostExecute that at least one cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            // Redraws the list on the main thread only if something changed and the task was not
            // cancelled.
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
