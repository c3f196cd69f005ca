/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * asset folder and sound type from extras, and copyToSoundFolder opens the source and writes it
 * into the public directory for that type. The media store row for the copy is then replaced and
 * its URI made the default. Any IOException or RuntimeException along the way ends in the ERROR
 * broadcast, including the one a missing track extra causes; only a run that completes sends
 * RINGTONE_SET.
 */
package com.Tortera.hindiasongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE, so the copy goes to Ringtones and only
        // IS_RINGTONE is true.
        int type = intent.getIntExtra("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and is overwritten only after the last step succeeds, so a
        // throw anywhere in the try leaves ERROR in place.
        String result = "com.Tortera.hindiasongs.SetRingtoneService.ERROR";

        try {
            File dest = copyToSoundFolder(item, folder, type);
            String path = dest.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the copy's file name alone; the bytes are never
            // examined.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(dest.getName()));
            // Exactly one of the three flags is true when the type is ringtone, notification or
            // alarm; any other type leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Removes any earlier row for the same path before inserting, so setting the same
            // track again replaces its row rather than adding a second.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // The broadcast is local to this process and carries CATEGORY_DEFAULT, so it reaches only
        // receivers registered with LocalBroadcastManager whose filter lists that category.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset opens under the folder, a file by its path, and a remote track from its cached copy
     * when there is one, else over HTTP.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        InputStream in;

        // An asset path is the folder, a slash and the item's url, or the url alone when the
        // folder is null or empty; folder "songs" and url "a.mp3" open "songs/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        } else if (item.type == AudioItem.TrackType.FILE) {
            in = new FileInputStream(item.url);
        } else {
            // With no cache map, or no entry for the url, the path is empty and the track is
            // fetched over HTTP.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            String cachedPath = cache != null ? cache.getPath(item.url) : "";

            // A cached path whose file no longer exists also falls back to the network.
            if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                in = new FileInputStream(cachedPath);
            } else {
                in = HttpFileFetcher.openConnection(item.url, null, null, 10000, 10000).getInputStream();
            }
        }

        // Closes the input opened by whichever branch ran, even when the copy fails; the output is
        // closed first by the inner finally.
        try {
            // Notification and alarm have their own directories; every other type value goes to
            // Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is not checked; if the directory cannot be made, the
            // FileOutputStream below throws and the service reports ERROR.
            dir.mkdirs();
            // A file keeps its own name, while an asset or remote track takes its URI's last path
            // segment, so a url ending in /b.mp3 becomes b.mp3. A file already there under that
            // name is truncated and overwritten.
            File dest = new File(dir, item.type == AudioItem.TrackType.FILE ? new File(item.url).getName() : Uri.parse(item.url).getLastPathSegment());
            OutputStream out = new FileOutputStream(dest);

            try {
                byte[] buffer = new byte[8192];
                int count;

                // Copies in 8 KB blocks until read returns -1.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }

            return dest;
        } finally {
            in.close();
        }
    }
}
