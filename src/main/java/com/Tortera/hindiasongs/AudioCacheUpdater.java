/*
 * Marks one key of a named cache map as downloaded and pinned with its file path, then writes the
 * map back to disk on a background worker. It takes the registered map when there is one;
 * otherwise it reads the file, or starts an empty map when no file exists, so the update works
 * whether or not that cache is loaded. The result goes out as a local broadcast, and
 * AudioCacheSaver supplies the foreground notification and the JSON format.
 */
package com.Tortera.hindiasongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Tortera.hindiasongs.CacheItem.CacheState;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), saves that file and broadcasts SAVED
 * with all incoming extras, or ERROR with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Differs from AudioCacheSaver's id, so both notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // In the foreground before the first intent is handled, as in AudioCacheSaver.
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Tortera.hindiasongs.extra.KEY");
        String path = intent.getStringExtra("com.Tortera.hindiasongs.extra.PATH");
        // Starts as SAVED; the catch switches the action to ERROR.
        Intent broadcastIntent = new Intent("com.Tortera.hindiasongs.AudioCacheUpdater.broadcast.SAVED");
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                // A file not written yet starts empty.
                cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.readFile(this, filename) : new AudioCacheMap(null);
            }
            // Path, pin and DOWNLOADED are all set before the write, so the file gets them
            // together.
            cache.setPath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, cache);
            // Copies every extra the caller sent, so receivers get the filename, key and path
            // back.
            broadcastIntent.putExtras(intent.getExtras());
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
            broadcastIntent.setAction("com.Tortera.hindiasongs.AudioCacheUpdater.broadcast.ERROR");
            // On failure only the key is passed back, not the path or filename.
            broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.KEY", key);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
