/*
 * Exercises FileDownloader against a local HttpServer on a free loopback port. "/song.mp3" serves
 * a 5 MiB body in two writes; with a query string it blocks after the first 3 MiB until the
 * release latch opens, which gives the cancel tests a download that is still running. Each test
 * starts the service through Robolectric with a request intent and collects the downloader's local
 * broadcasts in received. await polls them while idling the main looper, and actions reduces them
 * to their short names for exact sequence checks.
 */
package com.Tortera.hindiasongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private static final String P = "com.Tortera.hindiasongs.";
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes, filled with 7 so the saved file can be compared byte for
	 * byte against non-zero content.
	 */
	private static final byte[] BODY = new byte[5 * 1024 * 1024];
	/**
	 * Opened only by tests that use "?slow"; the handler waits on it between its two writes.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> received = new ArrayList<>();
	private HttpServer server;
	private String base;
	private File dir;

	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(BODY, (byte) 7);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Content-Length is the full 5 MiB before anything is written, which is the
			// TOTAL_BYTES checked in the first PROGRESS broadcast.
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				// Flushing the first 3 MiB lets the client report progress before a slow request
				// blocks.
				out.write(BODY, 0, 3 * 1024 * 1024);
				out.flush();
				if (ex.getRequestURI().getQuery() != null)
					release.await(10, TimeUnit.SECONDS);
				out.write(BODY, 3 * 1024 * 1024, BODY.length - 3 * 1024 * 1024);
			} catch (Exception e) {
				// the client went away after a cancel
			}
		});
		// An HTML reply, "hi" with a declared length of 2, used to check the refusal of
		// unacceptable MIME types.
		server.createContext("/page", ex -> {
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("hi".getBytes());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = RuntimeEnvironment.getApplication().getCacheDir();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" })
			filter.addAction(P + "FileDownloader.broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/**
	 * A null url leaves out FROM_URI entirely. The KEY extra is there to show that the
	 * downloader's broadcasts carry the caller's own extras back.
	 */
	private Intent request(String url, String path)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		if (url != null)
			intent.putExtra(P + "extra.FROM_URI", url);
		intent.putExtra(P + "extra.TO_PATH", path);
		intent.putExtra(P + "extra.KEY", "caller's own extra");
		return intent;
	}

	/**
	 * Polls for up to 20 s, idling the main looper each round so that queued local broadcasts are
	 * delivered, and returns the first matching intent. The download runs off the main thread, so
	 * the loop sleeps 20 ms between rounds instead of failing at once.
	 */
	private Intent await(String action)
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i : received)
				if (i.getAction().equals(P + "FileDownloader.broadcast." + action))
					return i;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Lists everything received so far, to show what came instead.
		throw new AssertionError("no " + action + " in " + received);
	}

	private List<String> actions()
	{
		List<String> list = new ArrayList<>();
		for (Intent i : received)
			list.add(i.getAction().substring((P + "FileDownloader.broadcast.").length()));
		return list;
	}

	@Test
	public void downloadArrivesWithItsBroadcasts() throws Exception
	{
		File dest = new File(dir, "song.mp3");
		Robolectric.buildService(FileDownloader.class, request(base + "/song.mp3", dest.getPath())).create().startCommand(0, 1);
		Intent done = await("DOWNLOADED");
		// The exact sequence for a 5 MiB body: one DOWNLOADING, two PROGRESS and one DOWNLOADED,
		// with no error or cancel.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		assertEquals(dest.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(base + "/song.mp3", done.getStringExtra(P + "extra.FROM_URI"));
		assertEquals("caller's own extra", done.getStringExtra(P + "extra.KEY"));
		// Index 1 is the first PROGRESS; its total matches the Content-Length sent by the server.
		assertEquals(BODY.length, received.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));
		// The download goes to a ".part" file next to the destination, and nothing of it may be
		// left once the file is in place.
		assertFalse(new File(dest.getPath() + ".part").exists());
	}

	@Test
	public void refusedRequestsGiveError()
	{
		// No context serves "/missing", so the server answers 404 and the downloader must report
		// ERROR.
		Robolectric.buildService(FileDownloader.class, request(base + "/missing", new File(dir, "a").getPath())).create().startCommand(0, 1);
		await("ERROR");
		received.clear();
		Intent html = request(base + "/page", new File(dir, "b").getPath());
		// The list holds "TEXT/HTML" in upper case while the server sends "text/html;
		// charset=utf-8"; the expected ERROR shows the match ignores case and the charset
		// parameter, and no file b is created.
		html.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("TEXT/HTML")));
		Robolectric.buildService(FileDownloader.class, html).create().startCommand(0, 1);
		await("ERROR");
		assertFalse(new File(dir, "b").exists());
		received.clear();
		// A request without FROM_URI is refused with the invalid parameters message.
		Robolectric.buildService(FileDownloader.class, request(null, new File(dir, "c").getPath())).create().startCommand(0, 1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
				await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void cancelForThatUrlStopsTheDownload()
	{
		File dest = new File(dir, "slow.mp3");
		String url = base + "/song.mp3?slow";
		ServiceController<FileDownloader> service = Robolectric.buildService(FileDownloader.class, request(url, dest.getPath())).create().startCommand(0, 1);
		// By the first PROGRESS the server has sent 3 MiB and is blocked, so the download is
		// mid-way when the cancel arrives.
		await("PROGRESS");
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url);
		// The CANCEL goes to the same service instance with a new start id and names the running
		// URL, query string included.
		service.withIntent(cancel).startCommand(0, 2);
		// CANCELLED is checked straight after the cancel command, without waiting.
		assertTrue(actions().contains("CANCELLED"));
		// Lets the server finish its reply, so the downloader's read can return and its worker can
		// end.
		release.countDown();
		// Waits for the download's worker to finish, then for what it broadcast.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// After a cancel, neither the destination nor its ".part" file remains, and DOWNLOADED is
		// never broadcast.
		assertFalse(dest.exists());
		assertFalse(new File(dest.getPath() + ".part").exists());
		assertFalse(actions().contains("DOWNLOADED"));
	}

	@Test
	public void cancelForAnotherUrlLeavesTheDownloadAlone()
	{
		File dest = new File(dir, "kept.mp3");
		ServiceController<FileDownloader> service = Robolectric.buildService(FileDownloader.class, request(base + "/song.mp3?slow", dest.getPath())).create().startCommand(0, 1);
		await("PROGRESS");
		// This CANCEL names a URL that is not downloading, so it must not touch the running
		// download.
		service.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/queued.mp3")).startCommand(0, 2);
		release.countDown();
		await("DOWNLOADED");
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// The same four broadcasts as an undisturbed download, with no CANCELLED among them, and
		// the file is kept.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		assertTrue(dest.exists());
	}
}
