/*
 * Drives AudioService under Robolectric as a playing screen would, with no real audio. setUp
 * registers shadow media for two asset tracks and logs every local broadcast from the service as
 * an "ACTION:extra" string in events. Each test hands the service a playlist, sends commands
 * through startCommand, and moves the main looper's clock with idle so that preparation delays and
 * track ends happen on cue. It then checks the event log, lastState and the service's getters.
 */
package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, broadcasts and extras; the receiver strips it again
     * from each broadcast action.
     */
    private static final String PREFIX = "com.Tortera.hindiasongs.";

    /**
     * Ordered log of every broadcast received, for example "TRACK_CHANGED:1". Tests clear it when
     * they want to compare an exact sequence.
     */
    private final List<String> events = new ArrayList<>();
    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised before each command, so every startCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Every openFd gives a new FileDescriptor, while each asset keeps its own offset in the
        // package, so asset sources are keyed by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // MediaInfo takes a duration and a preparation delay in milliseconds: track1 lasts 3000
        // ms, track2 2000 ms, and both need 100 ms of clock to leave Preparing.
        ShadowMediaPlayer.addMediaInfo(asset("Audio483050/track1.wav"), new MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(asset("Audio483050/track2.wav"), new MediaInfo(2000, 100));
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are logged; they must carry the default category to match the
        // filter.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Chooses the extra that matters for each action; a missing int extra shows as -2.
                // ERROR, or any other action, falls through to the error message.
                String extra = intent.getAction().endsWith("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE")
                        : intent.getAction().endsWith("POSITION_CHANGED") ? "" + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -2)
                        : intent.getAction().endsWith("TEXT_CHANGED") ? intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT")
                        : intent.getAction().endsWith("TRACK_CHANGED") ? "" + intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -2)
                        : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // Strips the prefix and "broadcast.", so a TRACK_CHANGED broadcast with index 1 is
                // logged as "TRACK_CHANGED:1".
                events.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + ":" + extra);
            }
        }, filter);
        // As a screen does: bind with START, then use the service the binder hands back.
        Intent start = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
        // Only create() runs here; every command later goes through startCommand in command().
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The cast expects onBind to return a ServiceBinder whose serviceRef still holds the
        // created service.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    /**
     * Builds the DataSource the service will use for an asset. Because of the transform it is
     * keyed by "offset N", so a fresh openFd still matches the media info added in setUp.
     */
    private DataSource asset(String path) throws IOException {
        AssetFileDescriptor fd = context.getAssets().openFd(path);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /**
     * Every track gets the titles "One" and "Two" in order and no descriptions, so track 0 reads
     * "One" and track 1 reads "Two".
     */
    private static Playlist playlist(String id, String[] files, String[] types) {
        return new Playlist.PlaylistExpander(id, "Test").addTracks(files, new String[] {"One", "Two"}, new String[0], types).build();
    }

    private static Playlist assets() {
        return playlist("Audio483050/test", new String[] {"track1.wav", "track2.wav"}, new String[] {"asset", "asset"});
    }

    /**
     * A trackIndex of -1 leaves out TRACK_INDEX, as PAUSE, NEXT and STOP need.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, context, AudioService.class);
        if (trackIndex != -1) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        command(intent);
    }

    private void command(Intent intent) {
        // The increasing start id matches how the framework numbers starts; idle(0) then runs
        // whatever the command posted without moving the clock.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void idle(long millis) {
        // idleFor advances the paused main looper's clock, which ShadowMediaPlayer uses for
        // preparation, playback position and track ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scans backwards for the newest state; returns null when no state change has been broadcast.
     */
    private String lastState() {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith("STATE_CHANGED:")) {
                return events.get(i).substring("STATE_CHANGED:".length());
            }
        }
        return null;
    }

    @Test
    public void playWithTrackIndexPlaysThatAssetAndReportsItsTimes() {
        Playlist playlist = assets();
        service.setPlaylist(playlist);
        // PLAY with an index moves to that track at once; the three events below arrive before any
        // clock time passes.
        command("PLAY", 1);
        assertTrue(events.contains("STATE_CHANGED:Preparing"));
        assertTrue(events.contains("NOW_PLAYING_TEXT_CHANGED:Two"));
        assertTrue(events.contains("TRACK_CHANGED:1"));
        assertEquals("Preparing", lastState());
        assertEquals("Two", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        // The 100 ms preparation delay of track2 elapses here, so the state becomes Playing.
        idle(100);
        assertEquals("Playing", lastState());
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        // 2000 is track2's duration as given to MediaInfo in setUp.
        assertEquals(2000, service.getDuration());
        // With the track playing, 500 ms of clock gives position 500.
        idle(500);
        assertEquals(500, service.getPosition());
        service.seekTo(1500);
        idle(0);
        // A seek reports its target, 1500, as the latest event.
        assertEquals("POSITION_CHANGED:1500", events.get(events.size() - 1));
    }

    @Test
    public void controlsAndTheEndOfATrackFollowTheRepeatMode() {
        Playlist playlist = assets();
        service.setPlaylist(playlist);
        command("PLAY", 0);
        // 100 ms to prepare track1 plus 1000 ms of play, so the pause happens at position 1000.
        idle(100 + 1000);
        command("PAUSE", -1);
        assertEquals("Paused", lastState());
        // Clock time spent while paused must not move the position.
        idle(1000);
        events.clear();
        // PLAY for the paused track resumes it: the only event is Playing, with no Preparing and
        // no track change, and the position stays at 1000.
        command("PLAY", 0);
        assertEquals("[STATE_CHANGED:Playing]", events.toString());
        assertEquals(1000, service.getPosition());

        command("NEXT", -1);
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(events.contains("TRACK_CHANGED:1"));
        command("PREVIOUS", -1);
        idle(100);
        assertEquals(0, playlist.getCurrentIndex());
        // STOP also clears the current item and the text, and leaves the foreground state.
        command("STOP", -1);
        assertEquals("Stopped", lastState());
        assertNull(service.getCurrentItem());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OFF moves on at the end of a track and stops at the end of the list.
        command("PLAY", 0);
        // 100 ms to prepare track1, 3000 ms to play it, then 100 ms to prepare track2: the end of
        // the first track moved on to index 1, which is now playing.
        idle(100 + 3000 + 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // Track2 ends after 2000 ms; with ONE_TRACK it is prepared again for 100 ms, repeating
        // exactly the four events of a fresh start of index 1.
        idle(2000 + 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("[STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED:Two, TRACK_CHANGED:1, STATE_CHANGED:Playing]", events.toString());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF set again, the end of the last track leaves nothing to move on to, so playback
        // stops.
        idle(2000);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnErrorAndStops() {
        // No media info is registered for missing.wav, so preparation fails; the error names the
        // title "One".
        service.setPlaylist(playlist("Audio483050/test", new String[] {"missing.wav"}, new String[] {"asset"}));
        command("PLAY", 0);
        assertEquals("ERROR:Unable to play One", events.get(events.size() - 1));
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
    }

    @Test
    public void remoteTrackPlaysItsDownloadedCopyElseStreamsTheUrl() throws Exception {
        // A loopback address; the shadow player never connects to it, it only looks up the
        // registered media info.
        String url = "http://127.0.0.1/song.mp3";
        File copy = new File(context.getFilesDir(), "song.mp3");
        assertTrue(copy.createNewFile());
        // Both the URL and the local copy are registered, so either source prepares in 100 ms and
        // isStreaming alone shows which one was used.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(3000, 100));
        service.setPlaylist(playlist("remote", new String[] {url}, new String[] {"remote"}));

        command("PLAY", 0);
        idle(100);
        assertEquals("Playing", lastState());
        // With no cache entry for the URL, the service plays the URL itself.
        assertTrue(service.isStreaming());

        // A cache entry marking the URL as downloaded to the copy's path, stored under
        // "audio_cache.dat"; the next PLAY then uses the local file and isStreaming turns false.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(url, copy.getPath());
        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.putCache("audio_cache.dat", cache);
        command("PLAY", 0);
        idle(100);
        assertEquals("Playing", lastState());
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadAutoplayPlaysTheLoadedListAndIsDroppedWhenItIsNotLoaded() {
        service.setPlaylist(assets());
        // The request names a playlist ID other than the loaded list's, a manager prefix "pm.", a
        // title to show and a PendingIntent that starts the manager's LOAD.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio483050/other")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", "pm.")
                .putExtra(PREFIX + "extra.TITLE", "Two")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, new Intent("pm.action.LOAD").setClassName(context, "pm.PlaylistManager"), 0));
        command(play);
        // Before any list is loaded, the service shows the TITLE extra as the now playing text.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Two", events.get(events.size() - 1));
        // The pending LOAD intent has been sent, and it shows up as the next started service.
        assertEquals("pm.action.LOAD", shadowOf(context).getNextStartedService().getAction());
        Playlist other = playlist("Audio483050/other", new String[] {"track1.wav", "track2.wav"}, new String[] {"asset", "asset"});
        // Handing over the requested list makes the waiting PLAY go ahead: that list becomes
        // current and index 1 plays after its 100 ms preparation.
        AudioService.onPlaylistLoaded(other);
        idle(100);
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertEquals("Playing", lastState());

        command("STOP", -1);
        service.setPlaylist(assets());
        command(play);
        // The manager's "not loaded" broadcast, with the "pm." prefix from the request, drops the
        // pending PLAY and reports an error using the title.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("pm.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertEquals("ERROR:Unable to play Two", events.get(events.size() - 1));
        // After the drop, a late load result is ignored: the current list is not replaced and
        // nothing starts playing.
        AudioService.onPlaylistLoaded(other);
        idle(100);
        assertFalse(service.getPlaylist().isSameAs(other));
        assertEquals("Stopped", lastState());
    }
}
