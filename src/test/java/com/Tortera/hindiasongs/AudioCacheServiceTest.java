/*
 * Exercises AudioCacheService and the IntentServices it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater) under Robolectric, against a real HTTP server on the
 * loopback interface. setUp clears the shared maps, registers a receiver that records every cache
 * broadcast, and starts the server. The tests then bind the service directly and run each started
 * service synchronously through runNext, checking states, files and broadcasts. tearDown releases
 * any blocked request, destroys the bound services and stops the server.
 */
package com.Tortera.hindiasongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.Tortera.hindiasongs.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The Robolectric runner supplies the Android framework, so services, notifications and the main
 * looper can be driven from the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Every action and extra name in these tests is this prefix plus a suffix.
     */
    private static final String P = "com.Tortera.hindiasongs.";
    /**
     * Just over 2 MiB, 2,097,152 + 1,000 = 2,098,152 bytes; the download test compares the saved
     * file's length and the notification's maximum with it.
     */
    private static final int SONG_BYTES = 2 * 1024 * 1024 + 1000; // one PROGRESS report

    private Application app;
    private LocalBroadcastManager broadcasts;
    private HttpServer server;
    private String base;
    /**
     * The /slow handler counts down slowRequested once its headers are sent, then waits up to 10
     * seconds on slowRelease before sending the body. A test can therefore act while a download is
     * in flight, and tearDown releases the latch so no server thread is left waiting.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    /**
     * Every controller from bind is kept, so tearDown can destroy each bound service.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Broadcasts in arrival order; last scans it for the latest of an action.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Clears each named shared map, so no test starts with another's entries.
        for (String name : new String[] {"audio_cache.dat", "Audio483050_cache.dat", "other.dat"})
            AudioCacheService.putCache(name, null);
        broadcasts = LocalBroadcastManager.getInstance(app);
        // The filter lists every cache, loader, saver and downloader result action, so all of them
        // land in received.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        for (String action : new String[] {"AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR",
                "FileDownloader.broadcast.CANCELLED"})
            filter.addAction(P + action);
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(recorder, filter);

        // Port 0 lets the system pick a free port, read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool rather than the default executor, so a /slow request blocked on its latch
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange ->
        {
            String name = exchange.getRequestURI().getPath();
            if (name.startsWith("/missing"))
            {
                // A length of -1 sends a 404 with no body, which makes downloads from /missing
                // paths fail.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Bodies are all zero bytes: 3 MiB for /slow paths and SONG_BYTES for the rest.
            byte[] body = new byte[name.startsWith("/slow") ? 3 * 1024 * 1024 : SONG_BYTES];
            exchange.sendResponseHeaders(200, body.length);
            // The headers are already sent here, so the client has a response and can report
            // downloading before any body bytes arrive.
            if (name.startsWith("/slow"))
            {
                slowRequested.countDown();
                try
                {
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            // A failed write is ignored, because a cancelled client closes its end mid-body.
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
            catch (IOException e)
            {
                // The client went away after a cancel.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        // Released first, so a /slow handler still waiting can finish before the server stops.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> c : services)
            c.destroy();
        broadcasts.unregisterReceiver(recorder);
        server.stop(0);
    }

    /** Binds the service as the screens' cacheConnection does. */
    private AudioCacheService bind()
    {
        // create runs onCreate, and onBind is then called directly, in place of the system's
        // binding.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        ServiceBinder<?> binder = (ServiceBinder<?>) c.get().onBind(new Intent(app, AudioCacheService.class));
        // The binder's weak reference yields the service itself while the controller keeps it
        // alive.
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** Runs the next started service as the system would, then delivers its broadcasts. */
    private Intent runNext(Class<? extends IntentService> cls) throws Exception
    {
        // getNextStartedService removes and returns the oldest pending startService intent; the
        // class check makes a service started out of order fail here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ServiceController<? extends IntentService> c = Robolectric.buildService(cls, intent).create();
        // Reflection reaches the protected onHandleIntent of any IntentService subclass and runs
        // it on the test thread, not on the service's own worker thread.
        cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(c.get(), intent);
        c.destroy();
        // Running the main looper's queued tasks delivers the broadcasts the service sent, so
        // received is up to date on return.
        shadowOf(getMainLooper()).idle();
        return intent;
    }

    /**
     * The latest recorded broadcast with that action suffix, or null when none arrived.
     */
    private Intent last(String action)
    {
        Intent result = null;
        for (Intent i : received)
            if (i.getAction().equals(P + action)) result = i;
        return result;
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 seconds, running the main looper each
     * round so that broadcasts from worker threads are delivered; fails the test when the
     * condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * An explicit intent to AudioCacheService with the action prefix plus the name and a FROM_URI
     * extra, which may be null, as for SAVE_CACHE.
     */
    private Intent action(String name, String fromUri)
    {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", fromUri);
    }

    /**
     * Writes into the app's private files directory, where the loader looks for cache files by
     * name and legacy files are deleted from.
     */
    private void writeFile(String name, String text) throws Exception
    {
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(name)))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void downloadIsCachedSavedAndKnownToTheNextInstance() throws Exception
    {
        String url = base + "/song.mp3";
        AudioCacheService service = bind();
        service.selectFile("audio_cache.dat");
        // Loads the map with no file on disk, so the download starts from an empty cache.
        runNext(AudioCacheLoader.class); // no file yet
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Captures the download notification at each PROGRESS broadcast, while it is still
        // showing.
        broadcasts.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        // Calls onStartCommand directly with a DOWNLOAD action, as a start request would.
        service.onStartCommand(action("DOWNLOAD", url), 0, 1);
        runNext(FileDownloader.class);

        List<String> states = new ArrayList<>();
        for (Intent i : received)
            if (i.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE")) states.add(i.getStringExtra(P + "extra.STATUS"));
        // The item moves through QUEUED, DOWNLOADING and DOWNLOADED and reports each change once,
        // in that order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(SONG_BYTES, new File(path).length());
        assertEquals(SONG_BYTES, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification names the cache file, which ends in an underscore and the url's last
        // segment, as buildPath builds it in mapRules.
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("_song.mp3"));
        // After the download finishes the notification is gone.
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // A finished download also starts a save; the SAVED broadcast shows that it completed.
        runNext(AudioCacheSaver.class);
        assertNotNull(last("AudioCache.broadcast.SAVED"));

        // As after a restart: the shared map is gone, so the file itself is read.
        services.get(0).destroy();
        // Clearing the list keeps tearDown from destroying the first service a second time.
        services.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService next = bind();
        next.selectFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // The new instance finds the path and the pinned flag in the saved file.
        assertEquals(path, next.getItemPath(url));
        assertTrue(next.getItem(url).pinned);
        // A second request for a file already cached answers ALREADY_IN_CACHE with the same path,
        // starts no downloader and shows no notification.
        next.onStartCommand(action("DOWNLOAD", url), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void offlineDownloadIsRefusedAndFailedDownloadIsError() throws Exception
    {
        AudioCacheService service = bind();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, queueDownload returns false, adds no item, starts no service and leaves the
        // service out of the foreground.
        assertFalse(service.queueDownload(base + "/song.mp3"));
        assertFalse(service.hasItem(base + "/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Back online, a 404 ends the item in ERROR and the ERROR broadcast carries a message.
        shadowOf(cm).setActiveNetworkInfo(online);
        String url = base + "/missing.mp3";
        service.onStartCommand(action("DOWNLOAD", url), 0, 1);
        runNext(FileDownloader.class);
        assertEquals(CacheState.ERROR, service.getItem(url).state);
        assertNotNull(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelEndsCancelledAndDeleteRemovesTheFile() throws Exception
    {
        File song = new File(app.getFilesDir(), "kept.mp3");
        writeFile("kept.mp3", "audio");
        String kept = base + "/kept.mp3";
        // A cache file with one DOWNLOADED, pinned item whose file exists, used later by the
        // DELETE step.
        writeFile("audio_cache.dat", "{\"items\":[{\"key\":\"" + kept + "\",\"fileName\":\"" + song.getAbsolutePath()
                + "\",\"state\":\"DOWNLOADED\",\"pinned\":true,\"progress\":0}]}");
        AudioCacheService service = bind();
        service.selectFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);

        String url = base + "/slow.mp3";
        service.queueDownload(url);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // onStartCommand, unlike runNext, hands the intent to the IntentService's worker thread,
        // so the download runs while the test thread cancels it.
        downloader.get().onStartCommand(download, 0, 1); // runs on its own worker thread
        // Waits until the server has the request and holds its body back.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        waitFor(() -> service.getItem(url).state == CacheState.DOWNLOADING);
        // Cancelling starts another FileDownloader intent, which is delivered to the same running
        // instance.
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        // The cancel makes the downloader stop itself; destroying it mimics what the system does
        // next.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy(); // what stopSelf leads to
        // Releasing the body now lets the worker finish its read and see the cancel.
        slowRelease.countDown();
        // The test waits for two CANCELLED broadcasts before checking the state.
        waitFor(() -> received.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);
        assertEquals(CacheState.CANCELLED, service.getItem(url).state);
        // The partly written file is removed on cancel.
        assertFalse(new File(service.getItemPath(url)).exists());

        // DELETE removes the cached file, reports its path in DELETED, and leaves the item READY
        // and no longer pinned.
        service.onStartCommand(action("DELETE", kept), 0, 3);
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(song.exists());
        assertEquals(song.getAbsolutePath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheState.READY, service.getItem(kept).state);
        assertFalse(service.getItem(kept).pinned);
    }

    @Test
    public void legacyFileIsMergedOnceAndDeleted() throws Exception
    {
        String key = base + "/old.mp3";
        // A legacy cache file with one item whose progress is 42.
        writeFile("Audio483050_cache.dat", "{\"items\":[{\"key\":\"" + key + "\",\"fileName\":\"/x/old.mp3\",\"state\":\"DOWNLOADED\",\"pinned\":true,\"progress\":42}]}");
        AudioCacheService service = bind();
        service.selectFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // Loading the legacy file merges its items into the current map.
        service.loadIfNeeded("Audio483050_cache.dat");
        runNext(AudioCacheLoader.class);

        // The merged item keeps its progress and lives in the current map; the legacy map is
        // dropped and its file is deleted in the background, hence the wait.
        assertEquals(42, service.getItem(key).progress);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").has(key));
        assertNull(AudioCacheService.getCache("Audio483050_cache.dat"));
        waitFor(() -> !app.getFileStreamPath("Audio483050_cache.dat").exists());
        // A second request for the legacy file starts no loader.
        service.loadIfNeeded("Audio483050_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception
    {
        String url = base + "/song.mp3";
        AudioCacheService service = bind();
        // Both downloads are queued while other.dat is current, and their intents are kept to run
        // later.
        service.selectFile("other.dat");
        runNext(AudioCacheLoader.class);
        service.queueDownload(url);
        Intent download = shadowOf(app).getNextStartedService();
        service.queueDownload(base + "/missing.mp3");
        Intent failing = shadowOf(app).getNextStartedService();
        // Switching files saves the old map before loading the new one, so the saver and loader
        // intents come in that order.
        service.selectFile("audio_cache.dat");
        runNext(AudioCacheSaver.class); // other.dat, saved on the switch
        runNext(AudioCacheLoader.class);
        // The failing download runs first, then the good one, each on the test thread.
        Robolectric.buildService(FileDownloader.class, failing).create().get().onHandleIntent(failing);
        shadowOf(getMainLooper()).idle();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onHandleIntent(download);
        shadowOf(getMainLooper()).idle();
        // The finished download is not added to the map that is now current.
        assertFalse(service.hasItem(url));

        // The updater records the download in the file that was current when it was queued;
        // readFile reads that file straight from disk.
        runNext(AudioCacheUpdater.class);
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        AudioCacheMap other = AudioCacheLoader.readFile(app, "other.dat");
        assertEquals(path, other.getPath(url));
        assertEquals(CacheState.DOWNLOADED, other.getStatus(url));
        assertTrue(other.get(url).pinned);
        // The service leaves the foreground only once both downloads, failed and finished, have
        // been released.
        assertTrue(shadowOf(services.get(0).get()).isForegroundStopped()); // both downloads' counts are released
        // A new request for the failed url starts a download, so it is no longer counted as
        // pending.
        service.queueDownload(base + "/missing.mp3");
        assertNotNull(shadowOf(app).getNextStartedService()); // no longer pending, so it starts again
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedAgain() throws Exception
    {
        String url = base + "/song.mp3";
        AudioCacheService service = bind();
        service.selectFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // The short sleeps put each step at a later clock reading than the one before.
        service.setItemStatus(url, CacheState.READY);
        Thread.sleep(5);
        service.onStartCommand(action("SAVE_CACHE", null), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Thread.sleep(5);
        // Runs the save on the test thread; the SAVED broadcast stays queued until the looper
        // runs.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // This change comes after the saver's write but before its SAVED broadcast is delivered.
        service.setItemStatus(url, CacheState.DOWNLOADED); // after the write, before SAVED arrives
        Thread.sleep(5);
        shadowOf(getMainLooper()).idle();
        assertNotNull(last("AudioCache.broadcast.SAVED"));
        // Even with ONLY_IF_CHANGED, a saver is started, because the map changed after the last
        // write.
        service.onStartCommand(action("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mapRules()
    {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        // Records each reported change as key=state.
        map.statusListener = (key, state) -> changes.add(key + "=" + state);
        map.setStatus("a", CacheState.QUEUED);
        // Setting the same status again reports nothing, and empty or null keys are ignored, so
        // only one change is recorded.
        map.setStatus("a", CacheState.QUEUED);
        map.setStatus("", CacheState.QUEUED);
        map.setStatus(null, CacheState.QUEUED);
        assertEquals(List.of("a=QUEUED"), changes);
        // A key with only a status counts for has but not contains; contains needs a path as well.
        assertTrue(map.has("a"));
        assertFalse(map.contains("a"));
        map.setPath("a", "/music/a.mp3");
        assertTrue(map.contains("a"));
        // An unknown key reads as NONE.
        assertEquals(CacheState.NONE, map.getStatus("b"));
        assertFalse(map.has("b"));
        // For a key not in the map, an absolute path comes back as itself and any other key gives
        // the empty string.
        assertEquals("/music/b.mp3", map.getPath("/music/b.mp3"));
        assertEquals("", map.getPath("b"));

        AudioCacheMap live = new AudioCacheMap(null);
        live.setPath("a", "/live/a.mp3");
        // Merging takes the other map's path for a shared key.
        map.mergeFrom(live);
        assertEquals("/live/a.mp3", map.getPath("a"));
        // Cache paths are the external files directory, then audio_cache, then the url's hashCode
        // in hex, an underscore and the url's last segment.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache") + "/" + Integer.toHexString("http://h/x.mp3".hashCode()) + "_x.mp3",
                map.buildPath("http://h/x.mp3"));
    }

    @Test
    public void saverAndLoaderRoundTripAndReportFailures() throws Exception
    {
        // A map with every saved field set, so the round trip checks each one.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("k", "/music/k.mp3");
        map.setPinned("k", true);
        map.setProgress("k", 1234);
        map.setStatus("k", CacheState.PAUSED);
        AudioCacheService.putCache("other.dat", map);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "other.dat"));
        runNext(AudioCacheSaver.class);
        assertEquals("other.dat", last("AudioCacheSaver.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // Without a map in memory for the name, the saver reports ERROR instead of SAVED.
        AudioCacheService.putCache("other.dat", null);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "other.dat"));
        runNext(AudioCacheSaver.class);
        assertNotNull(last("AudioCacheSaver.broadcast.ERROR"));

        // The load reads what the first save wrote, since the in-memory map was cleared.
        runLoad("other.dat");
        assertEquals("other.dat", last("AudioCacheLoader.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = AudioCacheService.getCache("other.dat").get("k");
        assertEquals("/music/k.mp3", item.fileName);
        assertTrue(item.pinned);
        assertEquals(1234, item.progress);
        assertEquals(CacheState.PAUSED, item.state);

        // A name with no file gives FILE_NOT_FOUND.
        runLoad("audio_cache.dat");
        assertEquals("audio_cache.dat", last("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(P + "extra.FILENAME"));
        // A state name the enum does not have loads as NONE rather than failing.
        writeFile("audio_cache.dat", "{\"items\":[{\"key\":\"k\",\"state\":\"SOMETHING_NEW\"}]}");
        runLoad("audio_cache.dat");
        assertEquals(CacheState.NONE, AudioCacheService.getCache("audio_cache.dat").getStatus("k"));
        // Text that is not JSON gives the loader's ERROR broadcast.
        writeFile("audio_cache.dat", "not json");
        runLoad("audio_cache.dat");
        assertNotNull(last("AudioCacheLoader.broadcast.ERROR"));
    }

    /**
     * Starts the loader for a file name and runs it at once through runNext.
     */
    private void runLoad(String name) throws Exception
    {
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", name));
        runNext(AudioCacheLoader.class);
    }
}
