/*
 * Runs the same jobs on each of the six screens, through ParameterizedRobolectricTestRunner, with
 * a fresh ScreenHost rule for every test. setUp serves the screen's playlist manager, makes every
 * asset the one 2:05 track and holds the background lookups, all before a screen opens. Each test
 * then drives the screen with clicks, menu actions and host.pump(), and checks both AudioService's
 * state and what the views show.
 */
package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.idle;
import static com.Tortera.hindiasongs.ScreenHost.idleFor;
import static com.Tortera.hindiasongs.ScreenHost.menu;
import static com.Tortera.hindiasongs.ScreenHost.recycler;
import static com.Tortera.hindiasongs.ScreenHost.row;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static com.Tortera.hindiasongs.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs all six screens do, each opened from the launcher's row with the AudioService it binds
 * and the playlist manager it starts: it lists its tracks, plays them, keeps its shuffle and repeat
 * modes, leaves, and shows a track's info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
	/** The screen, its title and its third row's description: 199, 710 and 964 expand more.m3u there. */
	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		// Each row is passed to the constructor as screen, title and third.
		return Arrays.asList(new Object[][] {
				{ "Audio483050", "Hindi Songs 1", "The third track" },
				{ "Audio483199", "Hindi Songs 2", "Tracks listed in more.m3u" },
				{ "Audio483494", "Hindi Songs 3", "The third track" },
				{ "Audio483710", "Hindi Songs 4", "Tracks listed in more.m3u" },
				{ "Audio483909", "Hindi Songs 5", "The third track" },
				{ "Audio483964", "Hindi Songs 6", "Tracks listed in more.m3u" } });
	}

	@Rule
	public final ScreenHost host = new ScreenHost();
	private final Class<? extends AndromoActivity> type;
	private final String title;
	private final String third;

	public ScreenTest(String screen, String title, String third) throws ClassNotFoundException
	{
		// Resolves the screen's class by name inside this package; it must be a subclass of
		// AndromoActivity.
		type = Class.forName(ScreenTest.class.getPackage().getName() + "." + screen).asSubclass(AndromoActivity.class);
		this.title = title;
		this.third = third;
	}

	@Before
	public void setUp() throws ClassNotFoundException
	{
		// The manager is served before any screen opens; intents started for it earlier would be
		// dropped.
		host.serveManager(type);
		ScreenHost.assetsAsOneTrack();
		host.holdLookups();
	}

	@Test
	public void launcherRowOpensItWithTitleTracksAndIdleControls()
	{
		AndromoActivity screen = host.open(type);
		assertEquals(title, screen.getTitle().toString());
		assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		List<String> titles = new ArrayList<>();
		// Reads each row's title for as many rows as the adapter reports.
		for (int i = 0; i < recycler(screen).getAdapter().getItemCount(); i++)
			titles.add(text(row(screen, i), R.id.row_title));
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), titles);
		assertEquals(third, text(row(screen, 2), R.id.row_description));
		// Before anything plays, the controls show no track, zero times, play without pause, and a
		// disabled seek bar.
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
		AndromoActivity screen = host.open(type);
		// The tap starts intents that pump() delivers to the services.
		row(screen, 1).performClick();
		host.pump();
		assertTrue(host.service.isPlaying());
		assertEquals("Track Two", host.service.getCurrentItem().title);
		assertEquals("Track Two", text(screen, R.id.track_title));
		// The total comes from the 125000 ms media info, and the seek bar's maximum is the same
		// 125000.
		assertEquals("2:05", text(screen, R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(125000, seekBar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// 3500 ms shows as 0:03 because part seconds are dropped; the seek bar's 3500 divided by
		// 1000 also gives 3.
		idleFor(3500);
		assertEquals("0:03", text(screen, R.id.time_current));
		assertEquals(3, seekBar.getProgress() / 1000);

		host.click(screen, R.id.pause);
		assertTrue(host.service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time's visibility changes between two checks 500 ms apart.
		idleFor(500);
		int blink = time.getVisibility();
		idleFor(500);
		assertNotEquals(blink, time.getVisibility());
		// Resuming keeps the track and its 3 s position and shows the time again.
		host.click(screen, R.id.play);
		assertTrue(host.service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("Track Two", host.service.getCurrentItem().title);
		assertEquals(3, host.service.getPosition() / 1000);

		// Calls the listener directly with fromUser true; 60000 ms becomes a 60 s position, shown
		// as 1:00.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		host.pump();
		assertEquals(60, host.service.getPosition() / 1000);
		assertEquals("1:00", text(screen, R.id.time_current));

		host.click(screen, R.id.next);
		assertEquals("Track Three", host.service.getCurrentItem().title);
		assertEquals("Track Three", text(screen, R.id.track_title));
		host.click(screen, R.id.prev);
		assertEquals("Track Two", host.service.getCurrentItem().title);
		assertTrue(host.service.isPlaying());

		// Stop is reached through the toolbar menu and resets the display to its idle state.
		menu(screen).performIdentifierAction(R.id.stop, 0);
		host.pump();
		assertTrue(host.service.isStopped());
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(0, seekBar.getProgress());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	@Config(qualifiers = "w320dp-h400dp")
	public void shuffleAndRepeatByButtonAndMenuAreKeptAndUpOrBackLeave()
	{
		// launch instead of open keeps the controller, so the screen can be taken through its
		// lifecycle later.
		ActivityController<? extends AndromoActivity> controller = host.launch(type);
		host.pump();
		AndromoActivity screen = controller.get();
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The active colour is read from the play button, and the inactive one from the shuffle
		// indicator before any change.
		Object active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		Object inactive = shuffle.getColorFilter();
		assertNotEquals(active, inactive);
		assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu(screen).findItem(R.id.repeat_mode_off).isChecked());

		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(active, shuffle.getColorFilter());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, shuffle.getColorFilter());
		// Each press moves repeat along off, one track, all tracks and back to off, with its own
		// toast and icon.
		repeat.performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, repeat.getColorFilter());

		// Choosing the modes from the menu shows no toast, unlike the buttons, but changes the
		// same indicators.
		int toasts = ShadowToast.shownToastCount();
		menu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu(screen).performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(active, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(screen).performIdentifierAction(R.id.goto_current_track, 0);
		// Nothing has played yet, so going to the current track only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		recycler(screen).scrollToPosition(2);
		idle();
		int position = ((LinearLayoutManager) recycler(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(position > 0);
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Up finishes the screen without starting another activity.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// The screen is taken to destroy, and pump() delivers whatever it started while leaving.
		controller.pause().stop().destroy();
		host.pump();

		// The reopened screen shows the modes AudioService kept and scrolls back to the same first
		// visible row.
		AndromoActivity again = host.open(type);
		assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		Menu menu = menu(again);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
		assertEquals(position, ((LinearLayoutManager) recycler(again).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void trackInfoShowsTheMetadataOrTheItemAndCanBeCancelled()
	{
		// The metadata is keyed by the shared "asset" source, so every asset track reports it. The
		// date 20010203T000000 is shown as the year 2001.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_DATE, "20010203T000000");
		AndromoActivity screen = host.open(type);

		// The lookup is held, so a progress dialog shows first.
		Dialog progress = trackInfo(screen, 1);
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());
		Dialog info = host.finishLookup();
		assertEquals("Track Two", text(info, R.id.title_text));
		assertEquals("An Artist", text(info, R.id.artist_text));
		assertEquals("An Album", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals("The second track", text(info, R.id.description_text));
		info.cancel();

		// Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next one.
		Activity other = host.open(type);
		((PlaylistAdapter) recycler(other).getAdapter()).getItem(2).url = "missing.wav";
		trackInfo(other, 2);
		info = host.finishLookup();
		assertEquals("Track Three", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(third, text(info, R.id.description_text));
		info.cancel();

		// Cancelling this progress dialog cancels its held lookup. finishLookup then shows no new
		// dialog and returns the same one, now hidden.
		progress = trackInfo(screen, 0);
		progress.cancel();
		idle();
		assertTrue(host.lookupsCancelled());
		assertSame(progress, host.finishLookup());
		assertFalse(progress.isShowing());
	}
}
