/*
 * Runs the same three checks on each of three screens, named by their class names and loaded by
 * reflection. The ScreenHost rule serves each screen's playlist manager and holds its lookups;
 * tests launch or open screens through it and pump the work they start. Checks read the playlist
 * adapter, the rows, the refresh menu item and the track info dialog. Saved playlists are files
 * named after the screen's simple class name plus "_playlist.json".
 */
package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.idle;
import static com.Tortera.hindiasongs.ScreenHost.recycler;
import static com.Tortera.hindiasongs.ScreenHost.refreshItem;
import static com.Tortera.hindiasongs.ScreenHost.row;
import static com.Tortera.hindiasongs.ScreenHost.saveStream;
import static com.Tortera.hindiasongs.ScreenHost.shoutcastServer;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static com.Tortera.hindiasongs.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import com.sun.net.httpserver.HttpServer;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The three screens whose list has an expandable entry (more.m3u), opened from the launcher's row:
 * their playlist manager expands the list and saves it, the next open loads the saved list, the
 * refresh item expands it again, and a saved live stream shows its figures in its track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreenTest
{
	/**
	 * The display name is the screen's class name, so each failing run names its screen.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { "Audio483199" }, { "Audio483710" }, { "Audio483964" } });
	}

	@Rule
	public final ScreenHost host = new ScreenHost();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Class<? extends AndromoActivity> type;

	public ExpandableScreenTest(String screen) throws ClassNotFoundException
	{
		// The class must sit in this test's package and extend AndromoActivity; otherwise
		// Class.forName or asSubclass throws and the run fails in its constructor.
		type = Class.forName(ExpandableScreenTest.class.getPackage().getName() + "." + screen).asSubclass(AndromoActivity.class);
	}

	@Before
	public void setUp() throws ClassNotFoundException
	{
		host.serveManager(type);
		host.holdLookups();
	}

	@Test
	public void expandsAndSavesItsListThenLoadsTheSavedOneAndRefreshExpandsAgain()
	{
		// The first launch has no saved file, so its manager expands the list and writes the file
		// checked below.
		ActivityController<? extends AndromoActivity> first = host.launch(type);
		expands(first.get());
		assertTrue(app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
		// Takes the first screen down fully, then pumps any work still queued, before the second
		// launch.
		first.pause().stop().destroy();
		host.pump();

		AndromoActivity again = host.launch(type).get();
		host.pump("EXPAND");
		// Nothing was started up to the EXPAND point, yet the third track is already there: the
		// second launch read the saved file rather than expanding.
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals("track3.wav", ((PlaylistAdapter) recycler(again).getAdapter()).getItem(2).url);
		// The refresh item runs the full expansion again, with the same checks as the first
		// launch.
		shadowOf(again).clickMenuItem(R.id.refresh);
		expands(again);
	}

	/** Runs what the screen started up to its EXPAND, while the refresh item spins, then the EXPAND: the expanded list shows. */
	private void expands(AndromoActivity screen)
	{
		host.pump("EXPAND");
		// A started service is waiting, and the refresh item's action view shows while the list is
		// not yet expanded.
		assertNotNull(shadowOf(app).peekNextStartedService());
		assertNotNull(refreshItem(screen).getActionView());
		host.pump();
		// Once the work has run, the action view is removed and the adapter holds all three
		// tracks, with the third title shown in row 2.
		assertNull(refreshItem(screen).getActionView());
		assertEquals(3, recycler(screen).getAdapter().getItemCount());
		assertEquals("track3.wav", ((PlaylistAdapter) recycler(screen).getAdapter()).getItem(2).url);
		assertEquals("Track Three", text(row(screen, 2), R.id.row_title));
	}

	@Test
	public void anAssetLookupRestoredBeforeTheListReturnsShowsTheBasicInfo()
	{
		ActivityController<? extends AndromoActivity> screen = host.launch(type);
		host.pump();
		// The lookup for row 0 is held by the host, so the state below is saved while it is still
		// running.
		trackInfo(screen.get(), 0); // its lookup is still running
		Bundle state = new Bundle();
		screen.saveInstanceState(state).pause().stop();
		// A new screen is created from the saved bundle with the same intent, so it still has to
		// load its list again.
		ActivityController<? extends AndromoActivity> next = Robolectric.buildActivity(type, screen.getIntent()).create(state);
		// As the framework restores the progress dialog, before the saved list is loaded again.
		next.get().showDialog(3);
		idle();
		// Even without its list, the restored dialog shows the track's title from the basic info.
		assertEquals("Track One", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		next.destroy();
	}

	@Test
	public void showsASavedLiveStreamAndItsFigures() throws Exception
	{
		// The server answers with one comma-separated status line. The asserted text maps its
		// figures to listeners, peak, max, unique listeners and bitrate, and keeps the song title
		// whole even though it contains a comma.
		HttpServer server = shoutcastServer("12,1,40,100,30,128,Song, with a comma");
		try {
			// The stream is saved with the server's real port, so the lookup reaches this server.
			saveStream(type, "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
			AndromoActivity screen = host.open(type);
			assertEquals(1, recycler(screen).getAdapter().getItemCount());
			assertEquals("Radio", text(row(screen, 0), R.id.row_title));
			trackInfo(screen, 0);
			// The host completes the held lookup and returns the track info dialog it filled in.
			Dialog info = host.finishLookup();
			assertEquals("Radio\n\nSong, with a comma", text(info, R.id.title_text));
			assertEquals("Online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("A live stream", text(info, R.id.description_text));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
