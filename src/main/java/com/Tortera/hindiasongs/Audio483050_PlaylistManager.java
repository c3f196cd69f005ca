/*
 * Loads, expands and saves playlists as queued IntentService work, and reports each result through
 * local broadcasts. Every step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so the static helpers can query progress from other components. A finished
 * load or expansion replaces the static currentPlaylist and notifies AudioService. CANCEL is acted
 * on in onStartCommand, which runs on the main thread, by setting volatile flags and cancelling
 * the running loader or expander. The worker thread then sees those flags after its current step.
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

public class Audio483050_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster = null;

	public Audio483050_PlaylistManager() {
		super("Audio483050_PlaylistManager");
	}
	
	public static String getActionPrefix() { return "com.Tortera.hindiasongs.Audio483050.PlaylistManager."; }
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; an intent without this extra gets
	 * 86400000 ms, one day.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.LOAD", null, context, Audio483050_PlaylistManager.class);
		intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; a stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.Tortera.hindiasongs.Audio483050.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			st = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus st = readStatus(contextWrapper);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus st = readStatus(contextWrapper);
		return (st == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus st = readStatus(contextWrapper);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
	}
	
	@Override
	public void onDestroy() {
		// a playlist that is being saved is left to finish its saving
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null) {
				if(playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
	
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.LOAD".equals(action)) {
				// The status is persisted before any work starts, so isLoadingOrExpanding is true
				// for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME");
				long maxAgeInMillisecs = intent.getLongExtra("com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any cancellation seen here, whether the CANCEL flag, the loader or an expander
				// of this instance, reports CANCELLED_LOADING and leaves currentPlaylist unchanged
				// even if a playlist was built.
				if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(playlist != null) {
						if(playlist != null) {
							Intent intentFinished = new Intent();
							intentFinished.setAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentFinished.addCategory(Intent.CATEGORY_DEFAULT);
							
							// set current playlist
							currentPlaylist = playlist;
	
							intentFinished.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", filename);
							intentFinished.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
							broadcaster.sendBroadcast(intentFinished);
						}
					} else {
						// The status extra tells the reason: STALE, NOT_FOUND or ERROR_LOADING.
						Intent intentFinished = new Intent();
						intentFinished.setAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentFinished.addCategory(Intent.CATEGORY_DEFAULT);
						intentFinished.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.STATUS", status.name());
						intentFinished.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(intentFinished);
					}
				}
			} else if("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the static currentPlaylist; when none is set the result is
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist playlist = currentPlaylist;
				final String playlistId;
				Playlist expandedPlaylist = null;
				if(playlist != null) {
					playlistId = playlist.id;
					// Each of the four extras must name a string-array resource; the default 0 is
					// not a valid resource id.
					final int fileListResId = intent.getIntExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListResId = intent.getIntExtra("com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionListResId = intent.getIntExtra("com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it, so the
					// expansion succeeds but the status ends as ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra("com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// The constructor receives the id and name; the other metadata is
							// copied field by field before the four arrays are added as tracks.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(playlistExpander != null) {
								final String[] files = resources.getStringArray(fileListResId);
								final String[] titles = resources.getStringArray(titleListResId);
								final String[] descriptions = resources.getStringArray(descriptionListResId);
								final String[] trackTypes = resources.getStringArray(trackTypeResId);
								playlistExpander.description = playlist.description;
								playlistExpander.language = playlist.language;
								playlistExpander.category = playlist.category;
								playlistExpander.source = playlist.source;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a playlist built by an expander
					// that was cancelled meanwhile is dropped.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						// Order: the status becomes EXPANDED, AudioService is told,
						// currentPlaylist is replaced and broadcast, and only then is the optional
						// save run. That save moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null) {
							Intent intentFinished = new Intent();
							intentFinished.setAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentFinished.addCategory(Intent.CATEGORY_DEFAULT);
							
							// set current playlist
							currentPlaylist = expandedPlaylist;
	
							intentFinished.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	
							broadcaster.sendBroadcast(intentFinished);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here so that CANCEL takes effect at once instead of waiting behind queued
			// intents. The intent is still queued by super.onStartCommand and reaches
			// onHandleIntent as a no-op.
			if("com.Tortera.hindiasongs.Audio483050.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is sent with the filename. Invalid
	 * input or an IOException ends in ERROR_SAVING plus an error broadcast. The new loader
	 * replaces playlistStore, so CANCEL can reach it, while onDestroy spares it while the status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		if(expandedPlaylist != null && filename != null && !"".equals(filename)) {
			try {
				updateStatus(PlaylistStatus.SAVING);
				playlistStore = new Playlist.PlaylistLoader(expandedPlaylist);
				if(playlistStore != null) {
					playlistStore.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", filename);
					
					broadcaster.sendBroadcast(intent);
					
					return;
				}
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent FinishedWithErrorsIntent = new Intent();
		FinishedWithErrorsIntent.setAction("com.Tortera.hindiasongs.Audio483050.PlaylistManager.broadcast.ERROR");
		FinishedWithErrorsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so that receivers can tell which step failed and why.
		FinishedWithErrorsIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.STATUS", status.name());

		// error data
		if(filename != null) {
			FinishedWithErrorsIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			FinishedWithErrorsIntent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(FinishedWithErrorsIntent);
	}

	/**
	 * Returns null unless the saved playlist is fresh, leaving the reason in status. A cancelled
	 * load that did not fail keeps LOADING, and onHandleIntent reports it. Only the fresh path
	 * notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if(playlistStore.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return playlist;
				}
				final long ageInMillisecs = now - playlistStore.timestamp;
				// A negative age, meaning a timestamp in the future, also counts as stale.
				// Example: max age 86400000 and a save made 90000000 ms ago give STALE and null.
				if(maxAgeInMillisecs > 0L && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
					// the saved playlist is older than the allowed maximum age
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStore.createPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit writes synchronously, blocking this thread until the write ends, so a later
	 * readStatus call sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.Tortera.hindiasongs.Audio483050.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
