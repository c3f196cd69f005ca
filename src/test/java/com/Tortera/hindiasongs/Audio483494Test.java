package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio483494 screen, opened from the launcher, with the AudioService it binds and starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio483494Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Runnable> background = new ArrayList<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private ServiceController<AudioService> player;
	private AudioService service;
	private int startId;

	@Before
	public void setUp()
	{
		player = Robolectric.buildService(AudioService.class).create();
		service = player.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		// Every asset opens as the one data source "asset": a 2:05 track that prepares at once.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(125000, 0));
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	/** Screens left open would still hear the local broadcasts of the next test. */
	@After
	public void tearDown()
	{
		screens.forEach(ActivityController::close);
		player.destroy();
	}

	@Test
	public void opensWithTitleTracksAndIdleControls()
	{
		Audio483494 screen = open();
		assertEquals("Hindi Songs 3", screen.getTitle().toString());
		assertEquals("Hindi Songs 3", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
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
		Audio483494 screen = open();
		row(screen, 1).performClick();
		pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", service.getCurrentItem().title);
		assertEquals("Track Two", text(screen, R.id.track_title));
		assertEquals("2:05", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Track Two", service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		pump();
		assertTrue(service.getPosition() >= 60000 && service.getPosition() < 61000);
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
		Audio483494 screen = open();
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

		Audio483494 again = open();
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
		Audio483494 screen = open();

		assertTrue(trackInfo(screen, 1) instanceof ProgressDialog);
		Dialog info = finishLookup();
		assertEquals("Track Two", text(info, R.id.title_text));
		assertEquals("An Artist", text(info, R.id.artist_text));
		assertEquals("An Album", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals("The second track", text(info, R.id.description_text));
		info.cancel();
		// Robolectric prepares a managed dialog only when it creates it, so this one is dropped.
		screen.removeDialog(2);

		((PlaylistAdapter) recycler(screen).getAdapter()).getItem(2).url = "missing.wav";
		trackInfo(screen, 2);
		info = finishLookup();
		assertEquals("Track Three", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("The third track", text(info, R.id.description_text));
		info.cancel();

		Dialog progress = trackInfo(screen, 0);
		TrackInfoTask task = screen.infoTask;
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertSame(progress, finishLookup());
		assertFalse(progress.isShowing());
	}

	/** Opens the screen as DashboardActivity does, from its row, and lets the service connect. */
	private Audio483494 open()
	{
		DashboardActivity dashboard = screen(Robolectric.buildActivity(DashboardActivity.class).setup()).get();
		ListView list = dashboard.getListView();
		int position = Arrays.asList(DashboardActivity.SCREENS).indexOf("Audio483494");
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("com.Tortera.hindiasongs.Audio483494", intent.getComponent().getClassName());
		Audio483494 screen = screen(Robolectric.buildActivity(Audio483494.class, intent).setup()).get();
		pump();
		return screen;
	}

	/** Hands the started AudioService commands to the service, as Android would. */
	private void pump()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, ++startId);
	}

	private <T extends Activity> ActivityController<T> screen(ActivityController<T> controller)
	{
		screens.add(controller);
		return controller;
	}

	private void click(Audio483494 screen, int id)
	{
		screen.findViewById(id).performClick();
		pump();
	}

	/** Long-presses a row, picks "Track info" from its context menu and returns the dialog shown. */
	private Dialog trackInfo(Audio483494 screen, int position)
	{
		row(screen, position).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, menu.getAdapter().getCount());
		assertEquals("Track info", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
		menu.clickOnItem(0);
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

	private static RecyclerView recycler(Audio483494 screen)
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static View row(Audio483494 screen, int position)
	{
		return recycler(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Audio483494 screen, int id)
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
