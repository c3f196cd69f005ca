/*
 * Drives SetRingtoneService synchronously under Robolectric and checks everything a request leaves
 * behind: the broadcast it sends, the file copied into the public folder for the sound type, the
 * row inserted into the in-memory MediaRows provider, and the system default URI for that type.
 * Before each test, MediaRows is registered under the media store authority and a local receiver
 * records the short name of each result action. setSound builds the intent the screens send, runs
 * onHandleIntent, then drains the main looper so queued broadcasts arrive before the assertions
 * read them.
 */
package com.Tortera.hindiasongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService: a track becomes the default ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for the media store: keeps the inserted rows, deletes those matching DATA. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows are kept in insertion order because the tests read them back by index, so the nth
         * insert is rows.get(n - 1).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, so successive inserts get ids 1, 2 and 3, and the first
            // test expects the default sound URI to end in exactly that id.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Only the first selection argument is compared with the DATA column and the selection
            // string is ignored, so a caller must pass the path as args[0]; the return value is
            // how many rows were removed.
            rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaRows media;

    @Before
    public void listen() {
        // A fresh provider is registered per test under the media store authority, so inserts made
        // through the content resolver land in this instance and no rows carry over between tests.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.Tortera.hindiasongs.SetRingtoneService.ERROR");
        // An intent filter matches only if every category on the intent is also on the filter, so
        // listing DEFAULT lets result broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the text after the last dot is kept, so ...SetRingtoneService.RINGTONE_SET
                // becomes RINGTONE_SET, which is what the assertions compare as a list.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Runs one request, as the screens start it, through the service. */
    private void setSound(String url, AudioItem.TrackType trackType, String folder, int type) {
        AudioItem item = new AudioItem();
        item.title = "Track One";
        item.url = url;
        item.type = trackType;
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on this thread, so the copy and the provider inserts
        // are finished when it returns; create() first attaches the service to its context.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through a main-thread handler, so the receiver sees them
        // only once the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] asset;
        try (InputStream in = context.getAssets().open("Audio483050/track1.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};

        // Each pass must insert exactly one row: pass i reads media.rows.get(i) and expects the
        // default URI to end in i + 1, so the alarm pass reads the third row and expects id 3.
        for (int i = 0; i < types.length; i++) {
            broadcasts.clear();
            setSound("track1.wav", AudioItem.TrackType.ASSET, "Audio483050", types[i]);

            assertEquals("[RINGTONE_SET]", broadcasts.toString());
            // The asset keeps its file name and lands in the public folder that matches the sound
            // type, so its bytes must equal the asset read above.
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Track One", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(Boolean.TRUE, row.getAsBoolean(flags[i]));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void aFileTrackIsCopiedUnderItsOwnNameAndAMissingOneGivesError() throws Exception {
        // Seeds a known ringtone so the test can show that a failed request leaves the setting
        // untouched.
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");

        // A FILE track whose path does not exist must produce one ERROR broadcast and no change to
        // the ringtone setting.
        setSound("/no/such/track.mp3", AudioItem.TrackType.FILE, "", RingtoneManager.TYPE_RINGTONE);

        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals("content://media/internal/audio/media/7",
                Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));

        File song = new File(context.getCacheDir(), "Song #1.wav");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        // broadcasts is not cleared, so the expected list holds the earlier ERROR followed by this
        // request's result.
        setSound(song.getAbsolutePath(), AudioItem.TrackType.FILE, "", RingtoneManager.TYPE_RINGTONE);

        assertEquals("[ERROR, RINGTONE_SET]", broadcasts.toString());
        // The copy keeps the source file's name in the ringtones folder, including the space and
        // the '#'.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Song #1.wav").toPath()));
    }
}
