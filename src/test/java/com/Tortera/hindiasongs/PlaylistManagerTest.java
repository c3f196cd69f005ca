/*
 * Runs the playlist managers' requests end to end and checks what they broadcast, what file they
 * write and the status they store. setUp clears the static current playlist and registers a
 * receiver for every screen in DashboardActivity.SCREENS. start builds a new service for each
 * request, and await idles the main looper until the manager's worker has broadcast the awaited
 * action. describe turns a playlist into comparable text, and the status is read back from shared
 * preferences. Audio483964 covers each request kind; roundTrip repeats save and load for other
 * screens.
 */
package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist managers as their screens use them: intents with the app's prefix, the playlist
 * handed over through setCurrentPlaylist, results read from local broadcasts. Each request runs
 * on the manager's own worker thread, started through onStartCommand as the framework does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extras share one prefix for every screen, while actions and broadcasts use PM, the prefix
	 * that includes the screen.
	 */
	private static final String EXTRA = "com.Tortera.hindiasongs.PlaylistManager.extra.";
	private static final String PM = "com.Tortera.hindiasongs.Audio483964.PlaylistManager.";
	private static final String FILE = "Audio483964_playlist.json";

	private Application app;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so it is cleared here to keep one test's list out of the
		// next.
		Audio483964_PlaylistManager.setCurrentPlaylist(null);
		for (String screen : DashboardActivity.SCREENS)
			listen(screen);
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndLoadBringsItBack()
	{
		Playlist saved = twoTracks("Audio483964");
		Audio483964_PlaylistManager.setCurrentPlaylist(saved);
		start(Audio483964_PlaylistManager.class, request(PM, "SAVE"));
		// The SAVED broadcast echoes the FILENAME from the request.
		assertEquals(FILE, await(PM + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio483964_PlaylistManager.readStatus(app));
		Audio483964_PlaylistManager.setCurrentPlaylist(null);

		// A 24 hour limit (86,400,000 ms), so the file written just before counts as fresh.
		start(Audio483964_PlaylistManager.class, request(PM, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		Intent loaded = await(PM + "broadcast.PLAYLIST_LOADED");
		Playlist playlist = Audio483964_PlaylistManager.getCurrentPlaylist();
		// The loaded list is a new instance read from the file, yet its id, name, folder and
		// tracks match the saved one.
		assertNotSame(saved, playlist);
		assertEquals(describe(saved), describe(playlist));
		assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio483964_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadRejectsStaleMissingAndUnreadableFiles() throws Exception
	{
		Audio483964_PlaylistManager.setCurrentPlaylist(twoTracks("Audio483964"));
		start(Audio483964_PlaylistManager.class, request(PM, "SAVE"));
		await(PM + "broadcast.PLAYLIST_SAVED");
		// Waits 20 ms so the file is older than the 10 ms limit of the next LOAD, which must
		// therefore report STALE.
		Thread.sleep(20);

		start(Audio483964_PlaylistManager.class, request(PM, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", await(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		assertTrue(app.deleteFile(FILE));
		received.clear();
		start(Audio483964_PlaylistManager.class, request(PM, "LOAD"));
		assertEquals("NOT_FOUND", await(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio483964_PlaylistManager.readStatus(app));

		// A file that exists but is not JSON must give ERROR_LOADING, and the failed load must
		// leave no loading status behind.
		try (java.io.FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("not json".getBytes("UTF-8"));
		}
		received.clear();
		start(Audio483964_PlaylistManager.class, request(PM, "LOAD"));
		assertEquals("ERROR_LOADING", await(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio483964_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void expandBuildsThePlaylistFromTheArraysAndSavesIt()
	{
		// As the screen seeds it: an item-less list with the key, then EXPAND from its arrays.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		// Only the key is set, so the EXPAND below must take every track from the resource arrays.
		seed.key = "Audio483964/playlist_915105_787860_483964";
		Audio483964_PlaylistManager.setCurrentPlaylist(seed.build());
		start(Audio483964_PlaylistManager.class, expand());
		await(PM + "broadcast.PLAYLIST_EXPANDED");
		assertEquals(PlaylistStatus.EXPANDED, Audio483964_PlaylistManager.readStatus(app));
		Playlist expanded = Audio483964_PlaylistManager.getCurrentPlaylist();
		// The expanded list takes its id from the key and its folder "Audio483964", and it holds
		// the two tracks from the arrays plus track3 from more.m3u.
		assertEquals("Audio483964/playlist_915105_787860_483964 Audio483964\ntrack1.wav|Track One|The first track|ASSET\n"
				+ "track2.wav|Track Two|The second track|ASSET\ntrack3.wav|Track Three|Tracks listed in more.m3u|ASSET\n",
				expanded.id + " " + expanded.folder + "\n" + PlaylistTest.urls(expanded));
		// EXPAND alone keeps the list in memory only; the file appears only when the request asks
		// for saving.
		assertFalse(app.getFileStreamPath(FILE).exists());

		// With FILENAME and SAVE_AFTER_EXPANDING, the expand ends in a save, so the broadcast and
		// the stored status are those of SAVED.
		start(Audio483964_PlaylistManager.class, expand().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		await(PM + "broadcast.PLAYLIST_SAVED");
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio483964_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandWithoutCurrentPlaylistReportsErrorExpanding()
	{
		// setUp left no current playlist, so EXPAND has nothing to expand and reports
		// ERROR_EXPANDING both in its broadcast and in the stored status.
		start(Audio483964_PlaylistManager.class, expand());
		assertEquals("ERROR_EXPANDING", await(PM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio483964_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsARunningLoadOrExpand()
	{
		assertEquals("CANCELLED_LOADING", cancelWhileBusy(request(PM, "LOAD")));
		// An EXPAND needs a current playlist to get as far as the cancel; without one it would
		// report ERROR_EXPANDING instead.
		Audio483964_PlaylistManager.setCurrentPlaylist(twoTracks("Audio483964"));
		assertEquals("CANCELLED_EXPANDING", cancelWhileBusy(expand()));
		assertFalse(Audio483964_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void statusQueriesReadTheStoredStatus()
	{
		// Before any status is stored, the stored status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio483964_PlaylistManager.readStatus(app));
		for (PlaylistStatus status : PlaylistStatus.values()) {
			// The preferences file is named by PM without its trailing dot, with the enum name
			// stored under "STATUS"; each value is written directly and then read back through
			// every query.
			app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
			assertEquals(status, Audio483964_PlaylistManager.readStatus(app));
			// Of all the statuses, only LOADING and EXPANDING count as loading, only EXPANDING as
			// expanding, and only SAVING and EXPANDING as saving.
			assertEquals(status.name(), status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, Audio483964_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(status.name(), status == PlaylistStatus.EXPANDING, Audio483964_PlaylistManager.isExpanding(app));
			assertEquals(status.name(), status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, Audio483964_PlaylistManager.isSavingOrExpanding(app));
		}
	}

	@Test
	public void audio483050LoadsWhatItSaved()
	{
		roundTrip(Audio483050_PlaylistManager.class, "Audio483050", Audio483050_PlaylistManager::setCurrentPlaylist, Audio483050_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio483199LoadsWhatItSaved()
	{
		roundTrip(Audio483199_PlaylistManager.class, "Audio483199", Audio483199_PlaylistManager::setCurrentPlaylist, Audio483199_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio483494LoadsWhatItSaved()
	{
		roundTrip(Audio483494_PlaylistManager.class, "Audio483494", Audio483494_PlaylistManager::setCurrentPlaylist, Audio483494_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio483710LoadsWhatItSaved()
	{
		roundTrip(Audio483710_PlaylistManager.class, "Audio483710", Audio483710_PlaylistManager::setCurrentPlaylist, Audio483710_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio483909LoadsWhatItSaved()
	{
		roundTrip(Audio483909_PlaylistManager.class, "Audio483909", Audio483909_PlaylistManager::setCurrentPlaylist, Audio483909_PlaylistManager::getCurrentPlaylist);
	}

	/**
	 * Each screen has its own manager class with its own static current playlist, so its setter
	 * and getter come in as method references. Intents are built with that screen's prefix and a
	 * "<screen>_playlist.json" file.
	 */
	private void roundTrip(Class<? extends IntentService> manager, String screen, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent)
	{
		String prefix = "com.Tortera.hindiasongs." + screen + ".PlaylistManager.";
		Playlist saved = twoTracks(screen);
		setCurrent.accept(saved);
		start(manager, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
		await(prefix + "broadcast.PLAYLIST_SAVED");
		setCurrent.accept(null);
		start(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
		await(prefix + "broadcast.PLAYLIST_LOADED");
		assertNotSame(saved, getCurrent.get());
		assertEquals(describe(saved), describe(getCurrent.get()));
	}

	/** Delivers the request while the worker is busy, then CANCEL, and returns the reported status. */
	private String cancelWhileBusy(Intent request)
	{
		received.clear();
		ServiceController<Audio483964_PlaylistManager> controller = Robolectric.buildService(Audio483964_PlaylistManager.class, request).create();
		// The IntentService's worker looper, read from its private mServiceLooper field.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		// Paused, so the queued request cannot run before the CANCEL below.
		shadowOf(worker).pause();
		controller.startCommand(0, 1);
		// onStartCommand is called directly because the controller's intent already holds the
		// request. With the worker paused, the CANCEL has to take effect from onStartCommand
		// itself; once unpaused, the request reports its cancelled status through an ERROR
		// broadcast.
		controller.get().onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
		shadowOf(worker).unPause();
		return await(PM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS");
	}

	private Playlist twoTracks(String screen)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = screen + "/playlist_test";
		// The empty second description checks that an empty field survives the save and load round
		// trip.
		return expander.addTracks(new String[] { "track1.wav", "track2.wav" }, new String[] { "One", "Two" },
				new String[] { "First", "" }, new String[] { "asset", "asset" }).build();
	}

	private static Intent request(String prefix, String action)
	{
		// Every request names the same FILENAME, so SAVE and LOAD meet on one file.
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
	}

	private static Intent expand()
	{
		// Passes resource ids of the screen's arrays; no FILENAME, so a plain EXPAND saves
		// nothing.
		return new Intent(PM + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio483964_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio483964_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio483964_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio483964_track_types);
	}

	private static void start(Class<? extends IntentService> manager, Intent intent)
	{
		// A fresh service instance for every request, with start id 1 each time.
		Robolectric.buildService(manager, intent).create().startCommand(0, 1);
	}

	private void listen(String screen)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction("com.Tortera.hindiasongs." + screen + ".PlaylistManager.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	/** Idles the main looper until the manager's worker thread has broadcast the action. */
	private Intent await(String action)
	{
		// Gives up after 10 s; the message lists what did arrive instead.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
				if (action.equals(intent.getAction()))
					return intent;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no " + action + " in " + received);
	}

	private static String describe(Playlist playlist)
	{
		// Fails at once on a null list instead of comparing the text "null".
		assertNotNull(playlist);
		return playlist.id + "|" + playlist.name + "|" + playlist.folder + "\n" + PlaylistTest.urls(playlist);
	}
}
