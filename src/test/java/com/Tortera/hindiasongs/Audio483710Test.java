package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio483710 screen, opened from the launcher, with the AudioService it binds and starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio483710Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Runnable> background = new ArrayList<>();
	private final List<String> managerActions = new ArrayList<>();
	private AudioService service;
	private Audio483710_PlaylistManager manager;
	private int startId;

	@Before
	public void setUp()
	{
		service = Robolectric.buildService(AudioService.class).create().get();
		manager = Robolectric.buildService(Audio483710_PlaylistManager.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		// Every asset opens as the one data source "asset": a 2:05 track that prepares at once.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(125000, 0));
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	@Test
	public void opensWithTitleTracksAndIdleControls()
	{
		Audio483710 screen = open();
		assertEquals("Hindi Songs 4", screen.getTitle().toString());
		assertEquals("Hindi Songs 4", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(3, recycler(screen).getAdapter().getItemCount());
		assertEquals("Track One", text(row(screen, 0), R.id.row_title));
		assertEquals("Tracks listed in more.m3u", text(row(screen, 2), R.id.row_description));
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void playsTheTappedTrackAndTheControlsFollowThePlayer()
	{
		Audio483710 screen = open();
		row(screen, 1).performClick();
		pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", service.getCurrentItem().title);
		assertEquals("Track Two", text(screen, R.id.track_title));
		assertEquals("2:05", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The time polled once more after the pause is where the player stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0:03", text(screen, R.id.time_current));
		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Track Two", service.getCurrentItem().title);
		assertTrue(service.getPosition() >= 3000);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		pump();
		assertEquals(60, service.getPosition() / 1000);
		assertEquals("1:00", text(screen, R.id.time_current));

		click(screen, R.id.next);
		assertEquals("Track Three", service.getCurrentItem().title);
		assertEquals("Track Three", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Track Two", service.getCurrentItem().title);

		shadowOf(screen).clickMenuItem(R.id.stop);
		pump();
		assertTrue(service.isStopped());
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuAreKeptAndUpOrBackLeave()
	{
		Audio483710 screen = open();
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		Object active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		Object inactive = shuffle.getColorFilter();
		assertNotEquals(active, inactive);

		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(active, shuffle.getColorFilter());
		repeat.performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, repeat.getColorFilter());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, shuffle.getColorFilter());

		int toasts = ShadowToast.shownToastCount();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(active, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		Audio483710 again = open();
		assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(((Toolbar) again.findViewById(R.id.toolbar)).getNavigationIcon() != null);

		shadowOf(again).clickMenuItem(android.R.id.home);
		assertTrue(again.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void trackInfoShowsTheMetadataOrTheItemAndCanBeCancelled()
	{
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_DATE, "20010203T000000");
		Audio483710 screen = open();

		assertTrue(trackInfo(screen, 1) instanceof ProgressDialog);
		Dialog info = finishLookup();
		assertEquals("Track Two", text(info, R.id.title_text));
		assertEquals("An Artist", text(info, R.id.artist_text));
		assertEquals("An Album", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals("The second track", text(info, R.id.description_text));
		info.cancel();

		// Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next one.
		Audio483710 other = open();
		((PlaylistAdapter) recycler(other).getAdapter()).getItem(2).url = "missing.wav";
		trackInfo(other, 2);
		info = finishLookup();
		assertEquals("Track Three", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Tracks listed in more.m3u", text(info, R.id.description_text));
		info.cancel();

		Dialog progress = trackInfo(screen, 0);
		TrackInfoTask task = screen.metadataTask;
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertSame(progress, finishLookup());
		assertFalse(progress.isShowing());
	}

	@Test
	public void expandsItsListThenLoadsTheSavedOneAndShowsALiveStreamsFigures() throws Exception
	{
		ActivityController<Audio483710> first = launch();
		pump("EXPAND");
		assertEquals(Arrays.asList("LOAD"), managerActions);
		assertNotNull(refreshItem(first.get()).getActionView());
		pump();
		assertNull(refreshItem(first.get()).getActionView());
		assertEquals(3, recycler(first.get()).getAdapter().getItemCount());
		assertEquals("Track Three", text(row(first.get(), 2), R.id.row_title));
		assertTrue(app.getFileStreamPath("Audio483710_playlist.json").exists());
		first.pause().stop().destroy();
		pump();

		managerActions.clear();
		ActivityController<Audio483710> second = launch();
		Audio483710 again = second.get();
		pump();
		assertFalse(managerActions.contains("EXPAND"));
		assertEquals("Track Three", text(row(again, 2), R.id.row_title));
		shadowOf(again).clickMenuItem(R.id.refresh);
		pump("EXPAND");
		assertNotNull(refreshItem(again).getActionView());
		pump();
		assertNull(refreshItem(again).getActionView());
		assertEquals(3, recycler(again).getAdapter().getItemCount());
		second.pause().stop().destroy();
		pump();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>5,1,10,100,7,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			Playlist radio = new Playlist.PlaylistExpander("Audio483710/playlist_915105_787860_483710", "")
					.addTracks(new String[] { url }, new String[] { "Radio" }, new String[] { "A live stream" }, new String[] { "stream" }).build();
			new Playlist.PlaylistLoader(radio).save(app, "Audio483710_playlist.json");
			Audio483710 live = open();
			assertEquals(1, recycler(live).getAdapter().getItemCount());
			assertEquals("Radio", text(row(live, 0), R.id.row_title));
			trackInfo(live, 0);
			Dialog info = finishLookup();
			assertEquals("Radio\n\nLive Song", text(info, R.id.title_text));
			assertEquals("Online\nListeners: 5 (7 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("A live stream", text(info, R.id.description_text));
		} finally {
			server.stop(0);
		}
	}

	/** Opens the screen as DashboardActivity does, from its row, and lets the service connect and the list load. */
	private Audio483710 open()
	{
		Audio483710 screen = launch().get();
		pump();
		return screen;
	}

	private ActivityController<Audio483710> launch()
	{
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ListView list = dashboard.getListView();
		int position = Arrays.asList(DashboardActivity.SCREENS).indexOf("Audio483710");
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("com.Tortera.hindiasongs.Audio483710", intent.getComponent().getClassName());
		return Robolectric.buildActivity(Audio483710.class, intent).setup();
	}

	private void pump()
	{
		pump(null);
	}

	/**
	 * Hands the started AudioService commands to the service and the playlist manager's to the
	 * manager, as Android would, up to the first manager command ending in stopAt.
	 */
	private void pump(String stopAt)
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
		{
			if (stopAt != null && intent.getAction().endsWith(stopAt))
				return;
			shadowOf(app).getNextStartedService();
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, ++startId);
			else if (intent.getComponent().getClassName().equals(Audio483710_PlaylistManager.class.getName()))
			{
				managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				manager.onHandleIntent(intent);
			}
		}
	}

	private void click(Audio483710 screen, int id)
	{
		screen.findViewById(id).performClick();
		pump();
	}

	/** Long-presses a row, picks "Track info" from its context menu and returns the dialog shown. */
	private Dialog trackInfo(Audio483710 screen, int position)
	{
		row(screen, position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the lookups waiting in the background and returns the dialog then shown. */
	private Dialog finishLookup()
	{
		while (!background.isEmpty())
			background.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static MenuItem refreshItem(Audio483710 screen)
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private static RecyclerView recycler(Audio483710 screen)
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static View row(Audio483710 screen, int position)
	{
		return recycler(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Audio483710 screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		assertNotNull(view);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}
}
