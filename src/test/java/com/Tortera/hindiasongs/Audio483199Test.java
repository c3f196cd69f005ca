package com.Tortera.hindiasongs;

import static com.Tortera.hindiasongs.ScreenHost.assetsAsOneTrack;
import static com.Tortera.hindiasongs.ScreenHost.recycler;
import static com.Tortera.hindiasongs.ScreenHost.row;
import static com.Tortera.hindiasongs.ScreenHost.shoutcastServer;
import static com.Tortera.hindiasongs.ScreenHost.text;
import static com.Tortera.hindiasongs.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
		assetsAsOneTrack();
		host.holdLookups();
	}

	@Test
	public void opensWithTitleTracksAndIdleControls()
	{
		Audio483199 screen = host.open(Audio483199.class);
		assertEquals("Hindi Songs 2", screen.getTitle().toString());
		assertEquals("Hindi Songs 2", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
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
		Audio483199 screen = host.open(Audio483199.class);
		row(screen, 1).performClick();
		host.pump();
		assertTrue(host.service.isPlaying());
		assertEquals("Track Two", host.service.getCurrentItem().title);
		assertEquals("Track Two", text(screen, R.id.track_title));
		assertEquals("2:05", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(screen, R.id.time_current));

		host.click(screen, R.id.pause);
		assertTrue(host.service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		host.click(screen, R.id.play);
		assertTrue(host.service.isPlaying());
		assertEquals("Track Two", host.service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		host.pump();
		assertTrue(host.service.getPosition() >= 60000 && host.service.getPosition() < 61000);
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
		Audio483199 screen = host.open(Audio483199.class);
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

		Audio483199 again = host.open(Audio483199.class);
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
		Audio483199 screen = host.open(Audio483199.class);

		assertTrue(trackInfo(screen, 1) instanceof ProgressDialog);
		Dialog info = host.finishLookup();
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
		info = host.finishLookup();
		assertEquals("Track Three", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Tracks listed in more.m3u", text(info, R.id.description_text));
		info.cancel();

		Dialog progress = trackInfo(screen, 0);
		TrackInfoTask task = screen.trackInfoTask;
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertSame(progress, host.finishLookup());
		assertFalse(progress.isShowing());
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
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			Playlist saved = new Playlist.PlaylistExpander("Audio483199/playlist_915105_787860_483199", "")
					.addTracks(new String[] { url }, new String[] { "Live Radio" }, new String[] { "A live stream" }, new String[] { "stream" }).build();
			new Playlist.PlaylistLoader(saved).save(app, "Audio483199_playlist.json");
			Audio483199 screen = host.open(Audio483199.class);
			assertEquals(1, recycler(screen).getAdapter().getItemCount());
			assertEquals("Live Radio", text(row(screen, 0), R.id.row_title));

			assertTrue(trackInfo(screen, 0) instanceof ProgressDialog);
			Dialog info = host.finishLookup();
			assertEquals("Live Radio\n\nSong, with a comma", text(info, R.id.title_text));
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
