package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.assetsAsOneTrack;
import static com.Tortera.hindiasongs.ScreenHost.recycler;
import static com.Tortera.hindiasongs.ScreenHost.row;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static com.Tortera.hindiasongs.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio483909 screen, opened from the launcher, with the AudioService it binds and starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio483909Test
{
	@Rule
	public final ScreenHost host = new ScreenHost();

	@Before
	public void setUp()
	{
		assetsAsOneTrack();
		host.holdLookups();
	}

	@Test
	public void opensWithTitleTracksAndIdleControls()
	{
		Audio483909 screen = host.open(Audio483909.class);
		assertEquals("Hindi Songs 5", screen.getTitle().toString());
		assertEquals("Hindi Songs 5", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(3, recycler(screen).getAdapter().getItemCount());
		assertEquals("Track One", text(row(screen, 0), R.id.row_title));
		assertEquals("The third track", text(row(screen, 2), R.id.row_description));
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
		Audio483909 screen = host.open(Audio483909.class);
		row(screen, 1).performClick();
		host.pump();
		assertTrue(host.service.isPlaying());
		assertEquals("Track Two", host.service.getCurrentItem().title);
		assertEquals("Track Two", text(screen, R.id.track_title));
		assertEquals("2:05", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		host.click(screen, R.id.pause);
		assertTrue(host.service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The time polled once more after the pause is where the player stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0:03", text(screen, R.id.time_current));
		host.click(screen, R.id.play);
		assertTrue(host.service.isPlaying());
		assertEquals("Track Two", host.service.getCurrentItem().title);
		assertTrue(host.service.getPosition() >= 3000);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		host.pump();
		assertEquals(60, host.service.getPosition() / 1000);
		assertEquals("1:00", text(screen, R.id.time_current));

		host.click(screen, R.id.next);
		assertEquals("Track Three", host.service.getCurrentItem().title);
		assertEquals("Track Three", text(screen, R.id.track_title));
		host.click(screen, R.id.prev);
		assertEquals("Track Two", host.service.getCurrentItem().title);

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(host.service.isStopped());
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuAreKeptAndUpOrBackLeave()
	{
		Audio483909 screen = host.open(Audio483909.class);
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

		Audio483909 again = host.open(Audio483909.class);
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
		Audio483909 screen = host.open(Audio483909.class);

		assertTrue(trackInfo(screen, 1) instanceof ProgressDialog);
		Dialog info = host.finishLookup();
		assertEquals("Track Two", text(info, R.id.title_text));
		assertEquals("An Artist", text(info, R.id.artist_text));
		assertEquals("An Album", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals("The second track", text(info, R.id.description_text));
		info.cancel();

		// Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next one.
		Audio483909 other = host.open(Audio483909.class);
		((PlaylistAdapter) recycler(other).getAdapter()).getItem(2).url = "missing.wav";
		trackInfo(other, 2);
		info = host.finishLookup();
		assertEquals("Track Three", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("The third track", text(info, R.id.description_text));
		info.cancel();

		Dialog progress = trackInfo(screen, 0);
		TrackInfoTask task = screen.trackInfoTask;
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertSame(progress, host.finishLookup());
		assertFalse(progress.isShowing());
	}
}
