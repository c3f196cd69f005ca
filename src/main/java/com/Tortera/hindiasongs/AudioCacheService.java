/*
 * Runs a background service that keeps one AudioCacheMap of audio download entries as the live
 * map, tied to the cache file named by currentFilename. It starts FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater to fetch audio and to read or write
 * cache files. Their outcomes come back as local broadcasts to four inner receivers registered in
 * onCreate; these update entry states and announce them again as AudioCache broadcasts. Clients
 * reach the same operations through the binder or through action intents in onStartCommand. A
 * count of active download requests keeps the service in the foreground with a progress
 * notification, and when the count falls to zero the live map is saved if it changed. Maps pass
 * between runs through a static table keyed by cache filename: putCache fills it before a save
 * starts, and getCache reads it after a load.
 */
package com.Tortera.hindiasongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Tortera.hindiasongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public operations act on the map that is current when they are called, and they do nothing
 * or return an empty value once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Each receiver field is null while its receiver is unregistered. onCreate registers a
     * receiver only when its field is null, and onDestroy unregisters it and clears the field, so
     * a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * currentFilename names the cache file the live map belongs to. loadingFilename and
     * savingFilename hold the file of the one primary load and the one save being followed, or the
     * empty string when there is none; they drop repeat requests for the same file and make the
     * receivers ignore results for any other file.
     */
    private String currentFilename, loadingFilename, savingFilename;
    /**
     * Name of a cache file to load as soon as the running save ends, whether it succeeds, is
     * cancelled or fails; it is empty when nothing is waiting.
     */
    private String queuedFilename;

    /**
     * Static, so it outlives a single service instance within the process; it is created on the
     * first putCache and keyed by cache filename. ConcurrentHashMap takes no null keys or values,
     * and putCache filters both out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The live map that every item operation uses. It is replaced when another file is opened or a
     * secondary file is merged in, and it is null after onDestroy.
     */
    private AudioCacheMap cache;
    /**
     * Dirty tracking by timestamp: any status change stamps lastChangeTime, and a SAVED broadcast
     * for the file being saved stamps lastSaveTime with the time that save started.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * URIs handed to FileDownloader, or reported as downloading, that have no final result yet.
     * The set is kept null instead of empty: every removal resets it to null when it empties, and
     * isPending treats null as not pending.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of startDownload requests holding the foreground notification. Each request for a URI
     * not already pending adds one, and each ending of a pending download takes one away.
     */
    private int activeDownloads;
    /**
     * Assigned in onCreate, and every broadcast method uses it, so none of them may run before
     * onCreate. Local broadcasts reach only receivers inside this process.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Optional callback told of each status change after the STATUS_CHANGE broadcast has been
     * sent; it is skipped while null.
     */
    private StatusListener listener;
    /**
     * Both listeners are built once and attached to whichever map becomes current, so a swapped-in
     * map still reports deletions and status changes through this service.
     */
    private StatusListener cacheStatusListener;
    private AudioCacheMap.DeleteListener cacheDeleteListener;

    /**
     * The first map receives only the delete listener. onCreate sets its status listener later,
     * once localBroadcast exists, because the status listener sends through it.
     */
    public AudioCacheService()
    {
        // Empty names let the later equality and length checks treat "no file chosen" as the empty
        // name.
        currentFilename = queuedFilename = "";
        // A successful deletion sends a DELETED broadcast; a failed one sends an ERROR broadcast
        // whose message names the path.
        cacheDeleteListener = (fromUri, toPath, success) ->
        {
            if (success) broadcastDeleted(fromUri, toPath);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        };
        cache = new AudioCacheMap(cacheDeleteListener);
        cacheStatusListener = (fromUri, newStatus) ->
        {
            // Any status change makes hasUnsavedChanges() true until a save started after it is
            // confirmed by SAVED.
            lastChangeTime = System.currentTimeMillis();
            // Announces the new state by its enum name, with the entry key sent as the FILE extra.
            Intent intent = new Intent();
            intent.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Tortera.hindiasongs.extra.STATUS", newStatus.name());
            intent.putExtra("com.Tortera.hindiasongs.extra.FILE", fromUri);
            localBroadcast.sendBroadcast(intent);

            if (listener != null)
            {
                listener.onStatusChanged(fromUri, newStatus);
            }
        };
    }

    /**
     * Stores a map under a cache filename, or removes the entry when newCache is null; a null or
     * empty key is ignored. Example: putCache with key a and map m, then key a and null, leaves no
     * entry for a, while an empty key with map m changes nothing.
     */
    public static void putCache(String key, AudioCacheMap newCache)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (newCache != null)
                {
                    cacheMaps.put(key, newCache);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been stored, or when the key is
     * absent; openFile treats null as meaning the file still has to be loaded.
     */
    public static AudioCacheMap getCache(String key)
    {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cacheMaps != null)
        {
            result = cacheMaps.get(key);
        }
        return result;
    }

    /**
     * Starts a save of the live map under currentFilename only when a change is newer than the
     * last confirmed save. startSaver still skips it when currentFilename is empty or that file is
     * already being saved.
     */
    private void saveCurrent()
    {
        if (hasUnsavedChanges())
        {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sets the flag notfound_ plus the filename in the private preferences file AudioCacheService;
     * loadIfNeeded reads the same key and never loads a flagged file again. Null or empty names
     * are ignored, and apply writes the change to disk in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        int length = 0;
        if (filename != null) length = filename.length();
        if (length <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Publishes the map under the filename before starting AudioCacheSaver, then records
     * savingFilename so a second save of the same file is dropped until SAVED, CANCELLED or ERROR
     * clears it. Example: a change at time 100, a save started at 150, another change at 160, then
     * SAVED sets lastSaveTime to 150, which is below 160, so the later change stays unsaved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        int length = 0;
        if (filename != null) length = filename.length();
        if (length <= 0 || cacheMap == null || filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cacheMap);
        intent.putExtra("com.Tortera.hindiasongs.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map for filename current. With no map stored under that name, it creates an empty
     * one with both listeners, stores it and starts the loader; AudioCacheLoaderReceiver later
     * calls this again with mergeCurrent true. With a stored map, it rewires both listeners to
     * this service and, when asked and the maps differ, calls mergeFrom on the stored map with the
     * old live map as argument.
     */
    private void openFile(String filename, boolean mergeCurrent)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            cache = new AudioCacheMap(cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            loadFile(filename);
        }
        else
        {
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = cacheStatusListener;
            if (mergeCurrent && cache != null && newCache != cache)
            {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // The name switches even while a freshly created map is still empty; the primary LOADED
        // handler acts only on a file equal to this name.
        currentFilename = filename;
    }

    /**
     * Both times start at 0, so nothing counts as unsaved until the first status change, and equal
     * times count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * One builder is created lazily and reused for both the preparing and the progress
     * notifications. Its channel id audio_cache matches the channel made in onCreate, and
     * setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the live map under the given name, whichever file it was loaded from, so SAVE_CACHE
     * can write the current entries into a file named in the intent.
     */
    private void saveFile(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Creates the set on first use; adding a URI already present changes nothing, so a URI counts
     * once however often it is tracked.
     */
    private void trackPending(String fromUri)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message, for cases with no message
     * to pass on.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.hindiasongs.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for a primary load; empty names and a name already loading are
     * skipped. loadingFilename stays set until LOADED for the current file, CANCELLED,
     * FILE_NOT_FOUND or ERROR clears it, and a queued name leaves the queue once its load starts.
     */
    final void loadFile(String filename)
    {
        int length = 0;
        if (filename != null) length = filename.length();
        if (length <= 0 || filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Tortera.hindiasongs.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) queuedFilename = "";
    }

    /**
     * These setters forward to the live map and do nothing once onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheState newState)
    {
        if (cache != null)
        {
            cache.setStatus(key, newState);
        }
    }

    /**
     * Announces a finished download with its source URI and target path. It is sent for the live
     * map directly, and for other files after AudioCacheUpdater has saved them.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.Tortera.hindiasongs.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean pinned)
    {
        if (cache != null)
        {
            cache.setPinned(key, pinned);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk and force is
     * off, or when the download has been handed to FileDownloader. Returns false for a null or
     * empty URI, no live map, or no network. Example: for a file already cached, the count goes
     * from 0 to 1, ALREADY_IN_CACHE is sent, releaseUnqueued brings the count back to 0 and
     * removes the notification.
     */
    public final boolean startDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean found = true;
        if (!isPending(fromUri))
        {
            found = false;

            // The service enters the foreground before any check, with empty text; PROGRESS
            // updates later replace this notification under the same id.
            Notification preparing = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, preparing);

            if (cache != null && fromUri != null && fromUri.length() > 0)
            {
                boolean cached = false;
                // A known entry whose file still exists is marked READY and reported as
                // ALREADY_IN_CACHE. A known entry whose file is gone, or any request with force
                // set, falls through to a new download.
                if (!force && cache.contains(fromUri))
                {
                    String toPath = cache.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists())
                    {
                        cache.setStatus(fromUri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
                        intent.putExtra("com.Tortera.hindiasongs.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(intent);
                        cached = true;
                        found = true;
                    }
                }
                if (!cached)
                {
                    // Without a connection the request gives its count back and returns false
                    // before the entry is touched.
                    if (!NetworkUtils.isConnected()) { releaseUnqueued(fromUri); return false; }
                    cache.setStatus(fromUri, CacheState.QUEUED);
                    // Creates the cache directory and any missing parent directories.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    // The built path is stored on the entry first and then read back for the
                    // TO_PATH extra, so the downloader writes to the path the map records.
                    String toPath = cache.buildPath(fromUri);
                    cache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.Tortera.hindiasongs.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.Tortera.hindiasongs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", autoplay);
                    // Tags the request with the cache file that is current now. When results
                    // arrive, the receiver compares this tag with currentFilename to decide
                    // whether the live map or AudioCacheUpdater records the download.
                    intent.putExtra("com.Tortera.hindiasongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.Tortera.hindiasongs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        intent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is sent as false, and text/html is listed as a MIME type the
                    // downloader is to refuse.
                    intent.putExtra("com.Tortera.hindiasongs.extra.OVERWRITE", false);
                    ArrayList<String> unacceptibleMimeTypes = new ArrayList<>();
                    unacceptibleMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.Tortera.hindiasongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptibleMimeTypes);
                    startService(intent);
                    found = true;
                    // Tracking the URI makes the releaseUnqueued call below keep the count. A
                    // later DOWNLOADED, CANCELLED or ERROR result then releases it.
                    trackPending(fromUri);
                }
            }
            releaseUnqueued(fromUri);
        }
        return found;
    }

    /** A request that queued no download gives its count back; at 0 the notification goes. */
    private void releaseUnqueued(String fromUri)
    {
        if (!isPending(fromUri) && --activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Announces a removed download file with its URI and path; both the map's delete listener and
     * deleteCachedFile use it.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.Tortera.hindiasongs.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Starts a merge-and-delete load of a secondary cache file, unless it is the current file or
     * has been flagged as not found; the name must be non-null. This load leaves loadingFilename
     * alone, so it neither blocks a primary load nor is blocked by one. Its results marked
     * MERGE_AND_DELETE take the secondary branches of AudioCacheLoaderReceiver.
     */
    public final void loadIfNeeded(String filename)
    {
        if (filename.length() > 0)
        {
            int length = filename.length();
            boolean notFound = false;
            if (length > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Tortera.hindiasongs.extra.FILENAME", filename);
                intent.putExtra("com.Tortera.hindiasongs.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * ERROR broadcast carrying a readable message and the entry or file it concerns.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Tortera.hindiasongs.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Switches the live map to another cache file; the name must be non-null, and an empty name or
     * the current name does nothing. When no file is current yet, the new file is opened with
     * merging, so entries gathered before any file was chosen join it. Otherwise the old map is
     * saved under its own name and the new file is opened without merging. With no live map, the
     * file is opened directly.
     */
    public final void selectFile(String filename)
    {
        if (filename.length() <= 0) return;

        if (cache != null)
        {
            if (filename.equals(currentFilename))
            {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0)
            {
                openFile(filename, true);
                return;
            }
            putCache(currentFilename, cache);
            saveFile(currentFilename);
        }
        openFile(filename, false);
    }

    /**
     * A null set or a null URI counts as not pending.
     */
    final boolean isPending(String uri)
    {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Queues a plain download: no force, no autoplay and no PendingIntent.
     */
    public final boolean queueDownload(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only entries that are QUEUED or DOWNLOADING get a CANCEL request. The downloader's CANCELLED
     * broadcast then sets the state and releases the count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheState state = cache.getStatus(fromUri);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.Tortera.hindiasongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
            intent.putExtra("com.Tortera.hindiasongs.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.Tortera.hindiasongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false with no live map, an empty URI, no network connection, or an unknown URI;
     * otherwise it returns true. An existing file is removed later by a FileDeleteTask, which
     * reports a failure through an ERROR broadcast. An entry with no path returns true and is left
     * unchanged.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isConnected()) return false;
        if (!cache.contains(fromUri)) return false;
        final String path = cache.getPath(fromUri);
        if (path == null || path.length() <= 0)
        {
            return true; // Nothing to delete
        }
        File f = new File(path);
        if (f.exists())
        {
            // When the delete succeeds, the entry is unpinned, set to READY and announced as
            // DELETED; the callback uses whatever map the cache field holds when it runs.
            FileDeleteTask.DeleteCallback callback = (boolean result) ->
            {
                if (result)
                {
                    cache.setPinned(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                    broadcastDeleted(fromUri, path);
                }
                else
                {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            };
            FileDeleteTask task = new FileDeleteTask(callback);
            task.execute(path);
        }
        else
        {
            // A file that is already gone needs no task: the entry is unpinned and set to READY at
            // once, without a DELETED broadcast.
            cache.setPinned(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
        }
        return true;
    }

    /**
     * These read accessors fall back to an empty item, false, or an empty path when no live map
     * exists.
     */
    public final CacheItem getItem(String key)
    {
        if (cache != null) return cache.get(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(String key)
    {
        if (cache != null) return cache.has(key);
        return false;
    }

    public final boolean isInCache(String key)
    {
        if (cache != null) return cache.contains(key);
        return false;
    }

    public final String getItemPath(String key)
    {
        if (cache != null) return cache.getPath(key);
        return "";
    }

    /**
     * Announces that a cache file has been loaded into the live map or merged into it.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.hindiasongs.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Announces a cancelled load or save, named by its cache file.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.hindiasongs.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service, through which clients call the
     * CacheController methods.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters here. localBroadcast and NetworkUtils are set up before anything can broadcast
     * or check connectivity, the notification channel exists before startForeground posts to it,
     * and the status listener is attached only after localBroadcast is ready.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels are new in API 26 (and not a part of the support libraries).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the EMPTY_CACHE constant, is replaced with a fresh map before the
        // listener is set, so the listener never lands on that constant.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
        {
            cache = new AudioCacheMap(cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Tortera.hindiasongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Tortera.hindiasongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Tortera.hindiasongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Tortera.hindiasongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Registering the saver receiver resets savingFilename, so no save counts as running in
        // this instance.
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Tortera.hindiasongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Tortera.hindiasongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Likewise, registering the loader receiver resets loadingFilename, so no primary load
        // counts as running.
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Tortera.hindiasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Tortera.hindiasongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Tortera.hindiasongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Results of AudioCacheUpdater runs for downloads whose cache file was not current when
        // they finished.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Tortera.hindiasongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Tortera.hindiasongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, and savingFilename is cleared, so saveCurrent below is not
     * skipped as a repeat of a save still running; its outcome no longer reaches this instance.
     * The listeners are then detached, since the map may still sit in the static table, and cache
     * becomes null so the public methods stop acting on it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; the intent and its action must be non-null. START and
     * SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to the
     * current filename when no name is given, and with neither name the called methods ignore the
     * request. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless more start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals("com.Tortera.hindiasongs.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.Tortera.hindiasongs.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, a save runs only when there are unsaved changes; without
            // it, the map is saved even when unchanged.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Tortera.hindiasongs.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !hasUnsavedChanges())
            {
                // Do nothing
            }
            else
            {
                saveFile(filename);
            }
        }
        else if (action.equals("com.Tortera.hindiasongs.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        }
        else if (action.equals("com.Tortera.hindiasongs.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE maps to force, so a set flag downloads again even a file already on disk.
            String fromUri = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Tortera.hindiasongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Tortera.hindiasongs.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Turns FileDownloader broadcasts into cache updates. An event changes the live map only when
     * its download was started for the current file or the map already holds the URI; a finished
     * download tagged with a file that is not current is also handed to AudioCacheUpdater.
     * Whenever a pending download ends, the count drops, and at zero the map is saved and the
     * notification removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean hadPending = false;
            boolean forCurrentFile = false;
            String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.AUDIO_CACHE_FILENAME");
            // forCurrentFile is true exactly when the download was started for the cache file that is
            // current now.
            if (filename != null && filename.equals(currentFilename))
            {
                forCurrentFile = true;
            }

            if ("com.Tortera.hindiasongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
                int length = 0;
                if (fromUri != null) length = fromUri.length();
                if (length > 0)
                {
                    // Marks the entry DOWNLOADING and tracks it as pending even if this instance
                    // never queued it, then announces it again as an AudioCache DOWNLOADING
                    // broadcast.
                    if (forCurrentFile || cache.has(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.Tortera.hindiasongs.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheState.DOWNLOADING);
                        trackPending(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
                        i.putExtra("com.Tortera.hindiasongs.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(i);
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
                int length = 0;
                if (fromUri != null) length = fromUri.length();
                if (length > 0)
                {
                    if (forCurrentFile || cache.has(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.Tortera.hindiasongs.extra.TO_PATH");
                        // A finished download is pinned and set to DOWNLOADED. If autoplay was
                        // requested, its PendingIntent is fired, and a PendingIntent that was
                        // cancelled is ignored.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Read before the removal below, which would make isPending false; a
                        // download for the current file counts as pending even when it is not in
                        // the set.
                        boolean isPending = forCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        hadPending = isPending;
                    }
                    // A download tagged with a file that is not current goes into that file
                    // through AudioCacheUpdater, even when the live map was updated above. The
                    // updater gets all original extras plus the file name, key and path, and its
                    // SAVED broadcast later announces the download. A missing file name, URI or
                    // path skips this hand-off.
                    if (!forCurrentFile)
                    {
                        String toPath = intent.getStringExtra("com.Tortera.hindiasongs.extra.TO_PATH");
                        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())
                        {
                            ;
                        }
                        else
                        {
                            Intent i = new Intent("com.Tortera.hindiasongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.Tortera.hindiasongs.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.Tortera.hindiasongs.extra.KEY", fromUri);
                            i.putExtra("com.Tortera.hindiasongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
                int length = 0;
                if (fromUri != null) length = fromUri.length();
                if (length > 0)
                {
                    if (forCurrentFile || cache.has(fromUri))
                    {
                        long progress = intent.getLongExtra("com.Tortera.hindiasongs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Tortera.hindiasongs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.Tortera.hindiasongs.extra.TO_PATH");
                        if (toPath == null) toPath = "";
                        // Shows only the last path segment: a TO_PATH of /cache/a/song.mp3 gives
                        // song.mp3. A path with only backslashes splits on the last backslash, and
                        // a path with neither separator is shown whole. The byte counts default to
                        // 0 when absent.
                        int i = toPath.lastIndexOf('/');

                        if (i < 0) i = toPath.lastIndexOf('\\');
                        if (i >= 0) toPath = toPath.substring(i + 1);

                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces that
                        // notification, so progress updates one notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
                int length = 0;
                if (fromUri != null) length = fromUri.length();
                if (length > 0)
                {
                    // The live map records the cancellation only for the current file or for a URI
                    // it already holds.
                    if (forCurrentFile || cache.has(fromUri))
                    {
                        cache.setStatus(fromUri, CacheState.CANCELLED);
                    }
                    // A download for a file that is no longer current releases its count too.
                    if (forCurrentFile || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        hadPending = true;
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
                int length = 0;
                if (fromUri != null) length = fromUri.length();
                if (length > 0)
                {
                    if (forCurrentFile || cache.has(fromUri))
                    {
                        cache.setStatus(fromUri, CacheState.ERROR);
                        // A message from the downloader is passed on without a FILE extra; with no
                        // message, the generic broadcastError is sent.
                        String errorMessage = intent.getStringExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent i = new Intent();
                            i.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcast.sendBroadcast(i);
                        }
                        else
                        {
                            broadcastError();
                        }
                    }
                    // A download for a file that is no longer current releases its count too.
                    if (forCurrentFile || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        hadPending = true;
                    }
                }
            }

            // Each ended pending download gives back one count, and at zero the map is saved if it
            // changed and the notification removed. Example: two queued downloads give a count of
            // 2; the first DOWNLOADED leaves 1 and keeps the notification, and the second reaches
            // 0.
            if (hadPending)
            {
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Follows the save started by startSaver and ignores results for any file other than
     * savingFilename. Each accepted outcome clears savingFilename, so the next save of that file
     * can start, and then loads any file waiting in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.Tortera.hindiasongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only SAVED moves lastSaveTime, and it moves it to this save's start time, so
                    // changes made while the save ran stay unsaved. After CANCELLED or ERROR the
                    // changes also stay unsaved, and the next saveCurrent tries again.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.Tortera.hindiasongs.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.Tortera.hindiasongs.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(i);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        // Cleared here as well, because loadFile returns early for a name that is
                        // already loading and then leaves the queue untouched.
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Results marked MERGE_AND_DELETE come from loadIfNeeded
     * and fold a secondary file into the live map. The other results are primary loads: LOADED
     * counts only for the current file, and CANCELLED, FILE_NOT_FOUND and ERROR count only for
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.Tortera.hindiasongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.Tortera.hindiasongs.extra.MERGE_AND_DELETE", false))
                    {
                        // Secondary -- merge cache into current and mark "not found" so it won't get read again
                        boolean handled = false;
                        int length = filename.length();
                        // A secondary load that names the current file, or whose map is not found
                        // under its name, is ignored and sends no LOADED broadcast.
                        if (length > 0 && !filename.equals(currentFilename))
                        {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null)
                            {
                                newCache.deleteListener = cacheDeleteListener;
                                newCache.statusListener = cacheStatusListener;
                                // The loaded map absorbs the live one through mergeFrom, becomes
                                // the live map, and is stored under the current name. An empty
                                // current name leaves it unstored, since putCache ignores empty
                                // keys.
                                if (newCache != cache && cache != null)
                                {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                putCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and a delete task is started only for a file
                                // that exists there.
                                File f = getFileStreamPath(filename);
                                String alternatePath = f.getAbsolutePath();
                                if (f.exists())
                                {
                                    // Delete the merged file
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean result)
                                        {
                                            // do nothing
                                        }
                                    });
                                    task.execute(alternatePath);
                                }
                                // The not-found flag and the removal from the table keep this name
                                // from being found again by loadIfNeeded or getCache.
                                markNotFound(AudioCacheService.this, filename);
                                handled = true;
                                if (cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        // Only a completed merge stamps a change, so the merged entries count as
                        // unsaved and reach the current file on the next save; it is then
                        // announced as LOADED.
                        if (handled)
                        {
                            // Merge and delete complete
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // Primary; currentFilename set, open the file
                        openFile(filename, true); // give current items to cache (for merging)
                        // The loaded file no longer waits in the queue, and stamping a change
                        // makes the merged entries unsaved so they are written back. A LOADED
                        // result for a file that is not current is ignored.
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
                // Only the primary load being tracked is announced as cancelled.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.Tortera.hindiasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
                // A secondary file that does not exist is flagged, so loadIfNeeded stops asking
                // for it; a missing primary file is reported as an error.
                if (intent.getBooleanExtra("com.Tortera.hindiasongs.extra.MERGE_AND_DELETE", false))
                {
                    // Secondary -- mark "not found" so it won't get read again
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.Tortera.hindiasongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
                // Errors in a secondary load are dropped without flagging the file, so a later
                // loadIfNeeded tries it again.
                if (!intent.getBooleanExtra("com.Tortera.hindiasongs.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads whose cache file was not current when they ended, after AudioCacheUpdater
     * has written them into that file. SAVED fires any autoplay PendingIntent and announces the
     * download whether or not the key was pending. SAVED, CANCELLED and ERROR release the count
     * only for a key still pending, so a key already released by FileDownloaderReceiver is not
     * counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.Tortera.hindiasongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.Tortera.hindiasongs.extra.KEY");
                int length = 0;
                if (key != null) length = key.length();
                if (length > 0)
                {
                    String toPath = intent.getStringExtra("com.Tortera.hindiasongs.extra.PATH");

                    if (intent.getBooleanExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    boolean hadPending = false;
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        hadPending = true;
                    }
                    else
                    {
                        broadcastDownloaded(key, toPath);
                    }

                    if (hadPending)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.Tortera.hindiasongs.extra.KEY");
                int length = 0;
                if (key != null) length = key.length();
                // CANCELLED and ERROR from the updater only release the count; they send no
                // broadcast and leave the live map unchanged.
                if (length > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.Tortera.hindiasongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.Tortera.hindiasongs.extra.KEY");
                int length = 0;
                if (key != null) length = key.length();
                if (length > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
