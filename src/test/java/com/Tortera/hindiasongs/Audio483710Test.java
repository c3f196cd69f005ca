package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.recycler;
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
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Audio483710 screen's expandable entry, expanded, saved and loaded through the Audio483710_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio483710Test
{
	@Rule
	public final ScreenHost host = new ScreenHost();
	private final Application app = RuntimeEnvironment.getApplication();
	/** The playlist manager's commands as they were handed to it, by the last part of their action. */
	private final List<String> managerActions = new ArrayList<>();

	@Before
	public void setUp()
	{
		Audio483710_PlaylistManager manager = Robolectric.buildService(Audio483710_PlaylistManager.class).create().get();
		host.serve(Audio483710_PlaylistManager.class, (intent, startId) -> {
			managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			manager.onHandleIntent(intent);
		});
		host.holdLookups();
	}

	@Test
	public void expandsItsListThenLoadsTheSavedOneAndShowsALiveStreamsFigures() throws Exception
	{
		ActivityController<Audio483710> first = host.launch(Audio483710.class);
		host.pump("EXPAND");
		assertEquals(Arrays.asList("LOAD"), managerActions);
		assertNotNull(refreshItem(first.get()).getActionView());
		host.pump();
		assertNull(refreshItem(first.get()).getActionView());
		assertEquals(3, recycler(first.get()).getAdapter().getItemCount());
		assertEquals("Track Three", text(row(first.get(), 2), R.id.row_title));
		assertTrue(app.getFileStreamPath("Audio483710_playlist.json").exists());
		first.pause().stop().destroy();
		host.pump();

		managerActions.clear();
		ActivityController<Audio483710> second = host.launch(Audio483710.class);
		Audio483710 again = second.get();
		host.pump();
		assertFalse(managerActions.contains("EXPAND"));
		assertEquals("Track Three", text(row(again, 2), R.id.row_title));
		shadowOf(again).clickMenuItem(R.id.refresh);
		host.pump("EXPAND");
		assertNotNull(refreshItem(again).getActionView());
		host.pump();
		assertNull(refreshItem(again).getActionView());
		assertEquals(3, recycler(again).getAdapter().getItemCount());
		second.pause().stop().destroy();
		host.pump();

		HttpServer server = shoutcastServer("5,1,10,100,7,128,Live Song");
		try {
			saveStream(Audio483710.class, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
			Audio483710 live = host.open(Audio483710.class);
			assertEquals(1, recycler(live).getAdapter().getItemCount());
			assertEquals("Radio", text(row(live, 0), R.id.row_title));
			trackInfo(live, 0);
			Dialog info = host.finishLookup();
			assertEquals("Radio\n\nLive Song", text(info, R.id.title_text));
			assertEquals("Online\nListeners: 5 (7 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("A live stream", text(info, R.id.description_text));
		} finally {
			server.stop(0);
		}
	}
}
