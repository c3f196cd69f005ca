/*
 * Handles one cache file per intent on the IntentService worker thread, so requests run one at a
 * time and the service stops itself when its queue is empty. The static readFile needs only a
 * Context and does the parsing, while onHandleIntent registers the result and reports the outcome.
 * A failed read registers nothing.
 */
package com.Tortera.hindiasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Tortera.hindiasongs.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Loads a cache file from the app files folder and registers its map with
 * AudioCacheService.putCache under the file name before it broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR. Each broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        // The name labels the worker thread.
        super("AudioCacheLoader");
    }

    /**
     * Reads a file of the form {"items":[{"key","fileName","state","pinned","progress"}]}. An
     * unknown state reads as NONE.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException
    {
        StringBuilder text = new StringBuilder();
        // Try-with-resources closes both streams even when reading throws; the bytes are decoded
        // as UTF-8.
        try (InputStream in = context.openFileInput(filename); Reader reader = new InputStreamReader(in, "UTF-8"))
        {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) text.append(buffer, 0, n);
        }
        // A file without an items array throws JSONException here, and the load then fails as a
        // whole.
        JSONArray items = new JSONObject(text.toString()).getJSONArray("items");
        AudioCacheMap cache = new AudioCacheMap(null);
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            // Missing fields fall back to defaults: fileName to an empty string, pinned to false,
            // progress to 0.
            item.fileName = json.optString("fileName", "");
            try
            {
                // A missing state also ends as NONE, because optString then returns an empty
                // string that valueOf rejects.
                item.state = CacheState.valueOf(json.optString("state"));
            }
            catch (IllegalArgumentException e)
            {
                item.state = CacheState.NONE;
            }
            item.pinned = json.optBoolean("pinned");
            item.progress = json.optInt("progress");
            // getString throws on a missing key, which fails the whole file; a duplicate key keeps
            // the later item, and put drops empty keys.
            cache.put(json.getString("key"), item);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.Tortera.hindiasongs.extra.FILENAME");
        String result;
        try
        {
            // putCache runs only when the whole file parsed, so a failed load leaves any map
            // already registered for this name unchanged.
            AudioCacheService.putCache(filename, readFile(this, filename));
            result = "com.Tortera.hindiasongs.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            // This must be caught before the IOException clause, since FileNotFoundException is a
            // subclass; that is how a missing file is told apart from an unreadable one.
            result = "com.Tortera.hindiasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
            result = "com.Tortera.hindiasongs.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(result);
        // LocalBroadcastManager matches categories like other intent filters, so a receiver's
        // filter must include CATEGORY_DEFAULT to get this broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.FILENAME", filename);
        // The flag is only echoed back, false when absent; nothing here acts on it.
        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Tortera.hindiasongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
