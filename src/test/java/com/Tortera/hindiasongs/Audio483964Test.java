package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.menu;
import static com.Tortera.hindiasongs.ScreenHost.refreshItem;
import static com.Tortera.hindiasongs.ScreenHost.row;
import static com.Tortera.hindiasongs.ScreenHost.saveStream;
import static com.Tortera.hindiasongs.ScreenHost.shoutcastServer;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static com.Tortera.hindiasongs.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screen Audio483964, opened from the launcher's row. The services it starts are handed to a
 * real AudioService and a real playlist manager, as the framework would; the manager works on its
 * own thread, so the tests idle the main looper until the screen shows the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio483964Test
{
	private static final String PM = "com.Tortera.hindiasongs.Audio483964.PlaylistManager.";
	private static final String FILE = "Audio483964_playlist.json";
	private static final List<String> TRACKS = Arrays.asList("Track One", "Track Two", "Track Three");

	@Rule
	public final ScreenHost host = new ScreenHost();
	private Application app;
	/** Actions of the services the screen started, in order; a held action waits in {@link #held}. */
	private final List<String> started = new ArrayList<>();
	private final List<Intent> held = new ArrayList<>();
	private String hold;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		Audio483964_PlaylistManager.setCurrentPlaylist(null);
		Audio483964_PlaylistManager manager = Robolectric.buildService(Audio483964_PlaylistManager.class).create().get();
		host.serve(Audio483964_PlaylistManager.class, (intent, startId) -> manager.onStartCommand(intent, 0, startId));
	}

	@Test
	public void expandableEntryIsExpandedSavedThenLoadedAndRefreshed()
	{
		ActivityController<Audio483964> controller = host.launch(Audio483964.class);
		Audio483964 screen = controller.get();
		hold = PM + "action.EXPAND";
		waitFor(() -> !held.isEmpty());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio483964_PlaylistManager.readStatus(app));
		assertNotNull(refreshItem(screen).getActionView());
		release();
		waitFor(() -> rows(screen).equals(TRACKS) && Audio483964_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		assertNull(refreshItem(screen).getActionView());
		assertTrue(app.getFileStreamPath(FILE).exists());
		controller.pause().stop().destroy();

		started.clear();
		Audio483964 reopened = host.launch(Audio483964.class).get();
		waitFor(() -> rows(reopened).equals(TRACKS));
		assertTrue(started.contains(PM + "action.LOAD"));
		assertFalse(started.contains(PM + "action.EXPAND"));

		hold = PM + "action.EXPAND";
		menu(reopened).performIdentifierAction(R.id.refresh, 0);
		waitFor(() -> !held.isEmpty());
		assertNotNull(refreshItem(reopened).getActionView());
		release();
		waitFor(() -> refreshItem(reopened).getActionView() == null);
		assertEquals(TRACKS, rows(reopened));
	}

	@Test
	public void savedLiveStreamShowsTheStreamsFigures() throws Exception
	{
		HttpServer server = shoutcastServer("12,1,40,100,30,128,Some Song, Live");
		try {
			saveStream(Audio483964.class, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
			Audio483964 screen = host.launch(Audio483964.class).get();
			waitFor(() -> rows(screen).equals(Arrays.asList("Radio")));
			trackInfo(screen, 0);
			Dialog info = waitForInfo("Radio\n\nSome Song, Live");
			assertEquals("Online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("A live stream", text(info, R.id.description_text));
		} finally {
			server.stop(0);
		}
	}

	private Dialog waitForInfo(String title)
	{
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog(), R.id.title_text).equals(title));
		return ShadowDialog.getLatestDialog();
	}

	private static List<String> rows(Audio483964 screen)
	{
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++)
			titles.add(text(recycler.getChildAt(i), R.id.row_title));
		return titles;
	}

	/** Hands every service the screen started to the real service; a held action waits. */
	private void route()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent.getAction());
			if (intent.getAction().equals(hold))
				held.add(intent);
			else
				host.deliver(intent);
		}
	}

	private void release()
	{
		hold = null;
		for (Intent intent : held)
			host.deliver(intent);
		held.clear();
	}

	/** Runs the main looper, the started services and the manager's thread until the condition holds. */
	private void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	private void idle()
	{
		route();
		shadowOf(Looper.getMainLooper()).idle();
		// Lets a frame lay the list out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
	}

	private static void sleep(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
