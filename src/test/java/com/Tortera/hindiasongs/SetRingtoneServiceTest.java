package com.Tortera.hindiasongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * SetRingtoneService (issue 10): a track becomes the default ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final List<String> broadcasts = new ArrayList<>();

    /** Runs one request through the service and returns the broadcasts it sent. */
    private List<String> setSound(AudioItem item, String folder, int type) {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.Tortera.hindiasongs.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private static AudioItem item(String url, AudioItem.TrackType type) {
        AudioItem item = new AudioItem();
        item.title = "Track One";
        item.url = url;
        item.type = type;
        return item;
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        byte[] asset;
        try (InputStream in = context.getAssets().open("Audio483050/track1.wav")) {
            asset = in.readAllBytes();
        }
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

        for (int i = 0; i < types.length; i++) {
            broadcasts.clear();
            assertEquals("[RINGTONE_SET]", setSound(item("track1.wav", AudioItem.TrackType.ASSET), "Audio483050", types[i]).toString());

            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            ShadowContentResolver resolver = shadowOf(context.getContentResolver());
            ContentValues row = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Boolean.TRUE, row.getAsBoolean(flags[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertTrue(sound + "", sound.toString().startsWith(resolver.getInsertStatements().get(i).getUri() + "/"));
        }
    }

    @Test
    public void aMissingFileGivesErrorAndKeepsTheDefaultSound() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Settings.System.putString(resolver, Settings.System.RINGTONE, "content://media/internal/audio/media/7");

        assertEquals("[ERROR]", setSound(item("/no/such/track.mp3", AudioItem.TrackType.FILE), "", RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals("content://media/internal/audio/media/7", Settings.System.getString(resolver, Settings.System.RINGTONE));
    }
}
