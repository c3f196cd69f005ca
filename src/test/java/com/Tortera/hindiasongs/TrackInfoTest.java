package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Track info (issue 9): the lookups behind the screens' "track info" context menu entry.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private volatile int status = 200;
    private volatile String page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Records what a StreamInfoTask reports, in order. */
    private static class Recorder implements DialogCallback.Listener {
        final List<Object> calls = new ArrayList<>();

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
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void streamInfoReadsTheStatusPageOfTheStreamsServer() throws Exception {
        Recorder recorder = lookUp(base() + "/;stream.mp3");

        assertEquals("[/7.html Mozilla/5.0]", requests.toString());
        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        assertEquals(1, recorder.calls.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getStreamTitle());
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
