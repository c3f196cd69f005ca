package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.recycler;
import static com.Tortera.hindiasongs.ScreenHost.row;
import static com.Tortera.hindiasongs.ScreenHost.saveStream;
import static com.Tortera.hindiasongs.ScreenHost.shoutcastServer;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static com.Tortera.hindiasongs.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Audio483199 screen, opened from the launcher, with the AudioService it binds and starts and
 * the Audio483199_PlaylistManager that loads, expands and saves its list.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio483199Test
{
	private static final String PREFIX = "com.Tortera.hindiasongs.Audio483199.PlaylistManager.action.";
	@Rule
	public final ScreenHost host = new ScreenHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		Audio483199_PlaylistManager manager = Robolectric.buildService(Audio483199_PlaylistManager.class).create().get();
		host.serve(Audio483199_PlaylistManager.class, (intent, startId) -> manager.onHandleIntent(intent));
		host.holdLookups();
	}

	@Test
	public void expandsItsListThroughTheManagerSavesItAndLoadsItWithinADay()
	{
		ActivityController<Audio483199> first = host.launch(Audio483199.class);
		Audio483199 screen = first.get();
		assertEquals(PREFIX + "LOAD", step());
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		assertEquals(PREFIX + "EXPAND", step());
		assertEquals(null, refresh.getActionView());
		assertEquals(3, recycler(screen).getAdapter().getItemCount());
		assertEquals("Track Three", text(row(screen, 2), R.id.row_title));
		assertTrue(new File(app.getFilesDir(), "Audio483199_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio483199_PlaylistManager.getStatus(screen));
		first.pause().stop().destroy();
		assertEquals(PREFIX + "SAVE", step());

		Audio483199 again = host.launch(Audio483199.class).get();
		assertEquals(PREFIX + "LOAD", step());
		assertEquals(PlaylistStatus.FRESH, Audio483199_PlaylistManager.getStatus(again));
		assertEquals(PREFIX + "SAVE", step());
		assertEquals(null, step());
		assertEquals(3, recycler(again).getAdapter().getItemCount());
		assertEquals("Track Three", text(row(again, 2), R.id.row_title));

		shadowOf(again).clickMenuItem(R.id.refresh);
		refresh = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		assertEquals(PREFIX + "EXPAND", step());
		assertEquals(null, refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio483199_PlaylistManager.getStatus(again));
	}

	@Test
	public void showsASavedLiveStreamAndItsFigures() throws Exception
	{
		HttpServer server = shoutcastServer("12,1,40,100,30,128,Song, with a comma");
		try
		{
			saveStream(Audio483199.class, "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
			Audio483199 screen = host.open(Audio483199.class);
			assertEquals(1, recycler(screen).getAdapter().getItemCount());
			assertEquals("Radio", text(row(screen, 0), R.id.row_title));

			assertTrue(trackInfo(screen, 0) instanceof ProgressDialog);
			Dialog info = host.finishLookup();
			assertEquals("Radio\n\nSong, with a comma", text(info, R.id.title_text));
			assertEquals("Online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("A live stream", text(info, R.id.description_text));
		}
		finally
		{
			server.stop(0);
		}
	}

	/**
	 * Hands the started commands to their services, as Android would, up to the next one for the
	 * playlist manager, which runs it on the test's thread; returns that one's action, or null when none.
	 */
	private String step()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
		{
			host.deliver(intent);
			if (!intent.getComponent().getClassName().equals(AudioService.class.getName()))
			{
				shadowOf(Looper.getMainLooper()).idle();
				return intent.getAction();
			}
		}
		return null;
	}
}
