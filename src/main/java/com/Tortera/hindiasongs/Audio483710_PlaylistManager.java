/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. A load reads a stored playlist file, may reject
 * it as stale, and publishes it as the static current playlist. An expand builds a new playlist
 * from that current one plus four string-array resources, and a save writes the current playlist
 * to a file. Each step records a PlaylistStatus in a field and in SharedPreferences, so the static
 * query helpers can read progress from any context. Expand and save need the current playlist to
 * have been set first, by a load, an earlier expand or setCurrentPlaylist.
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

public class Audio483710_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.Tortera.hindiasongs.Audio483710.";
	private static final String INTENT_ACTION_PREFIX = ACTION_PREFIX;
	/**
	 * Broadcast actions share ACTION_PREFIX + "PlaylistManager." with the ACTION_* strings below,
	 * which is the common head that getActionPrefix returns.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
	
	
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    
    
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Extra keys use their own namespace without the Audio483710 segment, so senders and receivers
     * must use these constants rather than building keys from ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.Tortera.hindiasongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Tortera.hindiasongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * Set by the worker thread but cancelled from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds a loader for loading or one wrapping a playlist for saving.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives each service instance; load and expand replace it, while expand and
	 * save read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	
	
	static Intent createLoadIntent(Context context, String playlistFile) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 switches off the staleness check in loadPlaylist, so this intent accepts
		// a saved file of any age; an intent without this extra gets 24 hours instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,  0l);
		return intent;
	}

	 public Audio483710_PlaylistManager() {
	        super("Audio483710_PlaylistManager");
	 }

	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Reads the status persisted by setStatus, so callers see the last recorded state even when no
	 * service instance is running; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.Tortera.hindiasongs.Audio483710.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is not marked cancelled, so the write can
		// finish; an expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.Tortera.hindiasongs.Audio483710.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent would only see it
			// after the running job ends. The flag and the cancelled states are then polled by the
			// worker in onHandleIntent. The intent is still passed to super and queued, and its
			// branch in onHandleIntent does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an IO error
	 * occurs. On cancel the status stays LOADING; a failure gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {

		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
	    		storage.load(this, playlistFile);
	    		if (storage.hasFailed()) {
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		if (storage.isCancelled() || storage.hasFailed()) {
	    			return playlist;
	    		}
	    		long age = now - storage.timestamp ;
	    		// A negative age means the stored timestamp is later than now. Example: with
	    		// maxAge 86400000 and a file saved 25 hours ago, age is 90000000, which is over
	    		// the limit, so the result is STALE and no playlist is returned.
	    		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    	    	setStatus(PlaylistStatus.STALE);
	    			playlist = null;
	    		} else {
	    			playlist = storage.createPlaylist(this);
	    	    	setStatus(PlaylistStatus.FRESH);
	    	    	AudioService.onPlaylistLoaded(playlist);
	    		}
			} catch (FileNotFoundException e) {
				playlist = null;
    	    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
    	    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Receivers get the current status name so they can tell which failure or cancel occurred; the
	 * file and id extras are added only when known.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
	    Intent notification = new Intent();
	    notification.setAction(BROADCAST_ERROR);
	    notification.addCategory(Intent.CATEGORY_DEFAULT);
	    notification.putExtra(EXTRA_STATUS, status.name());
	    if (playlistFile != null) {
		    notification.putExtra(EXTRA_FILENAME, playlistFile);
	    }
	    if (playlistId != null) {
		    notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(notification);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 86400000 ms (24 hours) when the sender gave no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				
				if (playlistFile == null || "".equals(playlistFile)) {
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				
				// Attempt to load saved playlist
				Playlist playlist = loadPlaylist(playlistFile, maxAge);
				
				// Cancel is checked after loading and takes priority over a loaded playlist, which
				// is then discarded with CANCELLED_LOADING.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
				        Intent notification = new Intent();
				        notification.setAction(BROADCAST_PLAYLIST_LOADED);
				        notification.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast is sent, so a receiver
						// that calls getCurrentPlaylist on LOADED sees the new one.
						setCurrentPlaylist(playlist);
				        notification.putExtra(EXTRA_FILENAME, playlistFile);
				        notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(notification);
					}
				} else {
			        Intent notification = new Intent();
			        notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        notification.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status here is STALE, NOT_FOUND, ERROR_LOADING or whatever loadPlaylist
			        // left, which tells receivers why nothing loaded.
			        notification.putExtra(EXTRA_STATUS, status.name());
			        notification.putExtra(EXTRA_FILENAME, playlistFile);
			        broadcastManager.sendBroadcast(notification);
				}
				return;
			}
	
			// Expand the playlist, passing in the source data
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist inPlaylist = currentPlaylist;
				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = inPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename disables the follow-up save, and the extra defaults to false;
				// a null filename passes this test and is left to the check in savePlaylist.
				final boolean saveAfterExpanding = 
						!"".equals(playlistFile) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				

				Playlist outPlaylist = null;
				// This checks the flag only before building; a cancel that arrives during the
				// build is seen through expander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
						if (expander != null) {
							// The four arrays are read from resource ids passed in the intent, and
							// each id defaults to 0 when the extra is absent.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId); 
							// The expander is created with the source playlist's id and name, and
							// these lines copy its other metadata, so the expanded playlist keeps
							// the same id for receivers.
							expander.language = inPlaylist.language;
							expander.source = inPlaylist.source;
							expander.description = inPlaylist.description;
							expander.category = inPlaylist.category;
							outPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
					return;
				}
				
				if (outPlaylist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
				} else {
    		    	// Status becomes EXPANDED before the optional save, which then moves it on to
    		    	// SAVING and then SAVED or ERROR_SAVING.
    		    	setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(outPlaylist);
					if (outPlaylist != null) {
				        Intent notification = new Intent();
				        notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        notification.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(outPlaylist);
				        notification.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
				        broadcastManager.sendBroadcast(notification);
					}
					if (saveAfterExpanding) {
						savePlaylist( outPlaylist, playlistFile);
					}
				}
				return;
			}

			// Save the playlist
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever getCurrentPlaylist holds; if nothing has been loaded or
				// expanded yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), playlistFile);
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String playlistFile) {
		// Any null playlist, null filename or empty filename skips straight to the ERROR_SAVING
		// path at the end.
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {

			setStatus(PlaylistStatus.SAVING);
			// This replaces the load-time loader with one wrapping the playlist; since status is
			// SAVING, onDestroy leaves it uncancelled.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, playlistFile);
    			setStatus(PlaylistStatus.SAVED);
    			// Send notification
    	        Intent notification = new Intent();
    	        notification.setAction(BROADCAST_PLAYLIST_SAVED);
    	        notification.addCategory(Intent.CATEGORY_DEFAULT);
    	        notification.putExtra(EXTRA_FILENAME, playlistFile);
    	        broadcastManager.sendBroadcast(notification);
				// A successful save returns here; every other path, including an IOException, ends
				// in ERROR_SAVING and an error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}
	
}
