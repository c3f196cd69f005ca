/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step's status is kept in a field and
 * written to private shared preferences, so other components can query it through the static
 * helpers. A load reads a named file through a PlaylistLoader, rejects it when too old, and on
 * success makes it the static current playlist. An expand builds a new playlist from string-array
 * resources on top of that current playlist and can then save it, while a save writes the current
 * playlist to a file. Expand and save therefore need a prior successful load or a
 * setCurrentPlaylist call.
 */
package com.Tortera.hindiasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483494_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.Tortera.hindiasongs.Audio483494.PlaylistManager.";

    private static final String STATUS_KEY = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a prefix without the Audio483494 segment, so they cannot be built from
     * getActionPrefix(); senders and receivers must use these constants.
     */
    static final String EXTRA_FILENAME = "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.Tortera.hindiasongs.PlaylistManager.extra.STATUS";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives a single service instance within the process and is shared
     * with the static accessors at the end of the class.
     */
    private static Playlist currentPlaylist = null;

    public Audio483494_PlaylistManager() {
        super("Audio483494_PlaylistManager");
    }

    /**
     * A max age of 0L turns off the staleness check in load, so this intent accepts a file of any
     * age instead of the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio483494_PlaylistManager.ACTION_LOAD, null, context, Audio483494_PlaylistManager.class);
        intent.putExtra(Audio483494_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio483494_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every later broadcast can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 60*60*24*1000 = 86,400,000 ms, which is
                // one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L*60L*24L*1000L);

                // A null filename produces an error broadcast with no filename extra, while an
                // empty one is echoed back.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = load(filename, maxAge);
                    // Cancellation is checked after load returns, so it takes precedence over both
                    // the loaded and the not-loaded outcomes.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist is replaced only on a successful load,
                            // so a failed load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The broadcast carries the status that load left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final String noFilename = null;
                // Reading the static field into a local keeps the source fixed even if
                // setCurrentPlaylist is called during the expansion.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String sourcePlaylistId = source.id;
                    // Absent ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four resource ids.
                    final int destFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int destTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int destDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int destTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saving off. A null filename keeps the flag, but
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expanded
                    // broadcast.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources r = this.getResources();
                        if (r != null) {
                            // A new expander replaces the field for each request, so a cancel
                            // handled in onStartCommand reaches the expander that is currently
                            // working.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                final String[] destFiles = r.getStringArray(destFilesResId);
                                final String[] destTitles = r.getStringArray(destTitlesResId);
                                final String[] destDescriptions = r.getStringArray(destDescriptionsResId);
                                final String[] destTrackTypes = r.getStringArray(destTrackTypesResId);

                                // The expanded playlist inherits description, language, category and
                                // source from the source.
                                expander.description = source.description;
                                expander.language = source.language;
                                expander.category = source.category;
                                expander.source = source.source;

                                // The inherited metadata is set before build() so that the built
                                // playlist carries it.
                                playlist = expander.addTracks(destFiles, destTitles, destDescriptions, destTrackTypes).build();
                            }
                        }
                    }

                    // An expander that was cancelled while adding tracks or building discards its
                    // result, even when a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(noFilename, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the broadcast, so receivers reacting to
                        // the broadcast find the service already updated.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the expanded broadcast, so receivers see EXPANDED
                        // first and then either SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(noFilename, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist is passed through unchanged, and savePlaylist turns it
                // into ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel received - this will be handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so setting these
            // flags can stop work already running on the worker thread; stopSelf then leads to
            // onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // super queues every intent, cancel ones included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, because savePlaylist reuses the
        // loader field to write the file.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The current time is taken before reading, so the time spent loading does not count toward
     * the age. With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the limit
     * and the result is STALE and null. A timestamp in the future gives a negative age, which is
     * also treated as STALE.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // The failure status is recorded before returning null, so the caller's not-loaded
                // broadcast reports ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // a max age of zero or less disables the staleness check
                final long lastModifiedAge = currentTimeMillis - loader.timestamp;
                if (maxAgeMillisecs > 0L) {
                    if (lastModifiedAge < 0 || lastModifiedAge > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                final Playlist playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Only a completed write broadcasts SAVED; every other path falls through to ERROR_SAVING and
     * an error broadcast. A null playlist or a null or empty filename is rejected without any
     * attempt to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced with one wrapping the playlist, which is why onDestroy
            // avoids cancelling the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * commit() writes synchronously, so the static status helpers see the new value as soon as
     * this returns, even from another component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.Tortera.hindiasongs.Audio483494.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first; every call site in
     * this class does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A missing key yields UNKNOWN. A stored name is only ever written by setStatus from
     * status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences("com.Tortera.hindiasongs.Audio483494.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusName = (prefs.contains(STATUS_KEY) ? prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running service instance, given any Context wrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other components supply the source for a later expand or save without loading a file
     * first.
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
