package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info (issue 9): a long press on a row of Audio483050 opens its context menu, whose "track
 * info" entry (group 6) looks the track up and shows the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String LS = System.getProperty("line.separator");

    private Application app;
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
    private volatile CountDownLatch release;
    /** The screen a test opened: stopped after it, so its receivers leave the shared LocalBroadcastManager. */
    private ActivityController<Audio483050> opened;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            try {
                if (release != null) {
                    release.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (opened != null) {
            opened.pause().stop().destroy();
        }
        server.stop(0);
        DataSource.reset();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen and hands it, through its PlaylistManager's LOAD, a saved playlist of an
     * asset, a missing asset and two live streams on the test's server.
     */
    private ActivityController<Audio483050> openWithSavedPlaylist() throws Exception {
        ActivityController<Audio483050> screen = opened = Robolectric.buildActivity(Audio483050.class).setup();
        idle();
        Playlist playlist = new Playlist.PlaylistExpander("Audio483050/playlist_915105_787860_483050", "Saved")
                .addTracks(new String[]{"track2.wav", "gone.wav", base() + "/live", base() + "/other"},
                        new String[]{"Song", "Lost", "Radio", "Other radio"},
                        new String[]{"About the song", "Not shipped", "A live station", "Another station"},
                        new String[]{"asset", "asset", "stream", "stream"})
                .build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio483050_playlist.json");
        Intent load = Audio483050_PlaylistManager.createLoadIntent(app, "Audio483050_playlist.json");
        Robolectric.buildService(Audio483050_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        return screen;
    }

    /** Long-presses a row and picks "track info" from its context menu; returns the shown dialog. */
    private static Dialog trackInfo(Audio483050 activity, int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Presses OK. Android prepares a managed dialog on every showDialog, Robolectric's activity
     * shadow only when it creates one, so the dialog is also removed to be prepared again.
     */
    private static void close(Audio483050 activity, Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
        idle();
    }

    @Test
    public void assetTrackShowsItsMetadataAndAMissingAssetItsOwnTexts() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        long offset;
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio483050/track2.wav")) {
            offset = afd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource track2 = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio483050 activity = openWithSavedPlaylist().get();

        Dialog info = trackInfo(activity, 0);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("About the song", text(info, R.id.description_text));
        close(activity, info);

        info = trackInfo(activity, 1);
        assertEquals("Lost", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("Not shipped", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsFiguresAndABadServerIsNotAskedAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio483050 activity = openWithSavedPlaylist().get();

        Dialog info = trackInfo(activity, 2);
        assertEquals("[/7.html Mozilla/5.0]", requests.toString());
        assertEquals("Radio" + LS + LS + "Artist - Song, Live", text(info, R.id.title_text));
        assertEquals(String.join(LS, app.getString(R.string.metadata_status_online),
                app.getString(R.string.metadata_current_listeners, 12, 9), app.getString(R.string.metadata_peak_listeners, 40),
                app.getString(R.string.metadata_max_listeners, 100), app.getString(R.string.metadata_bitrate, 128)),
                text(info, R.id.shoutcast_text));
        assertEquals("A live station", text(info, R.id.description_text));
        close(activity, info);

        status = 404;
        for (int i = 0; i < 2; i++) {
            info = trackInfo(activity, 3);
            assertEquals(2, requests.size());
            assertEquals("Other radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("Another station", text(info, R.id.description_text));
            close(activity, info);
        }
    }

    @Test
    public void cancellingTheProgressStopsTheLookupAndTheInfoSurvivesRecreation() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        release = new CountDownLatch(1);
        ActivityController<Audio483050> screen = openWithSavedPlaylist();

        Dialog progress = trackInfo(screen.get(), 2);
        assertSame(ProgressDialog.class, progress.getClass());
        progress.cancel();
        idle();
        release.countDown();
        background.submit(() -> { }).get();
        idle();
        assertFalse(progress.isShowing());
        assertNull(shadowOf(screen.get()).getDialogById(2));

        trackInfo(screen.get(), 2);
        background.submit(() -> { }).get();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        String title = text(info, R.id.title_text);
        String figures = text(info, R.id.shoutcast_text);
        assertEquals("Radio" + LS + LS + "Artist - Song, Live", title);

        screen.recreate();
        idle();
        // The framework re-shows a managed dialog after a recreation; Robolectric's activity
        // shadow keeps its own dialogs, so the test shows it as the framework would.
        screen.get().showDialog(2);
        info = ShadowDialog.getLatestDialog();
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(figures, text(info, R.id.shoutcast_text));
        assertEquals("A live station", text(info, R.id.description_text));
        background.shutdown();
    }

    /** Records what a StreamInfoTask reports, in order. */
    private static class Recorder implements DialogCallback.Listener {
        final List<Object> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }

        @Override
        public void onFailure(String url, int code) {
            calls.add(url + " " + code);
        }
    }

    private static Recorder lookUp(String url) throws Exception {
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(url);
        task.get();
        idle();
        return recorder;
    }

    @Test
    public void streamInfoFailuresCarryTheUrlAndCodeThenEmptyInfo() throws Exception {
        page = "<html><body>Hello</body></html>";
        String url = base() + "/live";
        Recorder recorder = lookUp(url);
        assertEquals(url + " -1", recorder.calls.get(0));
        assertSame(TrackInfo.empty(), recorder.calls.get(1));

        assertEquals("[not a url -4, " + TrackInfo.empty() + "]", lookUp("not a url").calls.toString());
    }
}
