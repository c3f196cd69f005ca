/*
 * Exercises the track info dialog of the Audio483050 screen and the StreamInfoTask it relies on
 * for live streams. setUp serves the screen's playlist manager, makes AsyncTask work run on the
 * calling thread, and starts a local HTTP server on a free port. That server logs each request's
 * path and User-Agent and replies with a status and body each test can change.
 * openWithSavedPlaylist saves and loads a three-track playlist with two streams on that server,
 * trackInfo opens the dialog for a row, and close dismisses it so the next opening prepares it
 * again. The last test drives StreamInfoTask directly through a recording listener.
 */
package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.idle;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static com.Tortera.hindiasongs.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info: a long press on a row of Audio483050 opens its context menu, whose "track
 * info" entry (group 6) looks the track up and shows the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected dialog texts join their lines with the platform separator, so building them the
     * same way keeps the comparisons independent of the platform.
     */
    private static final String LS = System.getProperty("line.separator");

    @Rule
    public final ScreenHost host = new ScreenHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * These fields are written on the server's thread and read on the test thread, hence the
     * copy-on-write list and the volatile fields.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    /**
     * A comma-separated line of figures: the expected texts reuse 12, 9, 40, 100 and 128, and the
     * title keeps the whole tail 'Artist - Song, Live', comma included.
     */
    private volatile String page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";

    @Before
    public void setUp() throws Exception {
        host.serveManager(Audio483050.class);
        // Runs each AsyncTask's background work inline on the caller, so a lookup has finished
        // when execute returns and only its main-thread callbacks remain queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; base() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes("UTF-8");
            // The length is the byte count of the UTF-8 body, which sendResponseHeaders needs up
            // front, and the same body is sent even when the status is 404.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Opens the screen and hands it, through its PlaylistManager's LOAD, a saved playlist of an
     * asset and two live streams on the test's server.
     */
    private ActivityController<Audio483050> openWithSavedPlaylist() throws Exception {
        ActivityController<Audio483050> screen = host.launch(Audio483050.class);
        Playlist playlist = new Playlist.PlaylistExpander("Audio483050/playlist_915105_787860_483050", "Saved")
                .addTracks(new String[]{"track2.wav", base() + "/live", base() + "/other"},
                        new String[]{"Song", "Radio", "Other radio"},
                        new String[]{"About the song", "A live station", "Another station"},
                        new String[]{"asset", "stream", "stream"})
                .build();
        // The LOAD intent below names the file written here, so the playlist must be saved before
        // the service is started.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio483050_playlist.json");
        app.startService(Audio483050_PlaylistManager.createLoadIntent(app, "Audio483050_playlist.json"));
        // Pumps pending work so the LOAD request has been handled before the controller is
        // returned.
        host.pump();
        return screen;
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

    /** The year key comes before the date (ScreenTest reads the year from the date). */
    @Test
    public void assetTrackShowsTheYearItsMetadataGives() throws Exception {
        ScreenHost.assetsAsOneTrack();
        // Both keys are registered for the same data source, so the assertion shows which one
        // wins: the dialog must show 1999, not the 2001 in the date.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_DATE, "20010203T000000");
        Dialog info = trackInfo(openWithSavedPlaylist().get(), 0);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("1999", text(info, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsFiguresAndABadServerIsNotAskedAgain() throws Exception {
        Audio483050 activity = openWithSavedPlaylist().get();

        Dialog info = trackInfo(activity, 1);
        // The lookup asks the stream's host for /7.html rather than the stream's own /live path,
        // sends a Mozilla/5.0 User-Agent, and exactly one request is expected.
        assertEquals("[/7.html Mozilla/5.0]", requests.toString());
        // The title line, a blank line, then the text that follows the figures on the page.
        assertEquals("Radio" + LS + LS + "Artist - Song, Live", text(info, R.id.title_text));
        assertEquals(String.join(LS, app.getString(R.string.metadata_status_online),
                app.getString(R.string.metadata_current_listeners, 12, 9), app.getString(R.string.metadata_peak_listeners, 40),
                app.getString(R.string.metadata_max_listeners, 100), app.getString(R.string.metadata_bitrate, 128)),
                text(info, R.id.shoutcast_text));
        assertEquals("A live station", text(info, R.id.description_text));
        close(activity, info);

        // From here the server answers 404 for the second stream; requests stays at 2 on both
        // openings, so the failing lookup runs once and the second opening does not ask again.
        status = 404;
        for (int i = 0; i < 2; i++) {
            info = trackInfo(activity, 2);
            assertEquals(2, requests.size());
            assertEquals("Other radio", text(info, R.id.title_text));
            // With no figures the listener block is hidden rather than left empty.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Another station", text(info, R.id.description_text));
            close(activity, info);
        }
    }

    @Test
    public void theInfoDialogSurvivesARecreation() throws Exception {
        ActivityController<Audio483050> screen = openWithSavedPlaylist();
        // The figures from the first showing are kept to check that the recreated screen shows the
        // same text.
        String figures = text(trackInfo(screen.get(), 1), R.id.shoutcast_text);

        screen.recreate();
        idle();
        // The framework re-shows a managed dialog after a recreation; Robolectric's activity
        // shadow keeps its own dialogs, so the test shows it as the framework would.
        screen.get().showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio" + LS + LS + "Artist - Song, Live", text(info, R.id.title_text));
        assertEquals(figures, text(info, R.id.shoutcast_text));
        assertEquals("A live station", text(info, R.id.description_text));
    }

    /** Records what a StreamInfoTask reports, in order. */
    private static class Recorder implements StreamInfoTask.Listener {
        /**
         * Callbacks are stored as objects so that both their order and the identity of the info
         * can be asserted.
         */
        final List<Object> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }

        @Override
        public void onFailure(String url, int code) {
            // A failure is flattened to a 'url code' string for direct comparison.
            calls.add(url + " " + code);
        }
    }

    private static Recorder lookUp(String url) throws Exception {
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        // execute runs the background work inline (see setUp), get waits for its result and
        // rethrows any failure, and idle then delivers the main-thread callbacks to the recorder.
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
        // A page without figures is reported as a failure with code -1, and the listener still
        // receives TrackInfo.empty() afterwards, the very same instance.
        assertEquals(url + " -1", recorder.calls.get(0));
        assertSame(TrackInfo.empty(), recorder.calls.get(1));

        // A string that is not a URL fails with code -4 and is likewise followed by the empty
        // info.
        assertEquals("[not a url -4, " + TrackInfo.empty() + "]", lookUp("not a url").calls.toString());
    }
}
