/*
 * Saves an audio cache map to a private app file on a background worker and reports the outcome by
 * local broadcast. onCreate puts the service in the foreground before any intent is handled,
 * through enterForeground and createChannel, which the other services here also call.
 * onHandleIntent then looks up the map by the FILENAME extra, serialises it with writeFile and
 * sends SAVED or ERROR carrying the same filename. writeFile is static, so AudioCacheUpdater can
 * write a map it loaded itself in the same JSON form.
 */
package com.Tortera.hindiasongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService.putCache under FILENAME to that file and
 * broadcasts SAVED, or ERROR when there is no map or the write fails: one broadcast per start. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Differs from the id AudioCacheUpdater uses, so each service has its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver()
    {
        // The name labels the worker thread on which IntentService runs onHandleIntent.
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground on the "audio_cache" channel, which is created if absent.
     */
    static void enterForeground(Service service, int id)
    {
        // On API 26 and later a foreground notification needs an existing channel, so the channel
        // is made before the notification is built.
        createChannel(service);
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        // Each id gives its own ongoing notification, so callers pass distinct ids.
        service.startForeground(id, notification);
    }

    /** Creates the "audio_cache" notification channel (new in API 26) if it is absent. */
    static void createChannel(Context context)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 26 channels do not exist and nothing is done; the null check leaves an
        // existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null)
        {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Writes the map as {"items":[{"key","fileName","state","pinned","progress"}]}.
     */
    static void writeFile(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException
    {
        // One JSON object per entry, in the order entries() yields them.
        JSONArray items = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : cache.entries())
        {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("fileName", item.fileName);
            // Stored by enum name, so a reader can map it back with CacheState.valueOf.
            json.put("state", item.state.name());
            json.put("pinned", item.pinned);
            json.put("progress", item.progress);
            items.put(json);
        }
        // The whole text is built in memory before the file is opened, so a JSONException leaves
        // the old file untouched.
        String text = new JSONObject().put("items", items).toString();
        // MODE_PRIVATE replaces any existing content, and try-with-resources closes the stream
        // even when the write throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            // For a fresh CacheItem the entry holds fileName "", state "NONE", pinned false and
            // progress 0.
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Done before onHandleIntent runs, so the service is in the foreground while it writes.
        enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The same string names both the registered map and the file it is written to.
        String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
        // Null when no map is registered under this name, which ends in ERROR without touching the
        // file.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default; only a completed write changes it to SAVED.
        String result = "com.Tortera.hindiasongs.AudioCacheSaver.broadcast.ERROR";
        if (cache != null)
        {
            try
            {
                writeFile(this, filename, cache);
                result = "com.Tortera.hindiasongs.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e)
            {
                // The failure is only logged; the ERROR broadcast below is what callers see.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        // An intent with a category matches only filters that list it, so receivers must add
        // CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed so a receiver watching several files can tell which save
        // finished.
        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.FILENAME", filename);
        // Sent locally, so only this app's receivers get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
