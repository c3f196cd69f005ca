package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The first screen, opened from the launcher's row, playing its asset tracks through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio483050Test
{
	private static final int DURATION = 125000;

	private Application app;
	private ServiceController<AudioService> service;
	private ActivityController<Audio483050> screen;
	private int startId;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		service = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(new Intent()));
	}

	@Test
	public void launcherRowOpensTheScreen()
	{
		Audio483050 activity = open();

		assertEquals(app.getString(R.string.Audio483050_activity_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2)));
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(activity.findViewById(R.id.play).isShown());
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow()
	{
		Audio483050 activity = open();
		row(1).performClick();
		pump();
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.get().getPlaybackState());
		assertFalse(activity.findViewById(R.id.play).isShown());
		assertTrue(activity.findViewById(R.id.pause).isShown());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());
		assertEquals("2:05", text(R.id.time_total));
		idleFor(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2, seekBar.getProgress() / 1000);

		activity.findViewById(R.id.pause).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Paused, service.get().getPlaybackState());
		assertTrue(activity.findViewById(R.id.play).isShown());
		View time = activity.findViewById(R.id.time_current);
		idleFor(500);
		int first = time.getVisibility();
		idleFor(500);
		assertNotEquals(first, time.getVisibility());

		activity.findViewById(R.id.play).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Playing, service.get().getPlaybackState());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals(2, service.get().getPosition() / 1000);

		activity.findViewById(R.id.next).performClick();
		pump();
		assertEquals("Track Three", text(R.id.track_title));
		activity.findViewById(R.id.prev).performClick();
		activity.findViewById(R.id.prev).performClick();
		pump();
		assertEquals("Track One", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.get().getPlaybackState());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		pump();
		assertEquals("1:00", text(R.id.time_current));
		assertEquals(60, service.get().getPosition() / 1000);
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
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());
		repeat.performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, repeat.getColorFilter());

		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
		menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu().performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(active, shuffle.getColorFilter());
		activity.invalidateOptionsMenu();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

		leave();
		activity = open();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(active, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getShuffleMode());
	}

	@Test
	@Config(qualifiers = "w320dp-h400dp")
	public void optionsMenuStopsGoesToTrackAndLeaves()
	{
		Audio483050 activity = open();
		row(0).performClick();
		pump();
		assertEquals("Track One", text(R.id.track_title));
		menu().performIdentifierAction(R.id.stop, 0);
		pump();
		assertEquals(AudioService.PlaybackState.Stopped, service.get().getPlaybackState());
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertTrue(activity.findViewById(R.id.play).isShown());

		menu().performIdentifierAction(R.id.goto_current_track, 0);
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

	/** Opens the screen with the intent the launcher's row starts. */
	private Audio483050 open()
	{
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ListView list = dashboard.getListView();
		int row = Arrays.asList(DashboardActivity.SCREENS).indexOf("Audio483050");
		list.performItemClick(list.getChildAt(row), row, row);
		screen = Robolectric.buildActivity(Audio483050.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		pump();
		return screen.get();
	}

	private void leave()
	{
		screen.pause().stop().destroy();
		pump();
	}

	/** Hands the intents the screen started to the service, as the system would. */
	private void pump()
	{
		idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(started.getComponent().getClassName()))
				service.get().onStartCommand(started, 0, ++startId);
			idle();
		}
	}

	private Menu menu()
	{
		idle();
		return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
	}

	private View row(int position)
	{
		RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id)
	{
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
