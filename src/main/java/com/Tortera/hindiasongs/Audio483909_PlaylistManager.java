/*
 * A background service that loads, expands and saves one playlist, handling queued requests one at
 * a time and reporting each outcome by local broadcast. onHandleIntent branches on the request
 * action. Load reads a file through a PlaylistLoader and rejects it when it is older than a
 * maximum age. Expand rebuilds the shared current playlist with tracks from four string-array
 * resources and can then save it. Save writes the current playlist to a file. Status is kept in a
 * field and mirrored to private SharedPreferences so the static helpers can query it from other
 * components, while cancel is caught early in onStartCommand and sets flags the worker checks
 * after each step.
 */
package com.Tortera.hindiasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483909_PlaylistManager
		extends IntentService {
	
	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.broadcast.ERROR";
	/**
	 * Every action string above starts with this prefix, so receivers can match all of them with
	 * one check.
	 */
	public static final String ACTION_PREFIX = "com.Tortera.hindiasongs.Audio483909.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.Tortera.hindiasongs.PlaylistManager.extra.STATUS";
	/**
	 * setStatus stores the enum name under this key and getStatus maps it back with valueOf.
	 */
	public static final String PREFS_KEY_STATUS = "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFS_NAME = "com.Tortera.hindiasongs.Audio483909.PlaylistManager";
	
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE act on it, so a load or
	 * setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand on the main thread and onHandleIntent on the worker thread
	 * both read and write these.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file, and sets status for each case
	 * except cancel. Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
	 * which exceeds maxAge, so the result is STALE. A timestamp in the future also counts as
	 * stale, and a maxAge of 0 turns the check off.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			// Taken before load so age is measured from when the request started.
			long time = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// Cancellation returns null without a status; onHandleIntent turns it into
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			long age = time - loader.timestamp;
			if ((maxAge > 0)
					&& ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller gets the playlist back.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component straight after sees
	 * the new value; the field feeds the EXTRA_STATUS of broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS,
						status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if ((preferences != null)
				&& (preferences.contains(PREFS_KEY_STATUS)))
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so a file of any age loads; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio483909_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on one worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86400000 ms, one day.
				long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24 * 60 * 60 * 1000);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Checked after loading because a cancel from onStartCommand can arrive mid-load;
				// it takes priority over the not-loaded broadcast.
				if (cancelled
						|| ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander
								.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
				// apart.
				if (loadedPlaylist == null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);

					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (loadedPlaylist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}


			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so error broadcasts can still name the playlist.
				String playlistId = originalPlaylist.id;
				Playlist playlist = null;
				// An id of 0 is not a valid resource, so getStringArray would throw
				// Resources.NotFoundException if an extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING; an
				// empty filename skips saving.
				boolean saveAfterExpanding = ((!"".equals(filename)) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so a cancel or onDestroy can reach it while tracks
						// are added and built.
						expander = new Playlist.PlaylistExpander(
								originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							String[] files, titles, descriptions, trackTypes;

							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);
							// Copied so the expanded playlist keeps the original's language,
							// description, category and source.
							expander.language = originalPlaylist.language;
							expander.description = originalPlaylist.description;
							expander.category = originalPlaylist.category;
							expander.source = originalPlaylist.source;
							playlist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during building gives CANCELLED_EXPANDING instead of ERROR_EXPANDING.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs after the expanded broadcast on the same thread, so status goes EXPANDED,
				// then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Not really needed because we stop
				// ourselves in onStartCommand();
			}
		}
	}
	
	/**
	 * Wraps the playlist in a loader to write it. Sends SAVED on success, or an error broadcast
	 * with ERROR_SAVING when input is missing or an IOException is thrown.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String filename) {
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Held in the field so onDestroy sees it; onDestroy leaves it running while status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(
				playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);

			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * These read the persisted status, so they work from any context without a live service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio483909_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio483909_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so all of them rely on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
	}
	
	@Override
	public void onDestroy() {
		// Stops unfinished loads when the service goes away, but not while saving, so a write in
		// progress is not aborted.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
				&& ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Reads status from the field, so callers set status first; filename and id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets other components choose the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
