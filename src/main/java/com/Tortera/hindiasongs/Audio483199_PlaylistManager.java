/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static getStatus helpers without binding to the service. A successful load or expand stores
 * its result in the static currentPlaylist, and later expand and save requests act on that
 * playlist, so one of those (or setCurrentPlaylist) must come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader and expander and stops the
 * service while onHandleIntent may still be working.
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

public class Audio483199_PlaylistManager extends IntentService {

    /**
     * Each action string selects one branch of onHandleIntent, except ACTION_CANCEL, which does
     * its work earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.action.CANCEL";
    /**
     * Extra keys carry request parameters in, and the filename, status name and playlist id out in
     * the broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Tortera.hindiasongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Dropping the final dot gives the SharedPreferences file name: lastIndexOf('.') finds the
     * trailing dot and substring(0, it) removes just that character.
     */
    private static final String KEY_PREFIX = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.broadcast.ERROR";

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last status written by setStatus; broadcastError and the not-loaded broadcast read
     * this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class sets cancelled back to false, so once it is set, this instance treats
     * every later load and expand as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which IntentService destroys once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The name passed to super names the worker thread.
     */
    public Audio483199_PlaylistManager() {  super("Audio483199_PlaylistManager");   }

    /**
     * Builds an explicit intent for this service with a max age of 0, which makes loadPlaylist
     * skip the age check. Without that extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, com.Tortera.hindiasongs.Audio483199_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read completes without failure and is fresh enough;
     * otherwise it returns null and records NOT_FOUND, STALE or ERROR_LOADING. Example: with
     * maxAgeMillis 86400000, a file saved 2 hours earlier has ageMillis 7200000 and is accepted,
     * while one saved 25 hours earlier becomes STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the read, so age is measured from the start of the
                // request, not after slow I/O.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled read no status is set here and null is returned; the caller
                // reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = currentTimeMillis - loader.timestamp;
                    // A timestamp later than now gives a negative age, which fails the check
                    // unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent
                        // decides whether to broadcast it or treat the request as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The saved playlist is too old. Discard it.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, including one
     * already destroyed. It gives UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctxWrapper.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix with its trailing dot, unlike the preferences file name derived from it.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Lets other code choose which playlist later expand and save requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader, which replaces the loader
     * field, and written out.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is recorded before the write so onDestroy sees it and leaves this loader alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a getStatus call right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so each caller runs setStatus first; every
     * call in this class does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, because every result path
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading the playlist, unless it is being saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel expanding the playlist.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is not stored in currentPlaylist or broadcast as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading was cancelled, don't perform further processing.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        // The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on whatever a prior load or setCurrentPlaylist left here. With
                // none, the outer else reports ERROR_EXPANDING with neither filename nor id.
                final Playlist targetPlaylist = getCurrentPlaylist();
                if (targetPlaylist != null) {
                    final String playlistId = targetPlaylist.id;
                    // The four ids name string-array resources whose elements are passed position
                    // by position to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The cancel flag is checked only once, before building. A cancel that arrives
                    // later is seen through expander.isCancelled below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylist.id);
                        return;
                    } else if (targetPlaylist != null) {
                        // Create a playlist expander object.
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
                            if (expander != null) {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);
                                expander.description = targetPlaylist.description;
                                expander.language = targetPlaylist.language;
                                expander.category = targetPlaylist.category;
                                expander.source = targetPlaylist.source;
                                // The expander copies the target's metadata and builds a new
                                // Playlist; the target object itself is not changed here.
                                playlist = expander.addTracks(urls, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel from the main thread during addTracks lands here even when build
                    // still returned a playlist, so that result is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new expanded copy, which also
                        // becomes currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist unless its input is rejected,
                // in which case ERROR_SAVING replaces it.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still inside an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading the playlist.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expanding the playlist.
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // Passing every intent, cancels included, to super queues it for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
