/*
 * Lists a fixed set of audio tracks defined by resource arrays, plays them through a bound
 * AudioService and offers per-track actions: track details, sharing, caching, and setting a track
 * as a system sound. The playlist is either built straight from the resource arrays or handed to
 * Audio483964_PlaylistManager, a service that loads, expands and saves a JSON file and answers
 * with local broadcasts, which PlaylistManagerReceiver turns back into the playlist field. onStart
 * binds to the player service and registers three receivers, and onStop undoes both and saves the
 * playlist, so each visible period has its own binding. Playback feedback comes from
 * AudioServiceReceiver broadcasts and the progressUpdater runnable, which update the seek bar,
 * time texts, play and pause buttons and the paused-time blink. Shuffle and repeat choices are
 * kept in a shared preferences file and applied both to the local playlist and to the service's
 * copy.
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

public class Audio483964 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    static private boolean sEnabled;
    /**
     * Created once by the static initializer and shared by all instances; isParentReachable asks
     * it whether a parent screen can be reached, passing "material".
     */
    static private AndromoActivity.ParentReachabilityChecker sParentNavigator;
    /**
     * Holds the last swatch colour other than -1 given to onToolbarSwatchReady, which also paints
     * the music controls background with it.
     */
    private int toolbarSwatchColor;
    /**
     * Mirrors the text last passed to setTrackTitleText, even when the title view is absent. It is
     * saved under "StatusText", and several paths compare it with the no_track string to decide
     * whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * The bound player service, taken from the binder in playerConnection and cleared in
     * onDestroy. Every playback path checks it for null, since it stays null until the first
     * connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the cache entries of the context menu
     * start AudioCacheService with a DOWNLOAD or DELETE intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no cache pass outlives the visible period.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details text. It is saved with the instance state and
     * reapplied by onPrepareDialog after layout, and showTrackInfo resets it to 0 for each new
     * lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. They are filled by fillStreamTrackInfo or
     * by the lookup callbacks and read by onPrepareDialog. They are also saved and restored with
     * the instance state, so a recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up while the progress dialog is open. It is saved under
     * "GettingTrackInfo", and a non-null value on restore makes onCreate ask for the playlist file
     * with a zero age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track's uri by isNewUrl to decide whether a live stream is queried again; it
     * is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. When true, the playlist goes
     * through the manager service: it is loaded from and saved to Audio483964_playlist.json, the
     * refresh item is offered, and onRestart may reload it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both the playlist and the service are ready;
     * onServiceConnected and refreshTrackList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The refresh entry of the options menu, or null before the menu exists or when refresh is not
     * offered. startRefreshAnimation and stopRefreshAnimation swap its action view between a
     * progress layout and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should show but could not yet, because refreshMenuItem was
     * null. onCreateOptionsMenu starts it once the item exists, and the flag survives recreation
     * as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable and
     * saved as "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    /**
     * True while dialog 2 is meant to be on screen. Its OK and cancel handlers clear it, and it is
     * saved with the instance state; on restore a true value makes onCreate load the playlist file
     * with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's own instance when the two match
     * in onServiceConnected, and by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, so code must not hold on to an older reference.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * These views are found lazily by id and cached; onStop drops seekBar and trackTitleView so
     * they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no colour yet; onCreate then fills it with ColorUtils.getDefaultColor, and the
     * share paths pass it to ColorUtils.getAppName.
     */
    int appColor = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-as-sound request across the permission
     * dialogs, the system settings screen and the permission result. -1 means no request, and each
     * path that ends the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast and created on first use, so every message updates and
     * re-shows the same toast.
     */
    private Toast toast = null;
    /**
     * Both icon colours start at the same constant and are replaced by applyThemeColors, which
     * derives the secondary colour from the primary one.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each of these flags gates its context menu entry and the matching branch of
     * onContextItemSelected. shareVisibleOnBar instead decides whether the share item stays in the
     * options menu as an action button.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisibleOnBar = false;
    /**
     * Flipped on each blink tick; the value before the flip picks visible or invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; lookup results reach the dialogs through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display when onCreate ran.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
     * consumed once, by onServiceConnected or by refreshTrackList, whichever finds both the
     * playlist and the service first.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Receives the player service binding. On connection it reconciles the activity's playlist
     * with the one the service already holds, then starts any pending auto-play and redraws the
     * controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef read, which works only when
            // the service runs in this process and returns that binder type.
            Audio483964.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio483964.this.serviceBound = true;
            // The controls are redrawn before the playlist is reconciled, so isPlaylistPlaying
            // here compares the service against the playlist this activity had before the
            // connection.
            Audio483964.this.refreshPlaybackUi();
            if (Audio483964.this.audioService != null && Audio483964.this.isPlaylistPlaying() && Audio483964.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio483964.this.startBlinking();
            }
            // When the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance, so both share one object with its current index and
            // state. For example, a screen reopened during playback shares the service's current
            // index. A differing non-empty service playlist is left alone, and only an absent or
            // empty one is replaced with ours.
            if (Audio483964.this.playlist != null && Audio483964.this.audioService != null) {
                final Playlist servicePlaylist = Audio483964.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio483964.this.playlist.isSameAs(servicePlaylist)) {
                        Audio483964.this.playlist = servicePlaylist;
                        Audio483964.this.audioService.startIndex = 0;
                        Audio483964.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio483964.this.trackRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio483964.this.audioService.setPlaylist(Audio483964.this.playlist);
                    Audio483964.this.audioService.startIndex = 0;
                    Audio483964.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the plain auto-play request; both
                // are cleared afterwards, so the start happens once even if the service
                // reconnects.
                if (Audio483964.this.pendingAutoPlayTrack >= 0) {
                    Audio483964.this.playTrackAt(Audio483964.this.pendingAutoPlayTrack);
                    Audio483964.this.pendingAutoPlayTrack = -1;
                    Audio483964.this.autoPlayPending = false;
                }
                else if (Audio483964.this.autoPlayPending) {
                    Audio483964.this.playTrackAt(0);
                    Audio483964.this.autoPlayPending = false;
                }
            }
            // The mode icons are redrawn here because getSavedShuffleMode and getSavedRepeatMode
            // can fall back to the service's modes.
            Audio483964.this.updateModeIcons();
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last object, so a non-null
            // audioService alone does not prove a live binding.
            Audio483964.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service binding. On connection it selects "audio_cache.dat" and then asks
     * the service to load "Audio483964_cache.dat" if needed, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio483964.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio483964.this.cacheBound = true;
            Audio483964.this.audioCacheService.selectFile("audio_cache.dat");
            Audio483964.this.audioCacheService.loadIfNeeded("Audio483964_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // cacheController is dropped with the binding so nothing keeps using it after the
            // cache service goes away.
            Audio483964.this.cacheBound = false;
            Audio483964.this.cacheController = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio483964.this.currentTimeView != null) {
                // Visibility 0 is VISIBLE and 4 is INVISIBLE; INVISIBLE keeps the text's space in
                // the layout, so the controls do not shift while it blinks.
                if (Audio483964.this.blinkVisible) {
                    Audio483964.this.currentTimeView.setVisibility(0);
                }
                else {
                    Audio483964.this.currentTimeView.setVisibility(4);
                }
                Audio483964.this.blinkVisible = !Audio483964.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and the current time from the service's position. It re-posts itself on
     * the seek bar every 1000 ms, but only while the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio483964.this.audioService != null && Audio483964.this.seekBar != null) {
                final int position = Audio483964.this.audioService.getPosition();
                if (position != -1) {
                    Audio483964.this.seekBar.setProgress(position);
                    Audio483964.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio483964.this.seekBar.setProgress(position);
                    Audio483964.this.setCurrentTimeText("0:00");
                }
                if (Audio483964.this.audioService.isPlaying()) {
                    Audio483964.this.seekBar.postDelayed(Audio483964.this.progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Builds the share text for an item: the title with artist, album and year in brackets, then
     * the uri for a remote item, all wrapped in the listening_to string. Examples: title "Song"
     * with artist "A" and year "1999" gives "Song (A, 1999)". Album "B" and year "2001" without an
     * artist give "Song (B, 2001)". A year alone gives "Song (1999)", and no details give "Song".
     * A null item, or an empty title and uri, gives an empty label.
     */
    private String buildTrackLabel(final AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, and the branches below join them with ", " in the order artist,
                // album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri is appended after a single space; a local item keeps
                // just the title text.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                // Without a title the label is the item's uri alone, and with no uri either it
                // stays empty.
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    label = item.url;
                }
            }
        }
        // The label is formatted into listening_to, so the returned string carries that resource's
        // text even when the label is empty.
        return this.getString(R.string.listening_to, label);
    }
    
    /**
     * Starts or completes a set-as-sound request once system settings may be written. The request
     * goes into the pending fields first. Without WRITE_EXTERNAL_STORAGE (0 is
     * PERMISSION_GRANTED), it either shows the rationale dialog or asks the system directly with
     * requestId as the request code, and onRequestPermissionsResult finishes the job. With the
     * permission it runs setAsSound at once, mapping request 1 to type 1, 2 to 2 and 3 to 4.
     */
    private void handleStoragePermission(final int requestId, final int trackIndex) {
        this.pendingRequestCode = requestId;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 and -2 are the dialog's positive and negative buttons.
                        // showPermissionDialog wires this one listener to both, so only the
                        // positive answer goes on to the system request.
                        switch (n) {
                            case -2: {
                                Audio483964.this.pendingRequestCode = -1;
                                Audio483964.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                // pendingRequestCode equals requestId at this point, so the
                                // permission result arrives under the code the switch in
                                // onRequestPermissionsResult expects.
                                ActivityCompat.requestPermissions(Audio483964.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio483964.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio483964.this.pendingRequestCode = -1;
                                Audio483964.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio483964.this.pendingRequestCode = -1;
                        Audio483964.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestId);
            }
            // Returns with the pending fields still set, because the dialog answer or the
            // permission result still needs them.
            return;
        }
        // Request id 3 maps to sound type 4, the value getSoundTypeName names the alarm sound; any
        // other id does nothing here but still clears the pending request.
        switch (requestId) {
            case 1: {
                this.setAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Asks the manager service to load Audio483964_playlist.json, passing the age limit in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes the receiver expand the playlist from the resource arrays.
     */
    private void loadPlaylistFile(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.Tortera.hindiasongs.Audio483964.PlaylistManager.action.LOAD", null, this, Audio483964_PlaylistManager.class);
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483964_playlist.json");
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }
    
    /**
     * Fills the dialog fields for a live stream. Artist, album and year are set empty so
     * onPrepareDialog hides their sections, and the description always comes from the item.
     */
    private void fillStreamTrackInfo(final AudioItem item, final TrackInfo info) {
        String shoutcast;
        // TrackInfo.empty() is compared by identity, so only a non-null result other than that
        // shared instance counts as real stream data.
        if (info != null && info != TrackInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // With a stream title, the dialog title is the item title, a blank line and then the
            // stream title; for example "Radio" and "Now" give "Radio", two line separators, then
            // "Now". Without one, it is just the item title.
            this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // Five lines of stream statistics: online when status is non-zero and offline
            // otherwise, then current and unique listeners, peak, maximum and bitrate.
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    /**
     * Delivers a finished lookup. The task and pending item are cleared at once, so a later
     * onSaveInstanceState does not record a lookup in progress. The dialog work is posted to
     * uiHandler, so a caller on another thread never touches views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) drops the progress dialog for good, so the next lookup
                    // creates a fresh one whose cancel listener sees the current task.
                    Audio483964.this.removeDialog(3);
                    Audio483964.this.fillStreamTrackInfo(item, info);
                    // The scroll offset is reset so a new item's details start at the top; only a
                    // restored dialog reuses a saved offset.
                    Audio483964.this.trackInfoScrollY = 0;
                    Audio483964.this.showingTrackInfo = true;
                    Audio483964.this.showDialog(2);
                    // The result is unused: the StreamInfoListener records a failed lookup's uri, so only
                    // a stream whose lookup failed is skipped next time.
                    Audio483964.this.isNewUrl(item.url);
                }
            });
        }
    }
    
    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour, and SHUFFLE keeps the current
     * drawable in the primary colour. Any other value falls back to the secondary look.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryIconColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the local playlist and the service's playlist, redraws the icon,
     * persists the mode under "PLAYLIST_MODE", and shows the message if it is non-empty. The menu
     * paths pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled on its own only when there is no local playlist,
            // or when hasSameOrder reports that its order differs from the local one just
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before getSavedShuffleMode is
                // next called.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF uses the plain repeat icon in the secondary colour. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour, and other values fall back to the
     * OFF look.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryIconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // This filter is applied last, so it decides the final tint for the three named modes.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the mode on the service and the local playlist, redraws the icon, persists it under
     * "REPEAT_MODE", and shows the message if it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Builds a message dialog whose OK and Cancel buttons share one click listener, which tells
     * them apart by the button value. The cancel listener handles back presses and outside
     * touches.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this playlist, so playback of another list leaves the play button here. 8 is GONE and
     * 0 is VISIBLE.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    /**
     * The playlist is placed in the manager's static slot before the service starts, because the
     * SAVE intent carries only the file name; the answer is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.Tortera.hindiasongs.Audio483964.PlaylistManager.action.SAVE", null, this, Audio483964_PlaylistManager.class);
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483964_playlist.json");
        Audio483964_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * A null uri counts as not new; any other uri is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }
    
    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * Opens the system screen where the user may let this package write system settings, under
     * request code 50. onActivityResult re-checks the grant and continues with
     * handleStoragePermission using the stored request and track; declining or cancelling clears
     * them.
     */
    private void requestWriteSettings(final int requestId, final int trackIndex) {
        this.pendingRequestCode = requestId;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Audio483964.this.pendingRequestCode = -1;
                        Audio483964.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Tortera.hindiasongs"));
                        Audio483964.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio483964.this.pendingRequestCode = -1;
                        Audio483964.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio483964.this.pendingRequestCode = -1;
                Audio483964.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. A service playlist that is
        // neither identical to the local one nor isSameAs the new one keeps its place in the
        // service.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if its item there
                    // matches the service's current item. Otherwise the current item is searched
                    // in the new list, first as an item and then by uri. Example: the service
                    // plays an item stored at index 3 that sits at index 5 in the new list, so the
                    // new list's current index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Null or empty text shows nothing, and the toast is created only on first real use.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Chooses the icon colours and paints the controls. -1 asks for the toolbar theme's foreground
     * colour, and any other value is used as given. The secondary colour is then derived from the
     * primary through the toolbar theme, or equals it when no theme is set. Play, pause, prev,
     * next and the time and title texts take the primary colour; the shuffle and repeat indicators
     * take the secondary.
     */
    private void applyThemeColors(final int n) {
        if (n == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryIconColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            this.primaryIconColor = n;
        }
        this.secondaryIconColor = this.primaryIconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryIconColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryIconColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryIconColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryIconColor);
        }
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and the index is
     * valid, that the item is not a live stream, and, for a ringtone (type 1), that the device has
     * a phone. Each failure shows its own long toast. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), 1).show();
        }
        else if (this.playlist != null) {
            final AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 1).show();
                }
                else if (!this.hasPhoneService() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
    }
    
    /**
     * The view is looked up once and cached; with no such view the text is dropped.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Selects the index on the local playlist. When the adapter has an item there and a service
     * object exists, it hands the playlist to the service and sends the play action with that
     * index. Without a live binding it binds with the same intent (flag 1 is BIND_AUTO_CREATE) and
     * leaves the redraw to onServiceConnected.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
        if (((playlistAdapter != null) ? playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing trackTitleView makes refreshPlaybackUi look the view up again, and by its
            // first condition replace the title with the service's now-playing text for the new
            // track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Only the types 1, 2 and 4 are known, naming the ringtone, notification and alarm sounds; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }
    
    /**
     * statusText is updated before the view lookup, so it records the text even when the title
     * view is absent.
     */
    private void setTrackTitleText(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }
    
    private void expandPlaylist() {
        // Seeds the manager with a playlist built without tracks that carries the key, the saved
        // modes and this class name as owner. The manager is then asked to fill it from the four
        // resource arrays and save it to Audio483964_playlist.json. PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops the spinner.
        final Intent intent = new Intent("com.Tortera.hindiasongs.Audio483964.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio483964_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio483964/playlist_915105_787860_483964";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio483964_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483964_track_files);
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483964_track_titles);
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483964_track_descriptions);
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483964_track_types);
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483964_playlist.json");
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Attaches an adapter for the playlist on first use and afterwards only swaps its playlist,
     * then scrolls to the row saved by savePlaybackState. When both a playlist and a service
     * exist, it acts on a pending auto-play request once.
     */
    void refreshTrackList() {
        if (this.trackRecycler == null) {
            return;
        }
        if (this.trackRecycler.getAdapter() == null) {
            this.trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio483964));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private preferences file, separate from the shared
        // file that holds the modes.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.trackLayoutManager != null) {
                this.trackLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.pendingAutoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Playback starts only if the service is stopped, or is paused on a different
            // playlist, so an auto-play request never interrupts audio already playing.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(this.pendingAutoPlayTrack);
            }
            // The pending track is cleared even when playback was not started, so an auto-play
            // request from the intent is tried at most once here.
            this.pendingAutoPlayTrack = -1;
        }
        else if (this.autoPlayPending) {
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(0);
            }
        }
        else {
            return;
        }
        this.autoPlayPending = false;
    }
    
    /**
     * Shared preferences file, opened in private mode, that holds the saved shuffle and repeat
     * modes.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.Tortera.hindiasongs.AudioActivity", 0);
    }
    
    /**
     * Returns the saved repeat mode, or OFF when none is saved. The playlist, service and OFF
     * fallbacks are reached only when the preferences file cannot be opened.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = (appPreferences != null) ? Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same pattern for the shuffle mode, which defaults to SEQUENTIAL when nothing is saved.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode = (appPreferences != null) ? Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row in this activity's preferences, using 0 when no row is
     * fully visible. With a playlist it also stores the player state name and current index.
     * Nothing is stored before the layout manager exists; it runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.trackLayoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when a service is bound and its playlist isSameAs the local one, whatever the play
     * state. Most playback UI and the player receiver use it to ignore another list's playback.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 no separate grant is needed, so this is true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * PHONE_TYPE_NONE is 0, so a device with a phone radio, or one whose telephony manager is
     * unavailable, counts as having phone service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Looks up the seek bar if needed, moves it to 0 and shows "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * The flag stays true when the menu item does not exist yet, so onCreateOptionsMenu can start
     * the spinner later. With the item present, the action view is swapped now and the flag
     * cleared.
     */
    void startRefreshAnimation() {
        this.refreshAnimating = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshAnimating = false;
        }
    }
    
    /**
     * Removing the action view restores the plain refresh icon. The flag is cleared either way, so
     * a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (android.view.View) null);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Redraws the playback controls, looking the seek bar up again because onStop drops it. When
     * the service plays this playlist, the bar gets the duration as its maximum, the position and
     * times are shown, and progressUpdater is scheduled while playing. Otherwise everything resets
     * to "no track" and the list rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view is not cached yet, nothing has been
                // shown, or it still shows no_track. An error message or a newer broadcast text is
                // therefore not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String format;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    format = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    format = "0:00";
                }
                this.setCurrentTimeText(format);
                final int duration = this.audioService.getDuration();
                this.setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                // Before the player is prepared the bar stays at 0, but it is still enabled and
                // gets the seek listener below.
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                    // Only user drags (the third argument) act. The service seeks only if it still
                    // holds this playlist, while the time text follows the thumb either way.
                    if (b && Audio483964.this.audioService != null) {
                        if (Audio483964.this.isPlaylistPlaying()) {
                            Audio483964.this.audioService.seekTo(n);
                        }
                        Audio483964.this.setCurrentTimeText(TimeFormatter.format(n));
                    }
                }
                
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseVisibility(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitleText(this.getString(R.string.no_track));
            this.stopBlinking();
            // Rows are redrawn so they stop reflecting playback that no longer belongs to this
            // playlist.
            final RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }
    
    /**
     * Stops the blink and restores visibility so the time is not left hidden; with no cached time
     * view nothing happens, not even the stop.
     */
    void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(0);
        }
    }
    
    /**
     * Redraws both indicators from the saved modes rather than from the playlist fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getSavedShuffleMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }
    
    /**
     * A negative index, such as RecyclerView's NO_POSITION, is ignored; any other index starts
     * playback of that row.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrackAt(trackIndex);
        final String eventName = getEventName();
        final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the long-press menu for a row. Each entry uses the track index as item id and its
     * action as group id: 6 track details, 1 ringtone (only with a phone), 2 notification sound, 3
     * alarm sound, 4 share. onContextItemSelected routes on the group.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int newItemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(newItemIndex)) {
            final AudioItem item = this.playlist.getItem(newItemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, newItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // Without an item the header falls back to a generic title and no details entry is
                // added, but the sound and share entries still follow.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, newItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, newItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, newItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, newItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio483964_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the shared checker created in the static initializer.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio483964.sParentNavigator.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the one requestWriteSettings uses. The grant is re-read rather than taken
     * from resultCode. When it is granted and a request is pending, the storage permission step
     * runs next; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int n, final int resultCode, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes the control buttons. Play hands the playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop send the matching actions.
     * Prev and next go through the service when it holds this playlist; otherwise they only move
     * the local selection and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // PLAYER_TYPE is sent as 0 here and in onStart, whatever playerType holds.
                intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                final String eventName = getEventName();
                final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.trackRecycler.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the playlist field, so it matches the icon
            // drawn by updateModeIcons.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves the saved repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, with a toast for each step.
            switch (this.getSavedRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Handles context menu choices, where the item id is the track index and the group id the
     * action. The groups below return true once chosen, even when a precondition fails and nothing
     * happens. Unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 only records the item and shows progress dialog 3; onPrepareDialog then starts
        // the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    final boolean live = item.type.isLiveStream();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 need permission to write system settings first, then storage
            // permission, and end in setAsSound; each step keeps the request in the pending
            // fields.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSystemSettings()) {
                        this.handleStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSystemSettings()) {
                        this.handleStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSystemSettings()) {
                        this.handleStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            }
            // Shares a plain-text ACTION_SEND built from the item's label; without a playlist or
            // an item, a toast explains why nothing is shared.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String s = this.buildTrackLabel(item);
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.appColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Group 11 caches a cacheable, non-live item and plays it. It builds a play intent for
            // AudioService with the track index, playlist id, manager prefix and title, plus a
            // PendingIntent that reloads the playlist file. The play PendingIntent is passed along
            // with the download request.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // The system treats PendingIntents with equal intents and request codes as
                        // one, so each of the two takes its code from its own IdGenerator.nextId
                        // call.
                        final int playRequestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.Tortera.hindiasongs.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_MANAGER_PREFIX", Audio483964_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.Tortera.hindiasongs.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio483964_PlaylistManager.createLoadIntent(this, "Audio483964_playlist.json");
                        // The reload PendingIntent lets the service ask the manager to load
                        // Audio483964_playlist.json on its own.
                        intent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly with autoplay
                        // on; otherwise a DOWNLOAD intent carries the same uri, autoplay flag and
                        // PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.url, false, true, playIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(downloadIntent);
                        }
                        final String eventName = getEventName();
                        final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Group 12 queues a download without playing, through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.url);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Group 13 needs a bound cache service; without one the choice does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                final String eventName = getEventName();
                final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                return true;
            }
            // Groups 16 and 17 pause or stop only when the service holds this playlist and the
            // chosen row is its current track.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Group 18 restarts a track from the beginning. For the current track of the playing
            // list the service seeks to 0. With a cache service, the stored progress of the item's
            // uri is reset to 0, and the rows are redrawn.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean b = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
                        }
                        b = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
                        b = true;
                    }
                    if (b) {
                        final RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, directly through a bound service or with a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", item.url);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Sets up the screen in a fixed order: inflate the controls, wire the buttons and the list,
     * restore saved state, read the auto-play track, then obtain the playlist. Saved state must be
     * read before the playlist is requested, because a dialog that was showing or loading asks for
     * a zero age limit.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio483964_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own file; a failed
            // inflation hides the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.trackRecycler = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size.
        this.trackRecycler.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackRecycler.setLayoutManager(this.trackLayoutManager);
        if (this.appColor == -1) {
            this.appColor = ColorUtils.getDefaultColor(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            // The spinner flag and refresh availability are restored before the options menu is
            // created, so onCreateOptionsMenu can keep the refresh item and restart its spinner.
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // The intent's "AutoPlayTrack" extra becomes pendingAutoPlayTrack, which the service
        // connection or refreshTrackList consumes.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio483964_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio483964_track_types, R.array.Audio483964_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // 86400000 ms is 24 hours; 0 is passed when the track info dialog was showing or
                // loading before recreation.
                this.loadPlaylistFile((this.showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            }
            else {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays with the saved modes, and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio483964/playlist_915105_787860_483964";
                final Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio483964_track_files, R.array.Audio483964_track_titles, R.array.Audio483964_track_descriptions, R.array.Audio483964_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getSavedShuffleMode();
                withTracks.repeatMode = this.getSavedRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshTrackList();
            }
        }
        else {
            // Without saved state the flags are recomputed from the resource arrays; with saved
            // state the restored values are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio483964_track_types, R.array.Audio483964_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            if (Audio483964_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's colours; onToolbarSwatchReady may
        // repaint later.
        this.applyThemeColors(-1);
    }
    
    /**
     * Creates the two managed dialogs: 2 shows track details in a scrollable layout, and 3 is an
     * indeterminate progress dialog shown during a lookup. showDialog reuses a created dialog
     * until removeDialog, and onPrepareDialog refreshes it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Clearing the flag on OK or cancel keeps a recreated activity from
                        // showing the dialog again.
                        Audio483964.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio483964.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup, forgets the item and removes the
                        // dialog, so the next lookup builds a new one; with no task running,
                        // nothing is done.
                        if (Audio483964.this.trackInfoTask != null) {
                            Audio483964.this.trackInfoTask.cancel(true);
                            Audio483964.this.trackInfoTask = null;
                            Audio483964.this.pendingTrackItem = null;
                            Audio483964.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * Inflates the options menu. 2 is SHOW_AS_ACTION_ALWAYS, which puts share on the toolbar when
     * shareVisibleOnBar is set; otherwise share is removed. The refresh item is kept only when
     * refresh is offered, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisibleOnBar) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels a running lookup and drops the item and service references before the activity goes.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles the options menu; b records whether the item was handled here, and unhandled items
     * go to the superclass. The shuffle items change the mode but leave b false, so they also
     * reach the superclass. The repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            default: {
                b = false;
                break;
            }
            // Reports no current track with a toast, whatever the player state.
            case R.id.goto_current_track: {
                b = true;
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            }
            case R.id.repeat_mode_all: {
                b = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                b = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                b = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.share: {
                b = true;
                String s = "";
                // With a prepared player, the text uses the service's now-playing text (unless it
                // is the no_track string) plus the uri of a remote current item. Otherwise it uses
                // the label of the local current item. With neither, the app name fills
                // listening_to.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String text = s;
                if (s.length() == 0) {
                    text = this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.appColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                b = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                b = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                b = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // The list position and player state are saved before expansion replaces the playlist.
            case R.id.refresh: {
                b = true;
                this.savePlaybackState();
                this.expandPlaylist();
                final String eventName = getEventName();
                final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Saves list position and player state each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfiguration = false;
    }
    
    /**
     * Fills the managed dialogs each time they are shown: for 2 it copies the stored fields into
     * the view, and for 3 it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Each section's heading, divider line and text are shown only for a non-empty value,
            // and are set to GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    String text = this.trackInfoTitle;
                    if (text == null || text.length() <= 0) {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio483964.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // Three lookups are possible: a stream query for live streams, an asset query for
            // asset items, and a file query for the rest. Each stores its task in trackInfoTask so
            // cancelling the progress dialog can stop it, and its callback delivers the result.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    // Live streams are queried only when their uri differs from lastBadUrl.
                    // Otherwise empty info is shown at once, without starting a task.
                    if (this.isNewUrl(pendingTrackItem.url)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final StreamInfoTask.Listener streamCallback = new Audio483964_StreamInfoListener(this, pendingTrackItem);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingTrackItem.url });
                        return;
                    }
                    this.showTrackInfo(pendingTrackItem, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                final TrackInfoCallback callback = new Audio483964_TrackDetailsCallback(this, pendingTrackItem);
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = pendingTrackItem.url;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Worked example: folder "audio" and uri "a.mp3" open the asset
                        // "audio/a.mp3", while a null or empty folder, or no playlist yet, opens
                        // the uri as given.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the lookup is dropped and a basic info
                        // runnable is posted in its place.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio483964_BasicTrackInfo(this, pendingTrackItem));
                        }
                        return;
                    }
                }
                final FileInfoTask fileInfoTask = new FileInfoTask(callback);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { pendingTrackItem.url });
                return;
            }
            // With no item to look up, an error runnable is posted to the main thread.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio483964_TrackInfoError(this));
            }
        }
    }
    
    /**
     * Checks the radio entries of the shuffle and repeat submenus to match the saved modes; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (this.getSavedRepeatMode()) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Finishes a storage permission request: 0 is PERMISSION_GRANTED, and request 3 maps to sound
     * type 4. A denied request does nothing. The pending fields are cleared afterwards on every
     * path, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * When the playlist is expandable, refreshes the ad and reads the manager's status. EXPANDED
     * triggers a new expansion from the resource arrays, SAVED reloads the file with a 24-hour age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio483964_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * and written only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds to the player service with the START action unless a binding exists or is on its way,
     * registers each of the three local receivers that is not registered, then redraws the
     * controls. onStop undoes each step and clears the fields, so every start registers afresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.Tortera.hindiasongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.Tortera.hindiasongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Tortera.hindiasongs.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Tortera.hindiasongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }
    
    /**
     * Saves the playlist file unless the manager is already saving or expanding. It then cancels
     * the cache pass, unbinds, unregisters the receivers, drops cached views and removes the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio483964_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // A completed or a pending binding is undone. Both flags are reset so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The views are dropped so lookups after the next start find the current instances.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * A swatch colour of -1 leaves the controls' background alone. The second value goes to
     * applyThemeColors, where -1 again means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int n) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColors(n);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    static {
        Audio483964.sEnabled = true;
        Audio483964.sParentNavigator = new AndromoActivity.ParentReachabilityChecker();
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Tortera.hindiasongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies the manager's answers. A loaded or expanded playlist replaces the local one with the
     * saved modes reapplied, is synced to the service and shown. NOT_LOADED starts an expansion
     * from the resource arrays, and an ERROR broadcast with ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no playlist or was following the old local one; only then is the new list
                // handed over below.
                final boolean serviceFollowsList = Audio483964.this.audioService != null && (Audio483964.this.audioService.getPlaylist() == null || Audio483964.this.audioService.getPlaylist().isSameAs(Audio483964.this.playlist));
                final Playlist.RepeatMode savedRepeatMode = Audio483964.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio483964.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio483964_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio483964.this.playlist = currentPlaylist;
                    // The saved modes override whatever modes the loaded file carries, so the last
                    // choice stored in preferences wins.
                    Audio483964.this.playlist.repeatMode = savedRepeatMode;
                    Audio483964.this.playlist.shuffleMode = savedShuffleMode;
                    Audio483964.this.syncServicePlaylist(Audio483964.this.playlist);
                    Audio483964.this.refreshTrackList();
                    Audio483964.this.updateModeIcons();
                    // The list is written back to the file after syncing, so the stored copy
                    // carries the reapplied modes.
                    Audio483964.this.savePlaylistToFile();
                    if (serviceFollowsList) {
                        Audio483964.this.audioService.setPlaylist(Audio483964.this.playlist);
                        Audio483964.this.audioService.startIndex = 0;
                    }
                    Audio483964.this.refreshPlaybackUi();
                    if (Audio483964.this.audioService != null && Audio483964.this.isPlaylistPlaying() && Audio483964.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio483964.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio483964.this.expandPlaylist();
                return;
            }
            // expandPlaylist asks the manager to save after expanding, so this branch does not
            // save again. It also stops the spinner even when no playlist arrived.
            if ("com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceFollowsList = Audio483964.this.audioService != null && (Audio483964.this.audioService.getPlaylist() == null || Audio483964.this.audioService.getPlaylist().isSameAs(Audio483964.this.playlist));
                final Playlist.RepeatMode savedRepeatMode = Audio483964.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio483964.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio483964_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio483964.this.playlist = currentPlaylist;
                    Audio483964.this.playlist.repeatMode = savedRepeatMode;
                    Audio483964.this.playlist.shuffleMode = savedShuffleMode;
                    Audio483964.this.syncServicePlaylist(Audio483964.this.playlist);
                    Audio483964.this.refreshTrackList();
                    Audio483964.this.updateModeIcons();
                    if (serviceFollowsList) {
                        Audio483964.this.audioService.setPlaylist(Audio483964.this.playlist);
                        Audio483964.this.audioService.startIndex = 0;
                    }
                }
                Audio483964.this.stopRefreshAnimation();
                return;
            }
            if (!"com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Tortera.hindiasongs.Audio483964.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, and only ERROR_EXPANDING has an effect here.
                final String statusName = intent.getStringExtra("com.Tortera.hindiasongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio483964.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Mirrors player broadcasts into the controls. Every broadcast is ignored unless the service
     * holds this playlist, so playback started from another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio483964.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.Tortera.hindiasongs.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.Tortera.hindiasongs.extra.STATE");
                intent.getIntExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the new title is shown, the pause button appears already,
                    // the blink stops, and the position and time reset to zero.
                    case Preparing: {
                        if (Audio483964.this.audioService != null) {
                            Audio483964.this.setTrackTitleText(Audio483964.this.audioService.getNowPlayingText());
                        }
                        Audio483964.this.updatePlayPauseVisibility(true);
                        Audio483964.this.stopBlinking();
                        if (Audio483964.this.seekBar != null) {
                            Audio483964.this.seekBar.setProgress(0);
                        }
                        Audio483964.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the progress is reset and the title blanked, unless it shows
                    // no_track.
                    case Stopped: {
                        Audio483964.this.resetProgress();
                        Audio483964.this.updatePlayPauseVisibility(false);
                        Audio483964.this.stopBlinking();
                        if (Audio483964.this.statusText != null && !Audio483964.this.statusText.equals(Audio483964.this.getString(R.string.no_track))) {
                            Audio483964.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio483964.this.refreshPlaybackUi();
                        Audio483964.this.updatePlayPauseVisibility(true);
                        Audio483964.this.stopBlinking();
                        break;
                    }
                    // On pause the play button returns and the current time starts blinking.
                    case Paused: {
                        Audio483964.this.updatePlayPauseVisibility(false);
                        Audio483964.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so they reflect the new state.
                final RecyclerView.Adapter adapter = Audio483964.this.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio483964.this.seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    final int position = intent.getIntExtra("com.Tortera.hindiasongs.extra.SEEK_POSITION", 0);
                    Audio483964.this.seekBar.setProgress(position);
                    Audio483964.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text that arrives while the player
                // is stopped, and the title is not no_track, is replaced by an empty title.
                String s = intent.getStringExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Audio483964.this.getString(R.string.no_track);
                }
                else if (Audio483964.this.audioService != null && Audio483964.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio483964.this.statusText != null && !Audio483964.this.statusText.equals(Audio483964.this.getString(R.string.no_track))) {
                    s = "";
                }
                Audio483964.this.setTrackTitleText(s);
            }
            else if (!"com.Tortera.hindiasongs.broadcast.TRACK_CHANGED".equals(action)) {
                // An error message replaces the title text; TRACK_CHANGED does nothing here.
                if ("com.Tortera.hindiasongs.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio483964.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }
    
    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Must be set before the task runs; the background pass reads the activity's playlist and
         * services through it.
         */
        Audio483964 activity;
        
        /**
         * With a bound player service, each item's cache entry is corrected in one pass. A flagged
         * entry loses its flag unless NetworkUtils.isWifi holds and its file exists. An unflagged
         * DOWNLOADED entry gets the flag under that same test, or else goes back to NONE. QUEUED
         * entries are queued again when connected. PLAYING or STREAMING entries that are not the
         * service's current item become STOPPED. The loops stop early when cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean onWifi = NetworkUtils.isWifi();
                final boolean online = NetworkUtils.isConnected();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // A row counts as current only when sameAs also holds, so with another
                    // playlist in the service no row here is current.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int n2 = 0; n2 < size && !this.isCancelled(); ++n2) {
                        final AudioItem item = this.activity.playlist.getItem(n2);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean sameAs2 = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem item2 = this.activity.audioCacheService.getItem(uri);
                                if (item2.pinned) {
                                    if (!(onWifi && this.activity.isCachedFilePresent(item2.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && this.activity.isCachedFilePresent(item2.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is the value read before the flag and status updates
                                // above, so an entry just reset from DOWNLOADED is still judged by
                                // its old state here.
                                final CacheItem.CacheState state = item2.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameAs2)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's entry takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state the row is skipped without counting as a change.
                            if (sameAs && sameAs2) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the flag and DOWNLOADED rules are applied.
                    final int size2 = this.activity.playlist.size();
                    for (int n4 = 0; n4 < size2 && !this.isCancelled(); ++n4) {
                        final AudioItem item3 = this.activity.playlist.getItem(n4);
                        if (item3 != null) {
                            final String uri2 = item3.url;
                            if (this.activity.audioCacheService.hasItem(uri2)) {
                                final CacheItem item4 = this.activity.audioCacheService.getItem(uri2);
                                if (item4.pinned) {
                                    if (onWifi && this.activity.isCachedFilePresent(item4.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri2, false);
                                }
                                else {
                                    if (item4.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && this.activity.isCachedFilePresent(item4.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * The list is redrawn only when the pass was not cancelled, changed something, and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.trackRecycler != null) {
                final RecyclerView.Adapter adapter = this.activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
