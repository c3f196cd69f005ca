package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.menu;
import static com.Tortera.hindiasongs.ScreenHost.refreshItem;
import static com.Tortera.hindiasongs.ScreenHost.row;
import static com.Tortera.hindiasongs.ScreenHost.shoutcastServer;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
	private static final String KEY = "Audio483964/playlist_915105_787860_483964";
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
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
		// Asset descriptors are told apart by their offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Audio483964_PlaylistManager.setCurrentPlaylist(null);
		Audio483964_PlaylistManager manager = Robolectric.buildService(Audio483964_PlaylistManager.class).create().get();
		host.serve(Audio483964_PlaylistManager.class, (intent, startId) -> manager.onStartCommand(intent, 0, startId));
	}

	@Test
	public void showsItsTitleTracksAndControls()
	{
		Audio483964 screen = host.launch(Audio483964.class).get();
		waitFor(() -> rows(screen).equals(TRACKS));
		assertEquals(app.getString(R.string.Audio483964_activity_title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollowThePlayer()
	{
		Audio483964 screen = host.launch(Audio483964.class).get();
		waitFor(() -> rows(screen).equals(TRACKS));
		row(screen, 0).performClick();
		waitFor(() -> host.service.isPlaying());
		assertEquals("Track One", text(screen, R.id.track_title));
		assertEquals("1:01", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		waitFor(() -> host.service.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.play).performClick();
		waitFor(() -> host.service.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		waitFor(() -> host.service.getPosition() >= 30000 && seekBar.getProgress() >= 30000);

		screen.findViewById(R.id.next).performClick();
		waitFor(() -> host.service.isPlaying() && text(screen, R.id.track_title).equals("Track Two"));
		screen.findViewById(R.id.prev).performClick();
		waitFor(() -> host.service.isPlaying() && text(screen, R.id.track_title).equals("Track One"));

		menu(screen).performIdentifierAction(R.id.stop, 0);
		waitFor(() -> host.service.isStopped() && text(screen, R.id.track_title).equals(app.getString(R.string.no_track)));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreSetByButtonAndMenuAndKept()
	{
		ActivityController<Audio483964> controller = host.launch(Audio483964.class);
		Audio483964 screen = controller.get();
		waitFor(() -> rows(screen).equals(TRACKS));
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		Object on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		assertNotEquals(on, shuffle.getColorFilter());

		shuffle.performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(on, shuffle.getColorFilter());
		repeat.performClick();
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(on, repeat.getColorFilter());
		assertIcon(R.drawable.ic_repeat_one_black_24dp, repeat);

		menu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);
		menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
		assertNotEquals(on, shuffle.getColorFilter());
		assertIcon(R.drawable.ic_repeat_black_24dp, repeat);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();

		Audio483964 reopened = host.launch(Audio483964.class).get();
		waitFor(() -> rows(reopened).equals(TRACKS));
		ImageView repeatAgain = reopened.findViewById(R.id.indicator_repeat);
		assertEquals(on, repeatAgain.getColorFilter());
		assertIcon(R.drawable.ic_repeat_black_24dp, repeatAgain);
		assertNotEquals(on, ((ImageView) reopened.findViewById(R.id.indicator_shuffle)).getColorFilter());
		Menu menu = menu(reopened);
		reopened.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

		menu.performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertTrue((reopened.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(reopened).clickMenuItem(android.R.id.home);
		assertTrue(reopened.isFinishing());
	}

	@Test
	public void trackInfoShowsTheMetadataOrTheItemsOwnText() throws Exception
	{
		save(playlist(new String[] { "track1.wav", "missing.wav" }, new String[] { "Track One", "Lost" },
				new String[] { "The first track", "Not in the assets" }, new String[] { "asset", "asset" }));
		AssetFileDescriptor afd = app.getAssets().openFd("Audio483964/track1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audio483964 screen = host.launch(Audio483964.class).get();
		waitFor(() -> rows(screen).equals(Arrays.asList("Track One", "Lost")));

		openTrackInfo(screen, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Dialog info = waitForInfo("Track One");
		assertEquals("An Artist|An Album|1999|The first track", text(info, R.id.artist_text) + "|" + text(info, R.id.album_text)
				+ "|" + text(info, R.id.year_text) + "|" + text(info, R.id.description_text));
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The lookup is held until the progress dialog has been cancelled.
		List<Runnable> lookups = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		openTrackInfo(screen, 0);
		TrackInfoTask lookup = screen.trackInfoTask;
		ShadowDialog.getLatestDialog().cancel();
		idle();
		lookups.forEach(Runnable::run);
		idle();
		assertTrue(lookup.isCancelled());
		assertNull(screen.trackInfoTask);
		assertFalse(info.isShowing());

		// Robolectric prepares a managed dialog only when it creates it, so this runs on a new screen.
		Audio483964 other = host.launch(Audio483964.class).get();
		waitFor(() -> rows(other).equals(Arrays.asList("Track One", "Lost")));
		openTrackInfo(other, 1);
		info = waitForInfo("Lost");
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Not in the assets", text(info, R.id.description_text));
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
			save(playlist(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" }, new String[] { "Radio" },
					new String[] { "Live radio" }, new String[] { "stream" }));
			Audio483964 screen = host.launch(Audio483964.class).get();
			waitFor(() -> rows(screen).equals(Arrays.asList("Radio")));
			openTrackInfo(screen, 0);
			Dialog info = waitForInfo("Radio\n\nSome Song, Live");
			assertEquals("Online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("Live radio", text(info, R.id.description_text));
		} finally {
			server.stop(0);
		}
	}

	private Playlist playlist(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = KEY;
		return expander.addTracks(files, titles, descriptions, types).build();
	}

	/** The file the screen's manager saves, as it saves it. */
	private void save(Playlist playlist) throws Exception
	{
		new Playlist.PlaylistLoader(playlist).save(app, FILE);
	}

	/** The track's context menu, built as a long press builds it, then its track info entry. */
	private void openTrackInfo(Audio483964 screen, int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(app.getString(R.string.audio_context_menu_track_info)))
				trackInfo = menu.getItem(i);
		screen.onContextItemSelected(trackInfo);
	}

	private Dialog waitForInfo(String title)
	{
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog(), R.id.title_text).equals(title));
		return ShadowDialog.getLatestDialog();
	}

	private static void assertIcon(int drawable, ImageView view)
	{
		assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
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
