package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.idle;
import static com.Tortera.hindiasongs.ScreenHost.idleFor;
import static com.Tortera.hindiasongs.ScreenHost.menu;
import static com.Tortera.hindiasongs.ScreenHost.row;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The first screen, opened from the launcher's row, playing its asset tracks through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio483050Test
{
	private static final int DURATION = 125000;

	@Rule
	public final ScreenHost host = new ScreenHost();
	private Application app;
	private ActivityController<Audio483050> screen;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	@Test
	public void launcherRowOpensTheScreen()
	{
		Audio483050 activity = open();

		assertEquals(app.getString(R.string.Audio483050_activity_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), Arrays.asList(text(row(activity, 0), R.id.row_title), text(row(activity, 1), R.id.row_title), text(row(activity, 2), R.id.row_title)));
		assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertTrue(activity.findViewById(R.id.play).isShown());
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow()
	{
		Audio483050 activity = open();
		row(activity, 1).performClick();
		host.pump();
		assertEquals("Track Two", text(activity, R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, host.service.getPlaybackState());
		assertFalse(activity.findViewById(R.id.play).isShown());
		assertTrue(activity.findViewById(R.id.pause).isShown());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());
		assertEquals("2:05", text(activity, R.id.time_total));
		idleFor(2500);
		assertEquals("0:02", text(activity, R.id.time_current));
		assertEquals(2, seekBar.getProgress() / 1000);

		activity.findViewById(R.id.pause).performClick();
		host.pump();
		assertEquals(AudioService.PlaybackState.Paused, host.service.getPlaybackState());
		assertTrue(activity.findViewById(R.id.play).isShown());
		View time = activity.findViewById(R.id.time_current);
		idleFor(500);
		int first = time.getVisibility();
		idleFor(500);
		assertNotEquals(first, time.getVisibility());

		activity.findViewById(R.id.play).performClick();
		host.pump();
		assertEquals(AudioService.PlaybackState.Playing, host.service.getPlaybackState());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("Track Two", text(activity, R.id.track_title));
		assertEquals(2, host.service.getPosition() / 1000);

		activity.findViewById(R.id.next).performClick();
		host.pump();
		assertEquals("Track Three", text(activity, R.id.track_title));
		activity.findViewById(R.id.prev).performClick();
		activity.findViewById(R.id.prev).performClick();
		host.pump();
		assertEquals("Track One", text(activity, R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, host.service.getPlaybackState());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		host.pump();
		assertEquals("1:00", text(activity, R.id.time_current));
		assertEquals(60, host.service.getPosition() / 1000);
	}

	@Test
	public void shuffleAndRepeatToggleAndAreKept()
	{
		Audio483050 activity = open();
		ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
		PorterDuffColorFilter active = (PorterDuffColorFilter) ((ImageButton) activity.findViewById(R.id.play)).getColorFilter();
		PorterDuffColorFilter inactive = (PorterDuffColorFilter) shuffle.getColorFilter();
		assertNotEquals(active, inactive);

		shuffle.performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(active, shuffle.getColorFilter());
		shuffle.performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, shuffle.getColorFilter());

		repeat.performClick();
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
		repeat.performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
		repeat.performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, repeat.getColorFilter());

		assertTrue(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu(activity).findItem(R.id.repeat_mode_off).isChecked());
		menu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu(activity).performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(active, shuffle.getColorFilter());
		activity.invalidateOptionsMenu();
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());

		leave();
		activity = open();
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(active, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
	}

	@Test
	@Config(qualifiers = "w320dp-h400dp")
	public void optionsMenuStopsGoesToTrackAndLeaves()
	{
		Audio483050 activity = open();
		row(activity, 0).performClick();
		host.pump();
		assertEquals("Track One", text(activity, R.id.track_title));
		menu(activity).performIdentifierAction(R.id.stop, 0);
		host.pump();
		assertEquals(AudioService.PlaybackState.Stopped, host.service.getPlaybackState());
		assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertTrue(activity.findViewById(R.id.play).isShown());

		menu(activity).performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		leave();

		activity = open();
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.scrollToPosition(2);
		idle();
		int position = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(position > 0);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		leave();

		activity = open();
		recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(position, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	/** Opens the screen from the launcher's row, keeping its controller for leave(). */
	private Audio483050 open()
	{
		screen = host.launch(Audio483050.class);
		host.pump();
		return screen.get();
	}

	private void leave()
	{
		screen.pause().stop().destroy();
		host.pump();
	}
}
