/*
 * Concurrent map from audio URL to a mutable CacheItem. Readers get the live item or an empty
 * placeholder, setters create entries on demand and change them in place, and statusListener hears
 * real status changes. The loader fills the map through put, and mergeFrom combines two maps by
 * sharing their item objects.
 */
package com.Tortera.hindiasongs;

import android.content.Context;
import android.webkit.URLUtil;

import com.Tortera.hindiasongs.CacheItem.CacheState;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by key (the audio URL). Null or empty keys are ignored. Setting the status, pinned flag,
 * progress or path of an unknown key creates its entry.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    /** Stored for the owner; the map itself never deletes files. */
    public DeleteListener deleteListener;
    /** Called only when a status really changes. */
    public StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private static boolean isKey(String key)
    {
        return key != null && key.length() > 0;
    }

    /**
     * Get-or-create: when two threads race, putIfAbsent keeps the first insert and both get that
     * same object, so no update goes to a discarded copy.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(key, item);
            if (old != null) item = old;
        }
        return item;
    }

    public boolean has(String key)
    {
        // True for any entry, even one without a file name yet; contains also needs a file name.
        return isKey(key) && items.containsKey(key);
    }

    /** True when the key has an entry with a file name. */
    public boolean contains(String key)
    {
        return get(key).fileName.length() > 0;
    }

    /** The live item, or an empty one for an unknown key. */
    public CacheItem get(String key)
    {
        // Null and empty keys are never looked up, since ConcurrentHashMap.get throws on a null
        // key.
        CacheItem item = isKey(key) ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getStatus(String key)
    {
        return get(key).state;
    }

    public void setStatus(String key, CacheState state)
    {
        if (!isKey(key)) return;
        CacheItem item = item(key);
        // Setting the same state twice notifies once, and a new entry whose default state already
        // equals state gives no notification at all.
        if (item.state != state)
        {
            item.state = state;
            if (statusListener != null) statusListener.onStatusChanged(key, state);
        }
    }

    public void setPinned(String key, boolean pinned)
    {
        if (isKey(key)) item(key).pinned = pinned;
    }

    public void setProgress(String key, int progress)
    {
        if (isKey(key)) item(key).progress = progress;
    }

    public void setPath(String key, String path)
    {
        if (isKey(key)) item(key).fileName = path;
    }

    /**
     * The key's file name; else the argument itself when it is an absolute path, as callers may
     * pass a file name; else "".
     */
    public String getPath(String key)
    {
        String path = get(key).fileName;
        if (path.length() > 0) return path;
        // For example, an unknown key /data/a.mp3 is returned as it is, while an unknown a.mp3 is
        // not absolute and gives an empty string.
        if (key != null && new File(key).isAbsolute()) return key;
        return "";
    }

    /** The folder downloads go to, or "" before NetworkUtils has a context. */
    public String getDirectory()
    {
        Context context = NetworkUtils.getContext();
        if (context == null) return "";
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when getExternalFilesDir returns null, as it does when
        // external storage is unavailable.
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, "audio_cache").getAbsolutePath();
    }

    public String buildPath(String url)
    {
        // url must not be null. The hex hash separates URLs that share a file name, and a negative
        // hash prints as eight unsigned hex digits, so -1 gives ffffffff.
        return getDirectory() + "/" + Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /** Copies all entries of other; on a clash other's entry wins. */
    public void mergeFrom(AudioCacheMap other)
    {
        // The CacheItem objects are shared, not copied, so a later setter on either map changes
        // both; no listener is called.
        items.putAll(other.items);
    }

    void put(String key, CacheItem item)
    {
        // Replaces any existing item for the key without calling statusListener.
        if (isKey(key)) items.put(key, item);
    }

    Set<Map.Entry<String, CacheItem>> entries()
    {
        // A live view: map changes show through, and iterating it does not throw on concurrent
        // updates.
        return items.entrySet();
    }
}
