/*
 * Plays a playlist's tracks through one MediaPlayer and reports each change with local broadcasts.
 * Intents to onStartCommand drive it with PLAY, PAUSE, STOP, PREVIOUS and NEXT, while bound
 * screens call its getters and setPlaylist. Every track goes through prepare, which releases the
 * old player, makes a new one and prepares it asynchronously; onPrepared starts it, onCompletion
 * advances the playlist and onError stops. setState keeps the foreground notification in step with
 * the state. A PLAY for a list the service does not hold arms an auto-play request, which
 * onPlaylistLoaded carries out once that list arrives.
 */
package com.Tortera.hindiasongs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Bound and started service that plays the playlist a screen hands it, one track at a time, and
 * reports through local broadcasts. It holds the very Playlist instance it is given, so the
 * screens and the service share its current index. All state is touched on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped has no player; Preparing waits for onPrepared; Playing and Paused have a prepared
     * player, which isPrepared relies on.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** Any id but R.id.audio_download_notification, which the cache service shows. */
    private static final int NOTIFICATION_ID = 1;

    /** Set in onCreate and cleared in onDestroy; the playlist managers reach the service through it. */
    private static volatile AudioService instance;

    /** Played by a PLAY that names no valid track while the list has no current one; then reset to 0. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item in the player, or null. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only while a remote track plays from its url rather than from a cached file.
     */
    private boolean streaming;
    /**
     * The title that is shown; empty once stopped.
     */
    private String nowPlayingText = "";
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there.
     */
    private Handler handler;

    /**
     * A PLAY sent when a download finishes names a list the service does not hold. The track is
     * played once that list is loaded, unless the load fails or a screen hands over its own list.
     */
    private boolean autoPlay;
    /**
     * The playlist id and track index a pending auto-play will play.
     */
    private String autoPlayId;
    private int autoPlayIndex;
    /**
     * Non-null only from requestPlaylist, when the PLAY carried a prefix, until
     * setAutoPlay(false).
     */
    private BroadcastReceiver loadReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NetworkUtils.init(this);
        handler = new Handler();
        // The cache service may have made this channel already.
        AudioCacheSaver.createChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches below.
        final String action = intent != null ? intent.getAction() : null;
        // START only binds, so it does nothing here.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The new current track is played only when the playlist accepts the move; otherwise
            // the player is left as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the service is not restarted just to get a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared so that later calls to onPlaylistLoaded and onPlaylistExpanded find no service;
        // runnables already posted still hold this one.
        instance = null;
        // Also unregisters the load receiver, if there is one.
        setAutoPlay(false);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /** A fresh list from a playlist manager's worker thread: played when a download asked for it. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so an onDestroy in between cannot null it between the check and
        // the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted to the main thread, since this is called from a worker and the service state
            // is touched only on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Plays only while an auto-play is still armed for this very list id;
                    // otherwise the fresh list is ignored.
                    if (service.autoPlay && playlist.id != null && playlist.id.equals(service.autoPlayId)) {
                        // Disarming first drops the load receiver, so a late failure broadcast
                        // cannot report an error for a track that is now playing.
                        service.setAutoPlay(false);
                        service.setPlaylist(playlist);
                        service.play(service.autoPlayIndex);
                    }
                }
            });
        }
    }

    /** A list that had to be expanded was not fresh, so a download's request for it is dropped. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Matched by id alone; setAutoPlay(false) also unregisters the load receiver.
                    if (playlist.id != null && playlist.id.equals(service.autoPlayId)) {
                        service.setAutoPlay(false);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds this very instance and points its current index at the item in the player. Never plays. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The index moves only when the list's current item differs from the one playing, so a
        // list handed over mid-track points at that track.
        if (playlist != null && currentItem != null && !AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
            playlist.setCurrentIndex(playlist.indexOf(currentItem));
        }
    }

    /** Arms or drops a download's request to play once its list is loaded. */
    public void setAutoPlay(boolean on) {
        autoPlay = on;
        // Turning off unregisters the receiver; turning on registers nothing, since
        // requestPlaylist does that.
        if (!on && loadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The source is a network URL rather than an asset or a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Position, duration and title are known. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        // isPrepared guards the call, because Playing and Paused are set only while player holds a
        // prepared instance.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        // Example: a STREAM track that is playing gives -1 even though its player is prepared.
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** POSITION_CHANGED follows once the player has moved. */
    public void seekTo(int position) {
        if (isPrepared()) {
            // Ignored unless prepared; the seek is asynchronous and onSeekComplete reports it.
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list held these return OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Writes into the shared playlist, so screens holding it see the change.
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        // onStartCommand compares incoming actions against these strings.
        return "com.Tortera.hindiasongs.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.Tortera.hindiasongs.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.Tortera.hindiasongs.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.Tortera.hindiasongs.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.Tortera.hindiasongs.audio.action.NEXT";
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the asynchronous prepare finishes, so the track starts as soon as it is
        // ready.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** The next track as repeat and shuffle say; the end of the list stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETED lets the playlist apply repeat and shuffle; prepare is called directly, so
        // even a repeated track starts again from the beginning.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The position is read once the player has moved, so it is where the seek landed.
        broadcast(new Intent("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED")
                .putExtra("com.Tortera.hindiasongs.extra.SEEK_POSITION", getPosition()));
    }

    /**
     * A PLAY naming another list's id comes from a finished download: that list is loaded through
     * PLAYLIST_LOAD_INTENT and played by onPlaylistLoaded. Any other PLAY plays TRACK_INDEX, else
     * the current index, else startIndex.
     */
    private void play(Intent intent) {
        // -1 when the intent carries no TRACK_INDEX.
        int index = intent.getIntExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", -1);
        final String playlistId = intent.getStringExtra("com.Tortera.hindiasongs.extra.PLAYLIST_ID");
        // A PLAY that names the list already held is treated as an ordinary PLAY.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        // With no list held and no id to load, there is nothing to play.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with no TRACK_INDEX, no current track and startIndex 3, track 3 plays and
            // startIndex goes back to 0, so it applies only once.
            index = startIndex;
            startIndex = 0;
        }
        play(index);
    }

    /** Resumes when paused on that track, else plays it from the start. */
    private void play(int index) {
        final AudioItem item = playlist.getItem(index);
        // A null item leaves both the state and the index unchanged.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes only when paused on the same url; any other track, or the same one while
        // Playing, is prepared afresh from the start.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(item);
        }
    }

    /** Opens the item where it lives: an asset under the list's folder, a cached copy, a URL or a file. */
    private void prepare(AudioItem item) {
        if (player != null) {
            // Released before a new one is made, so only one player ever exists.
            player.release();
        }
        // Set before preparing, so fail() can name the track if setup throws.
        currentItem = item;
        streaming = false;
        nowPlayingText = item.title;
        // Preparing puts the service in the foreground with a notification built from
        // nowPlayingText, so the title must be set just above.
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED")
                .putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", playlist.getCurrentIndex()));
        player = new MediaPlayer();
        // The stream type has to be set before the player is prepared.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback with the screen off, which needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "songs" and url "a.mp3" open "songs/a.mp3"; an empty folder
                // means the url is the asset path itself.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed even when setDataSource throws.
                    fd.close();
                }
            } else if (item.isRemote()) {
                final String path = getCachedPath(item.url);
                // A cached copy is played from disk; only when there is none is the url streamed
                // and isStreaming true.
                streaming = path == null;
                player.setDataSource(streaming ? item.url : path);
            } else {
                // Anything that is neither an asset nor an http(s) url, such as a FILE path.
                player.setDataSource(item.url);
            }
            // Asynchronous: onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure, a missing asset included, stops playback and broadcasts ERROR.
            fail();
        }
    }

    /** The downloaded copy of a url in audio_cache.dat, or null. */
    private String getCachedPath(String url) {
        // Only the audio_cache.dat map is consulted, not other cache files AudioCacheUpdater may
        // write.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null) {
            final CacheItem cacheItem = cache.get(url);
            // Either pinned or DOWNLOADED qualifies, but the file must still exist on disk.
            if ((cacheItem.pinned || cacheItem.state == CacheItem.CacheState.DOWNLOADED) && new File(cacheItem.fileName).exists()) {
                return cacheItem.fileName;
            }
        }
        return null;
    }

    private void pause() {
        // Pausing in any other state, such as while Preparing, does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // A null player, as before the first track, is skipped.
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        // Stopped takes the service out of the foreground and removes its notification.
        setState(PlaybackState.Stopped);
        broadcast(new Intent("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    /** Stops, then reports the track, so the message stays on the screens after the Stopped state. */
    private void fail() {
        // Read before stop() clears currentItem.
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(title);
    }

    private void broadcastError(String title) {
        broadcast(new Intent("com.Tortera.hindiasongs.broadcast.ERROR")
                .putExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE", getString(R.string.audio_playback_error, title)));
    }

    /** Preparing brings the service to the foreground and Stopped takes it out. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Preparing) {
            // Each Preparing rebuilds the notification, so it shows the new title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // true removes the notification as well.
            stopForeground(true);
        }
        // PLAYER_TYPE always carries PlayerType.STREAM's ordinal, whatever the track.
        broadcast(new Intent("com.Tortera.hindiasongs.broadcast.STATE_CHANGED")
                .putExtra("com.Tortera.hindiasongs.extra.STATE", newState.name())
                .putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    /** Opens the list's screen, or the app when the list names none (as after an expansion). */
    private Notification buildNotification() {
        Intent intent;
        // ownerClassName names the screen to reopen, and the fromNotification extra marks that
        // launch.
        if (playlist.ownerClassName != null) {
            intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        return new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Shows the track's title, has its list loaded, and drops the request with an ERROR when the
     * playlist manager answers PLAYLIST_NOT_LOADED or ERROR.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Disarming first unregisters any receiver from an earlier request, so at most one is
        // registered.
        setAutoPlay(false);
        autoPlayId = playlistId;
        autoPlayIndex = index;
        setAutoPlay(true);
        final String title = intent.getStringExtra("com.Tortera.hindiasongs.extra.TITLE");
        if (title != null) {
            nowPlayingText = title;
            broadcast(new Intent("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT", nowPlayingText));
        }
        // The manager's broadcasts are named by this prefix; without it no load failure is
        // watched.
        final String prefix = intent.getStringExtra("com.Tortera.hindiasongs.extra.PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    // Either failure drops the request and reports the title carried by the PLAY.
                    setAutoPlay(false);
                    broadcastError(title != null ? title : "");
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
        }
        // The PLAY carries the intent that loads the list; sending it starts the load that ends in
        // onPlaylistLoaded.
        final PendingIntent loadIntent = intent.getParcelableExtra("com.Tortera.hindiasongs.extra.PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent is only logged, and the request stays armed.
                e.printStackTrace();
            }
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receiver filters that list it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
