/*
 * Runs a screen that lists one audio playlist and controls its playback. It builds the playlist
 * from resource arrays or gets it from Audio483710_PlaylistManager, shows it through
 * PlaylistAdapter, and drives AudioService by binding to it and sending it intents. Player and
 * playlist-manager events arrive as local broadcasts, which the inner receivers turn into UI
 * updates; CacheUpdateTask brings per-item cache entries in line with disk, network and player in
 * the background. onStart binds the player and registers the receivers, and onStop saves, cancels,
 * unbinds and unregisters, so the receivers only run between those two calls. Shuffle and repeat
 * modes live in shared preferences and are copied into both the local playlist and the service's
 * playlist.
 */
package com.Tortera.hindiasongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio483710 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the control bar. It is registered on the local
	 * broadcast manager in onStart for five actions and removed in onStop, so it runs on the main
	 * thread and only while the activity is started. All of its work sits behind the
	 * isPlayingPlaylist check, so events about a playlist this screen does not own leave the
	 * controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// only react to broadcasts while this activity's playlist is in the player
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.Tortera.hindiasongs.broadcast.STATE_CHANGED".equals(action))
			{
				String aPlaybackState = intent.getStringExtra("com.Tortera.hindiasongs.extra.STATE");
				intent.getIntExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException when the STATE extra is missing, so the
				// sender must always include a valid state name.
				switch (AudioService.PlaybackState.valueOf(aPlaybackState))
				{
					// Puts the seek bar and clock back to zero before positions for the new track
					// arrive, and shows the pause button. The title is read from the service only
					// when a service is bound.
					case Preparing :
					{
						// audio player has started loading a stream or playing a track
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					// The seekBar field is null until syncPlayerState or this branch looks it up,
					// and onStop clears it again, so it is fetched here before use.
					case Stopped :
					{
						// audio player has become stopped
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A status message other than the no-track string, such as an error text,
						// is blanked when playback stops. If the no-track string is showing, it
						// stays.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					}

					// syncPlayerState reloads duration, position and title. Because the service is
					// playing, it also posts progressUpdater, which then reposts itself every 1000
					// ms.
					case Playing :
					{
						// the player has started playback
						syncPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// The play button replaces pause, and the current-time text starts blinking to
					// show the paused state until a later state change calls stopBlinking.
					case Paused :
					{
						// the player has paused
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default :
					{
						break;
					}
				}

				// Any state change redraws every row so each row can show its own play state.
				// recyclerView is set in onCreate, which dereferences it, so it is not null here.
				RecyclerView.Adapter<?> aAdapter = recyclerView.getAdapter();
				if (aAdapter != null)
				{
					aAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED".equals(action))
			{
				// new track position
				if (seekBar != null)
				{
					// The position goes straight into the seek bar, so it has to be in the same
					// units as the duration that syncPlayerState passes to setMax.
					int aSeekPosition = intent.getIntExtra("com.Tortera.hindiasongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(aSeekPosition);
					setCurrentTimeText(TimeFormatter.format(aSeekPosition));
				}
			}
			else if ("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String aTrackTitle = intent.getStringExtra("com.Tortera.hindiasongs.extra.NOW_PLAYING_TEXT");
				// Picks the text to show in three cases. An empty or missing text becomes the
				// no-track string. While the service is unbound or not stopped, the text is shown
				// as sent. If the player is stopped and a status message other than no-track is
				// showing, the title is blanked.
				if ((aTrackTitle == null) || (aTrackTitle.length() == 0))
				{
					aTrackTitle = getString(R.string.no_track);
				}
				else if ((audioService == null) || (audioService.getPlaybackState() != AudioService.PlaybackState.Stopped))
				{
					// audio player is not stopped, continue as normal
				}
				else if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
				{
					// the player was stopped while a status message is shown
					aTrackTitle = "";
				}
				setTrackTitle(aTrackTitle);
			}
			else if ("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to do
			}
			else if ("com.Tortera.hindiasongs.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the current title unchanged.
				String aErrorMessage = intent.getStringExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE");

				if (aErrorMessage != null)
				{
					setTrackTitle(aErrorMessage);
				}
			}
		}
	}

	/**
	 * Walks the activity's playlist in the background and brings each item's cache entry in line
	 * with the cached file, the network and the player. It returns whether anything changed, so
	 * onPostExecute redraws the list once at most. The activity field must be set before execute,
	 * because doInBackground dereferences it at once.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio483710  activity;

		@Override
		protected final Boolean doInBackground(Void... nothing) {

			boolean aChanged = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if ((activity.playlist == null) || (activity.cacheService == null))
			{
				return aChanged;
			}

			// aNetworkAllowCache decides whether cached files count as playable, and
			// aNetworkAllowDownload decides whether queued downloads may start. Both are read once
			// per run, so a network change during the walk only shows up on the next run.
			boolean aNetworkAllowCache = NetworkUtils.isWifi();
			boolean aNetworkAllowDownload = NetworkUtils.isConnected();

			if (activity.audioService != null)
			{
				// The current item is only meaningful while the player holds this playlist.
				// Otherwise AudioItem.empty() is used so that no row counts as current.
				boolean aIsPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem aAudioItem = aIsPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				// The loop checks isCancelled before each item, so a cancel in onStop stops it
				// between items. count is read once when the loop starts.
				for (int itemIndex = 0, count = activity.playlist.size(); (itemIndex < count) && !isCancelled(); itemIndex++)
				{
					AudioItem aItem = activity.playlist.getItem(itemIndex);

					if (aItem == null)
					{
						continue;
					}

					// Cache entries are keyed by the item's url, so two rows with the same url
					// share one entry.
					String aItemId = aItem.url;
					boolean aIsCurrentTrack = aItem.isSameAs(aAudioItem);

					// check if item is in the cache
					if (activity.cacheService.hasItem(aItemId))
					{
						CacheItem aCacheItem = activity.cacheService.getItem(aItemId);
						// A pinned entry has its flag cleared with setItemFlag(false) when its
						// file is missing or aNetworkAllowCache is false. A pinned entry whose
						// file is playable is left alone.
						if (aCacheItem.pinned)
						{
							boolean aIsPlayable = aNetworkAllowCache && activity.isCachedFileAvailable(aCacheItem.fileName);

							if (!aIsPlayable)
							{
								activity.cacheService.setItemFlag(aItemId, false);
								aChanged = true;
							}
						}
						else if (aCacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean aIsPlayable = aNetworkAllowCache && activity.isCachedFileAvailable(aCacheItem.fileName);

							if (aIsPlayable)
							{
								activity.cacheService.setItemFlag(aItemId, true);
							}
							else
							{
								activity.cacheService.setItemStatus(aItemId, CacheItem.CacheState.NONE);
							}

							aChanged = true;
						}

						CacheItem.CacheState aStatus = aCacheItem.state;

						// start queued downloads if the network allows it
						if ((aNetworkAllowDownload) && (aStatus == CacheItem.CacheState.QUEUED))
						{
							if ((aItem.isCacheable()) && (!aItem.type.isLiveStream()))
							{
								activity.cacheService.queueDownload(aItem.url);
							}
						}
						// playing / streaming items that are no longer current become stopped
						else if ((aStatus == CacheItem.CacheState.PLAYING) || (aStatus == CacheItem.CacheState.STREAMING))
						{
							if ((!aIsPlaylistPlaying) || (!aIsCurrentTrack))
							{
								activity.cacheService.setItemStatus(aItemId, CacheItem.CacheState.STOPPED);
								aChanged = true;
							}
						}
					}

					// update the current item
					if (aIsPlaylistPlaying && aIsCurrentTrack)
					{
						if (activity.audioService.isPlaying())
						{
							// isPlaying is tested before isPaused. While playing, a streaming
							// service records STREAMING and otherwise PLAYING.
							activity.cacheService.setItemStatus(aItemId, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							aChanged = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.cacheService.setItemStatus(aItemId, CacheItem.CacheState.PAUSED);
							aChanged = true;
						}
					}
				}
			}
			else
			{
				// Without a bound player no item can be current, so only the pinned and DOWNLOADED
				// checks run, with the same rules as in the branch above.
				for (int itemIndex = 0, count = activity.playlist.size(); (itemIndex < count) && !isCancelled(); itemIndex++)
				{
					AudioItem aItem = activity.playlist.getItem(itemIndex);
					if (aItem == null)
					{
						continue;
					}
					String aItemId = aItem.url;

					// check if item is in the cache
					if (activity.cacheService.hasItem(aItemId))
					{
						CacheItem aCacheItem = activity.cacheService.getItem(aItemId);
						if (aCacheItem.pinned)
						{
							boolean aIsPlayable = aNetworkAllowCache && activity.isCachedFileAvailable(aCacheItem.fileName);

							if (!aIsPlayable)
							{
								activity.cacheService.setItemFlag(aItemId, false);
								aChanged = true;
							}
						}
						else if (aCacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean aIsPlayable = aNetworkAllowCache && activity.isCachedFileAvailable(aCacheItem.fileName);

							if (aIsPlayable)
							{
								activity.cacheService.setItemFlag(aItemId, true);
							}
							else
							{
								activity.cacheService.setItemStatus(aItemId, CacheItem.CacheState.NONE);
							}

							aChanged = true;
						}
					}
				}
			}

			return new Boolean(aChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean aChanged) {
			// called on the UI thread when the task is done
			if ((!isCancelled()) && (aChanged.booleanValue()) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter<?> aAdapter = activity.recyclerView.getAdapter();
				if (aAdapter != null)
				{
					aAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies results from Audio483710_PlaylistManager. The manager hands over the playlist
	 * through its static current-playlist slot rather than inside the intent, and the LOADED and
	 * EXPANDED branches read it from there.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// PlaylistManager loaded playlist

                final boolean aPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // aPlaying, computed just above before playlist is replaced, is true when the
                // service holds no playlist or one that isSameAs the old one. The modes are read
                // now, from preferences first, so the loaded playlist takes on the current user
                // settings instead of the ones it was saved with.
                final Playlist.RepeatMode aRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode aShuffleMode = getShuffleMode();

                // A null playlist means the manager has nothing to hand over, and the broadcast is
                // then ignored.
                Playlist aPlaylist = Audio483710_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null)
                {
                    playlist = aPlaylist;

					playlist.repeatMode = aRepeatMode;
					playlist.shuffleMode = aShuffleMode;

                    // syncServicePlaylist runs before the adapter refresh. By the time the rows
                    // are drawn, the new playlist already carries the service's current index and
                    // player state.
                    syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

                    updateModeIndicators();

                    // save the updated copy
                    savePlaylist();

                    // store the new playlist in the player
                    if (aPlaying)
                    {
                        // When the player held this playlist or none, it is pointed at the new
                        // object. startIndex goes back to 0, as it does after every setPlaylist
                        // call in this class.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlayerState();

					// A paused player gets its blink restarted, matching what the receiver's
					// Paused branch would show for the same state.
					if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
                        startBlinking();
					}
                }
			}
			else if ("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
                // PlaylistManager failed to load playlist - expand it again
                expandPlaylist();
			}
			else if ("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // PlaylistManager expanded playlist specified in intent

                final boolean aPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Same steps as the LOADED branch, except that the playlist is not saved here and
                // syncPlayerState is not called. expandPlaylist already asks the manager to save
                // after expanding. The refresh spinner stops whether or not a playlist came back.
                final Playlist.RepeatMode aRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode aShuffleMode = getShuffleMode();

                Playlist aPlaylist = Audio483710_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null)
                {
                    playlist = aPlaylist;

					playlist.repeatMode = aRepeatMode;
					playlist.shuffleMode = aShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // store the new playlist in the player
                    if (aPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
				}
                stopRefreshSpinner();
			}
			else if ("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// playlist saved to internal storage
			}
			else if ("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.ERROR".equals(action))
			{
                // Only ERROR_EXPANDING has a visible effect: it stops the spinner that
                // expandPlaylist started. A status name that is no PlaylistStatus makes valueOf
                // throw IllegalArgumentException.
                String aStatus = intent.getStringExtra("com.Tortera.hindiasongs.PlaylistManager.extra.STATUS");
                if (aStatus != null)
                {
                    switch (PlaylistStatus.valueOf(aStatus))
                    {
                        case ERROR_LOADING :
                        {
                            break;
                        }

                        case ERROR_SAVING :
                        {
                            break;
                        }

                        case ERROR_EXPANDING :
                        {
                            stopRefreshSpinner();
                            break;
                        }

						default :
						{
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// action complete
			}
			else if ("com.Tortera.hindiasongs.SetRingtoneService.ERROR".equals(action))
			{
				// ringtone set error
			}
		}
	}

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so each value must stay the same between a save and its restore.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_URL = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the AudioItem whose info lookup was under way. onCreate treats its presence as track
     * info in progress, just like a showing info dialog.
     */
    private static final String SAVED_PENDING_TRACK = "GettingTrackInfo";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Lower-cases the type name and appends the suffix, giving audio_event.
     */
    private static String analyticsEventName() {
        return  "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return  "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return  false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483710_activity_title);
    }

    private static boolean enabled = true;
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Last swatch color from onToolbarSwatchReady. It is used as the control bar background.
     */
    private int toolbarColor;

    /**
     * Text last passed to setTrackTitle, kept even while no title view exists. It is saved across
     * recreation and compared with the no-track string to decide whether a status message is
     * showing.
     */
    private String statusText;

    /**
     * The playlist this screen shows. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and
     * by the service's own instance when onServiceConnected finds the two the same, so it may be
     * the very object the service plays.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Null until playerConnection connects, and set back to null in onDestroy.
     * onServiceDisconnected only clears serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the context-menu cache actions reach
     * AudioCacheService through startService intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheController cacheController;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

	/**
	 * True when the track resources must be expanded by the playlist manager. It chooses between
	 * the load, expand and build paths in onCreate and onRestart, and gates the save in onStop.
	 */
	private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and a service exist. It is cleared when
     * either onServiceConnected or refreshPlaylistAdapter uses it.
     */
    private boolean autoPlayFirst;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * starts the spinner when this is set.
	 */
	private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is restored from the bundle or set from
     * playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it from ColorUtils, and the share text uses it to
     * get the app name.
     */
    int appThemeColor = -1;

    /**
     * The pair carries a sound request (1 ringtone, 2 notification, 3 alarm) and its row across
     * the write-settings screen and the storage permission prompt. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Toast toast = null;

	private PlayerType streamType = PlayerType.STREAM;
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	/**
	 * serviceBinding marks a bindService call whose connection has not arrived yet. onStart skips
	 * binding when either flag is true, and onStop unbinds when either is set and then clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each flag gates both the matching context menu entry and its branch in
	 * onContextItemSelected. All start false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareAction = false;

	/**
	 * Phase of the blink. The blinker runnable applies it and then flips it on each tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

    private int displayRotation = -1;

	/**
	 * Row index from the AutoPlayTrack launch extra, -1 for none. Whichever of onServiceConnected
	 * and refreshPlaylistAdapter first finds both a playlist and a service uses it and resets it.
	 */
	private int autoPlayTrackIndex = -1;

    /**
     * True while dialog 2 is up. When the activity is recreated with it set, onCreate loads the
     * saved playlist with a max age of 0 instead of the 24-hour limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

	/* track info background task */
	AudioItem pendingTrack;
	/**
	 * The running info lookup. It is cancelled when the waiting dialog is cancelled or the
	 * activity is destroyed, and showTrackInfo clears it together with pendingTrack.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL compared by isNewUrl. A live stream whose URL equals it skips the network lookup and
	 * shows empty info.
	 */
	volatile String lastBadUrl;

	/* AudioService connection */

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the binder's reference. The null checks that follow allow
			// that reference to be empty.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			syncPlayerState();

            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

			// Reconciles the two playlists. If the service already plays a non-empty playlist that
			// isSameAs this one, the activity adopts the service's instance so both share one
			// current index. If the service has none or an empty one, this playlist is handed
			// over. A non-empty unrelated playlist is left untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist aServicePlaylist = audioService.getPlaylist();

				if ((aServicePlaylist != null) && (aServicePlaylist.size() != 0)) {
					if (playlist.isSameAs(aServicePlaylist)) {
						playlist = aServicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the adopted instance, so the rows follow the
						// service's current index.
						PlaylistAdapter aPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (aPlaylistAdapter != null) {
							aPlaylistAdapter.setPlaylist(aServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// play from service, if necessary
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// download file cache

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio483710_cache.dat");
        }

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            cacheController = null;
		}
	};

    // toggles the current time text to blink while paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies titleBlinkOn and then flips it, so ticks alternate between visible
			// and invisible. Because titleBlinkOn starts false, the first tick hides the clock.
			// Nothing happens until currentTimeView has been looked up.
			if (currentTimeView != null) {
				int aTitleVisibility;
				if (titleBlinkOn) {
					aTitleVisibility = View.VISIBLE;
				} else {
					aTitleVisibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(aTitleVisibility);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. Each run copies the position to the seek bar
	 * and clock, and reposts itself on the seek bar only while isPlaying is still true, so pausing
	 * or stopping ends the loop. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int aSeekPosition = audioService.getPosition();
				String aPositionText;
				if (aSeekPosition != -1)
				{
					seekBar.setProgress(aSeekPosition);
					aPositionText = TimeFormatter.format(aSeekPosition);
				}
				else
				{
					seekBar.setProgress(aSeekPosition);
					aPositionText = "0:00";
				}
				setCurrentTimeText(aPositionText);

				if (audioService.isPlaying()) {
					// re-execute the runnable
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is ignored and canWriteSettings is checked again. When the grant is
        // there and a request is pending, the flow moves on to the storage permission step;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // permission denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onClick(View view) {
        if (view != null) {
            int aViewId = view.getId();

            if (aViewId == R.id.play) {
                if (audioService != null) {
					// Play hands this playlist to the service first, then starts at the playlist's
					// current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

                    Intent aIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					aIntent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					aIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
					startService(aIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
            }
            else if (aViewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (aViewId == R.id.stop)
			{
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
            }
            else {
				if (aViewId == R.id.prev)
			    {
					if (isPlayingPlaylist())
					{
	                    // skip back one track
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter<?> aAdapter = recyclerView.getAdapter();
							if (aAdapter != null)
							{
								aAdapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
                else if (aViewId == R.id.next)
				{
					if (isPlayingPlaylist())
					{
						// skip to next track
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter<?> aAdapter = recyclerView.getAdapter();
							if (aAdapter != null)
							{
								aAdapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
                else if (aViewId == R.id.indicator_shuffle)
				{
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
					else
					{
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (aViewId == R.id.indicator_repeat)
				{
					Playlist.RepeatMode aRepeatMode = getRepeatMode();
					switch (aRepeatMode)
					{
						case OFF :
						{
		                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK :
						{
		                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS :
						{
		                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default :
						{
							break;
						}
					}
				}
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Wires up the controls and the list and restores saved UI state. It then gets the
        // playlist in one of three ways: load the saved expanded playlist through the manager,
        // build it directly from the resource arrays, or wait for a manager request already in
        // flight. The playlist can therefore still be null when onCreate returns.
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio483710_activity_title);

		ViewStub aControls = (ViewStub) findViewById(R.id.music_controls);
		if (aControls != null) {
			aControls.setLayoutResource(R.layout.music_controls);

			// the inflated view keeps no id of its own
			aControls.setInflatedId(-1);

			View aContentView = aControls.inflate();
			if (aContentView == null) {
				aControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached here. updatePlayPauseButtons looks them up again
		// if they are still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton aPrevButton = (ImageButton) findViewById(R.id.prev);
		if (aPrevButton != null) {
			aPrevButton.setOnClickListener(this);
		}
		ImageButton aNextButton = (ImageButton) findViewById(R.id.next);
		if (aNextButton != null) {
			aNextButton.setOnClickListener(this);
		}

		ImageButton aShuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (aShuffleIndicatorButton != null) {
			aShuffleIndicatorButton.setOnClickListener(this);
		}
		ImageButton aRepeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (aRepeatIndicatorButton != null) {
			aRepeatIndicatorButton.setOnClickListener(this);
		}

        // The layout must provide this view. It is dereferenced at once here, and later by several
        // methods without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appThemeColor == -1) {
			appThemeColor = ColorUtils.getDefaultColor(this);
		}

        boolean gettingTrackInfo;
        // A showing info dialog or a saved pendingTrack marks track info as in progress. That
        // state later makes loadPlaylist use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(SAVED_LAST_BAD_URL);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_PENDING_TRACK);
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            // The restored status text goes into the title view at once, before the service
            // reports anything.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

		Intent aIntent = getIntent();
		if (aIntent != null) {
			// A launch index, -1 when absent, waits in autoPlayTrackIndex until both a playlist
			// and a service exist.
			autoPlayTrackIndex = aIntent.getIntExtra("AutoPlayTrack", -1);
			aIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request starts here; the answer
        // comes through PlaylistManagerReceiver instead.
        if (!Audio483710_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483710_track_types, R.array.Audio483710_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours, so a saved playlist up to a day old is accepted. With
                // track info showing or pending, the limit becomes 0.
                long aMaxPlaylistAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(aMaxPlaylistAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with modes from preferences, and shown at once.
                Playlist.PlaylistExpander aBuilder = new Playlist.PlaylistExpander(this);
                aBuilder.key = "Audio483710/playlist_915105_787860_483710";
                Playlist.PlaylistExpander aTrackBuilder = aBuilder.fromResources(this, R.array.Audio483710_track_files, R.array.Audio483710_track_titles, R.array.Audio483710_track_descriptions, R.array.Audio483710_track_types);
                aTrackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                aTrackBuilder.shuffleMode = getShuffleMode();
                aTrackBuilder.repeatMode = getRepeatMode();
                aTrackBuilder.ownerClassName = getClass().getName();
                playlist = aTrackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out here. After recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null) {
                // only set if this is not a configuration change
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483710_track_types, R.array.Audio483710_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expansion still running. If the menu does not exist yet,
            // startRefreshSpinner only sets startProgressWhenReady.
            if (Audio483710_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

		// volume change over this activity should modify the music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display aDefaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (aDefaultDisplay != null) {
            displayRotation = aDefaultDisplay.getRotation();
        }

		// -1 makes applyThemeColor take its colors from the toolbar theme. onToolbarSwatchReady
		// later repeats the call with a swatch color.
		applyThemeColor(-1);
    }

	/* dialogs */

	@Override
	protected Dialog onCreateDialog(int aId) {

		// Dialog 2 shows track info in trackInfoView, which is kept so onPrepareDialog can fill
		// it; its OK button and cancelling it both clear showingTrackInfo. Dialog 3 is the
		// indeterminate waiting dialog.
		switch (aId)
		{
            case 2 :
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3 :
            {
                // track info waiting dialog
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes dialog 3, so the next
                        // showDialog(3) builds a fresh one and runs onPrepareDialog again. With no
                        // lookup running, the dialog is only dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default :
                return super.onCreateDialog(aId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share and refresh items are removed unless their flags are set. refreshMenuItem is
		// kept for the spinner, and a spinner that was deferred through startProgressWhenReady
		// starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem aMenuItem = menu.findItem(R.id.share);
		    if (aMenuItem != null) {
		   		aMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		  	if (aMenuItem != null) {
					aMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					aMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		    }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
        // Cancels any info lookup and drops its pending item, then clears the service reference.
        // Unbinding is left to onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // aHandled starts true. Only the shuffle items, the repeat items when there is no
        // playlist, and unrecognised items return the super result.
        boolean aHandled = true;
		final int aId = item.getItemId();

		if (aId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			aHandled = super.onOptionsItemSelected(item);
		}
        else if (aId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			aHandled = super.onOptionsItemSelected(item);
		}

		else if (aId == R.id.repeat_mode_off)
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				aHandled = super.onOptionsItemSelected(item);
			}
		}
        else if (aId == R.id.repeat_mode_single)
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				aHandled = super.onOptionsItemSelected(item);
			}
		}
        else if (aId == R.id.repeat_mode_all)
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				aHandled = super.onOptionsItemSelected(item);
			}
		}

		else if (aId == R.id.goto_current_track)
		{
			// goto_current_track only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}

		else if (aId == R.id.stop)
		{
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		else if (aId == R.id.refresh) {
			// save playback state
			savePlaybackState();

			// savePlaybackState runs just above, so the scroll row and current index are stored
			// before the new playlist arrives; refreshPlaylistAdapter restores the row.
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
		}

		else if (aId == R.id.share) {

            // Builds the share text. With a prepared player it uses the service's now-playing text
            // inside listening_to, plus the url for a remote item; otherwise it uses the local
            // current item through buildNowPlayingText. If the text is still empty, the app name
            // is used. Example: a remote item titled T gives the listening_to text for T, a space,
            // then the url.
            String nowPlayingText = "";
            if ((audioService != null) && (audioService.isPrepared())) {
                String aTrackTitle = audioService.getNowPlayingText();
                if ((aTrackTitle != null) && (aTrackTitle.length() > 0) && (!aTrackTitle.equals(getString(R.string.no_track)))) {
                    nowPlayingText = getString(R.string.listening_to, aTrackTitle);
                }

                AudioItem aAudioItem = audioService.getCurrentItem();
                if ((aAudioItem != null) && aAudioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += aAudioItem.url;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, appThemeColor));
            }

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sharingIntent);
		}

		else
		{
            aHandled = super.onOptionsItemSelected(item);
		}

        return aHandled;
    }

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

        configChanging = false;
	}

	/* set dialog text */

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2's fields are filled only while showingTrackInfo is true and its view exists.
		// Dialog 3 starts the lookup for pendingTrack.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2 :
			{
                // For each optional field, the heading, divider and text are hidden together when
                // the value is empty, so an empty field leaves no blank row. A missing title shows
                // track_has_no_title instead.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, once the description
                            // has its height. It restores trackInfoScrollY from
                            // onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
			}

            // Starts the lookup for pendingTrack. A live stream uses StreamInfoTask unless its URL
            // equals lastBadUrl, an asset uses AssetInfoTask and anything else uses FileInfoTask.
            // Every path removes this dialog.
            case 3:
            {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewUrl(audioItem.url)) {
                            pendingTrack = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new Audio483710_StreamInfoListener(this, audioItem));
                            metadataTask = task;
                            // The stream task runs with the stream url as its only argument.
                            task.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        final TrackInfoCallback responseReady = new Audio483710_TrackDetailsCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(responseReady);
                            metadataTask = task;

                            try {
                                String assetName = audioItem.url;
                                // An asset inside a playlist folder opens as folder/name; a null
                                // or empty folder uses the bare url. Example: folder songs and url
                                // a.mp3 open songs/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed in the package. The catch then clears the lookup and
                                // posts the basic-info runnable for the item instead.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio483710_BasicTrackInfo(this, audioItem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(responseReady);
                            metadataTask = task;

                            task.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending track, an error runnable is posted to the main thread in
                        // place of a lookup.
                        handler.post(new Audio483710_TrackInfoError(this));
                    }
                }

                break;
            }

            default :
            {
                break;
            }
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, ticks the submenu entries that match the current shuffle and
		// repeat modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS ticks repeat_mode_off.
		MenuItem aMenuItem;
		SubMenu aSubMenu;

        aMenuItem = menu.findItem(R.id.shuffle_mode);
        if (aMenuItem != null) {
            aSubMenu = aMenuItem.getSubMenu();
            if (aSubMenu != null)
			{
                int aMenuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem aSubMenuItem = aSubMenu.findItem(aMenuId);
                if (aSubMenuItem != null) {
                    aSubMenuItem.setChecked(true);
                }
            }
        }

        aMenuItem = menu.findItem(R.id.repeat_mode);
        if (aMenuItem != null) {
            aSubMenu = aMenuItem.getSubMenu();
            if (aSubMenu != null)
			{
				Playlist.RepeatMode aRepeatMode = getRepeatMode();

				int aMenuId = R.id.repeat_mode_off;
				switch (aRepeatMode) {
				    case ONE_TRACK:
						aMenuId = R.id.repeat_mode_single;
						break;
				    case ALL_TRACKS:
						aMenuId = R.id.repeat_mode_all;
						break;
				    default:
						break;
				}

				MenuItem aSubMenuItem = aSubMenu.findItem(aMenuId);
				if (aSubMenuItem != null) {
					aSubMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 are the ringtone, notification and alarm requests from
		// requestStoragePermission; a grant starts that setter for pendingTrackIndex. Other codes
		// go to super. The pending pair is cleared afterwards in every case, denial included.
		switch (requestCode) {
			case 1 :
        		// check if permission was granted
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2 :
        		// check if permission was granted
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3 :
        		// check if permission was granted
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			    break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, a manager status of EXPANDED triggers a new expansion and
		// SAVED reloads the file with the 24-hour limit. Any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus aPlaylistStatus = Audio483710_PlaylistManager.getStatus(this);
			if (aPlaylistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (aPlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // pendingTrack is written only when set; onCreate's getParcelable returns null for the
        // missing key.
        if (pendingTrack != null) {
            outState.putParcelable(SAVED_PENDING_TRACK, pendingTrack);
        }
        outState.putString(SAVED_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service
		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;

            Intent intent = new Intent("com.Tortera.hindiasongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and set back to null in onStop,
		// so the null checks keep any receiver from being registered twice.
		if (audioReceiver == null) {
			IntentFilter aIntentFilter = new IntentFilter("com.Tortera.hindiasongs.broadcast.STATE_CHANGED");
			aIntentFilter.addAction("com.Tortera.hindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			aIntentFilter.addAction("com.Tortera.hindiasongs.broadcast.POSITION_CHANGED");
			aIntentFilter.addAction("com.Tortera.hindiasongs.broadcast.TRACK_CHANGED");
			aIntentFilter.addAction("com.Tortera.hindiasongs.broadcast.ERROR");
			aIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, aIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter aIntentFilter = new IntentFilter("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_SET");
			aIntentFilter.addAction("com.Tortera.hindiasongs.SetRingtoneService.ERROR");
			aIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, aIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter aIntentFilter = new IntentFilter("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			aIntentFilter.addAction("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			aIntentFilter.addAction("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			aIntentFilter.addAction("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			aIntentFilter.addAction("com.Tortera.hindiasongs.Audio483710.PlaylistManager.broadcast.ERROR");
			aIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, aIntentFilter);
			}
		}

		// Brings the controls in line with whatever the service did while the activity was
		// stopped. With no service yet, this shows the no-track state.
		syncPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();

        // The expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && (!Audio483710_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinding also happens when only serviceBinding is set, which covers a bind whose
		// connection has not arrived yet.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are dropped, so the next syncPlayerState and setTrackTitle look
        // them up again.
        titleView = null;
		seekBar = null;
        stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int darkColor) {
		// -1 means no swatch color: the control bar background stays as it is, but applyThemeColor
		// still runs with the dark color.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout aControls = (LinearLayout) findViewById(R.id.music_controls);
			if (aControls != null) {
				aControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(darkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu. Each entry's group id names the action and its item id is the row
        // position: 6 track info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4
        // share. An invalid position gives an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem aAudioItem = playlist.getItem(position);
            if (aAudioItem != null) {
                menu.setHeaderTitle(aAudioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			if ((canSetRingtone) && (hasTelephony())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id the action. An id of -1 goes to
		// super.
		int itemId = item.getItemId();

		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 6 :
			{
				// track info
				if (playlist != null) {
					// onPrepareDialog reads pendingTrack for dialog 3, so it must be set before
					// showDialog.
					AudioItem aAudioItem = playlist.getItem(itemId);
					if (aAudioItem != null) {
						aAudioItem.type.isLiveStream();
						pendingTrack = aAudioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1 :
			{
				// Setting a sound needs two grants in order, write-settings and then storage. The
				// step still missing is requested first, and the flow continues from that step's
				// result callback.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2 :
			{
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3 :
			{
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4 :
			{
				if (canShare) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String aNowPlayingText = buildNowPlayingText(audioItem);
							if (aNowPlayingText.length() == 0) {
								aNowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, appThemeColor));
							}

							Intent sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, aNowPlayingText);
							startActivity(sharingIntent);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case 11 :
			{
				// download the item and play it when done
				if (playlist != null)
				{
					AudioItem aAudioItem = playlist.getItem(itemId);
					if ((aAudioItem != null) && (aAudioItem.isCacheable()) && (!aAudioItem.type.isLiveStream()))
					{
						// The download is started with this play intent as
						// its AUTOPLAY intent, together with the playlist id and a playlist load
						// intent.
						int aRequestCode = IdGenerator.nextId();
						// Each PendingIntent gets its own request code from IdGenerator. With
						// flags 0, a PendingIntent matching the same intent and request code would
						// reuse an existing one rather than carry these extras.
						Playlist aPlaylist = playlist;
						String aTitle = aAudioItem.title;
						Intent aPlayIntent = new Intent("com.Tortera.hindiasongs.audio.action.PLAY", null, this, AudioService.class);
						aPlayIntent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", itemId);
						aPlayIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYER_TYPE", 0);
						if (aPlaylist != null) {
							aPlayIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_ID", aPlaylist.id);
						}
						aPlayIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_MANAGER_PREFIX", Audio483710_PlaylistManager.getActionPrefix());
						if ((aTitle != null) && (!aTitle.isEmpty())) {
							aPlayIntent.putExtra("com.Tortera.hindiasongs.extra.TITLE", aTitle);
						}
						Intent aLoadIntent = Audio483710_PlaylistManager.createLoadIntent(this, "Audio483710_playlist.json");
						aPlayIntent.putExtra("com.Tortera.hindiasongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), aLoadIntent, 0));
						PendingIntent aAutoplayIntent = PendingIntent.getService(this, aRequestCode, aPlayIntent, 0);
						// Without a bound cache service, the same autoplay download is requested
						// through a DOWNLOAD intent carrying the autoplay extras.
						if (aAutoplayIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(aAudioItem.url, false, true, aAutoplayIntent);
							}
							else
							{
								Intent aIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								aIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", aAudioItem.url);
								aIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", true);
								aIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY_INTENT", aAutoplayIntent);
								startService(aIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12 :
			{
				// queue a download
				if (playlist != null)
				{
					AudioItem aAudioItem = playlist.getItem(itemId);
					if ((aAudioItem != null) && (aAudioItem.isCacheable()) && (!aAudioItem.type.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.queueDownload(aAudioItem.url);
						}
						else
						{
							// no access to the cache service, contact it by sending an intent
							Intent aIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							aIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", aAudioItem.url);
							aIntent.putExtra("com.Tortera.hindiasongs.extra.AUTOPLAY", false);
							startService(aIntent);
						}
					}
				}
				break;
			}

			case 13 :
			{
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem aAudioItem = playlist.getItem(itemId);
					if (aAudioItem != null)
					{
						cacheService.cancelDownload(aAudioItem.url);
					}
				}
				break;
			}

			case 14 :
			case 15 :
			{
				// Groups 14 and 15 both play the row's track.
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16 :
			{
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds. startIndex and autoplay are reset before the intent is sent.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent aIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    startService(aIntent);
				}
				break;
			}
			case 17 :
			{
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent aIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    startService(aIntent);
				}
				break;
			}
			case 18 :
			{
			    // Replay: for the playing row the service seeks to 0 and the cached progress is
			    // zeroed. For any other row only the cached progress is zeroed, which needs the
			    // cache service. The list redraws only when something was reset.
			    if ((audioService != null) && (playlist != null)) {
			    	boolean aReplayed = false;
			    	if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				    	audioService.startIndex = 0;
				    	audioService.setAutoPlay(false);
				    	audioService.seekTo(0);
				    	if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
						}
						aReplayed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
						aReplayed = true;
					}

					if (aReplayed) {
						RecyclerView.Adapter<?> aAdapter = recyclerView.getAdapter();
						if (aAdapter != null) {
							aAdapter.notifyDataSetChanged();
						}
					}
			    }
			    break;
			}
			case 19 :
			{
				// remove the cached file
				if (playlist != null)
				{
					AudioItem aAudioItem = playlist.getItem(itemId);
					if (aAudioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(aAudioItem.url);
						}
						else
						{
							// no access to the cache service, contact it by sending an intent
							Intent aIntent = new Intent("com.Tortera.hindiasongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							aIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", aAudioItem.url);
							startService(aIntent);
						}
					}
				}
				break;
			}

			default :
			{
				return super.onContextItemSelected(item);
			}
		}

		// Each handled group returns true, even when its guard skipped the action.
		return true;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return  false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return  true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Colors play, pause, prev and next, plus the title and time texts, with activeIconColor, and
	 * shuffle and repeat with inactiveIconColor. onCreate calls it with -1 and
	 * onToolbarSwatchReady with the swatch's dark color.
	 */
	private void applyThemeColor(int color)
	{
		// With -1 the icon color is the text color of the toolbar theme. If the toolbar
		// theme attribute does not resolve, activeIconColor keeps its previous value.
		if (color == -1) {
			// derive the color from the toolbar theme
			int aToolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (aToolbarId != 0) {
				Context aToolbarTheme = ThemeUtils.resolveTheme(this, aToolbarId);
				color = ThemeUtils.getForegroundColor(aToolbarTheme);
				activeIconColor = color;
			}
		}
		else
		{
			activeIconColor = color;
		}

		// Inactive defaults to active and is dimmed by the toolbar theme when that
		// theme resolves. Shuffle and repeat start inactive until updateModeIndicators runs.
		inactiveIconColor = activeIconColor;

		int aToolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (aToolbarId != 0) {
			Context aToolbarTheme = ThemeUtils.resolveTheme(this, aToolbarId);
			inactiveIconColor = ThemeUtils.getSecondaryColor(aToolbarTheme, activeIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeIconColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeIconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeIconColor);
		}
	}

	/**
	 * Stores in the activity's own preferences the first fully visible row, 0 when none is fully
	 * visible, and with a playlist also its player state name and current index.
	 * refreshPlaylistAdapter reads listIndex back. commit writes synchronously on the calling
	 * thread.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int aPlaylistItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (aPlaylistItemIndex == RecyclerView.NO_POSITION) {
				aPlaylistItemIndex = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", aPlaylistItemIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Rebuilds the control bar from the service. Without a service, or when it plays another
	 * playlist, everything resets to the no-track state. Otherwise the seek bar range, position,
	 * total time and title come from the service, and a playing service starts the once-a-second
	 * progressUpdater.
	 */
	void syncPlayerState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService == null) || (!isPlayingPlaylist()))
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter<?> aAdapter = recyclerView.getAdapter();
				if (aAdapter != null)
				{
					aAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown text only when there is no live title
					// view or no status message other than no-track, so an error text survives a
					// resync.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int aSeekPosition = audioService.getPosition();
					String aPositionText;
					if (aSeekPosition != -1)
					{
						seekBar.setProgress(aSeekPosition);
						aPositionText = TimeFormatter.format(aSeekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						aPositionText = "0:00";
					}
					setCurrentTimeText(aPositionText);

					int aTrackLength = audioService.getDuration();
					String aTrackLengthText;
					if (aTrackLength != -1)
					{
						aTrackLengthText = TimeFormatter.format(aTrackLength);
					}
					else
					{
						aTrackLengthText = "0:00";
					}
					setTotalTimeText(aTrackLengthText);

					if (audioService.isPlaying())
			        {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each sync. Only user drags seek, and only while the
				// service holds this playlist; the clock text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null))
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// set the current button state after the initial state of the
				// seek bar has been set
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The argument is ANDed with isPlayingPlaylist, so a service playing another playlist still
	 * shows play here. Once both buttons are found, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlayingPlaylistItem) {

		boolean aIsPlaying = isPlayingPlaylistItem && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (aIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (aIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares this screen's playlist with the service's by isSameAs. It says nothing about
	 * whether audio is actually playing.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String aFileName) {
		// Needs a bound cache service and a non-empty name, then checks for the file at the path
		// the service gives. CacheUpdateTask calls it from its background thread.
		return (cacheService != null) && (aFileName != null) && (aFileName.length() > 0) && (new File(cacheService.getItemPath(aFileName)).exists());
	}

	private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    private boolean isNewUrl(String url) {
        // A null url is never new; any other url counts as new unless it equals lastBadUrl.
        // Example: with lastBadUrl null, every non-null url is new.
        return (url != null) && (!url.equals(lastBadUrl));
    }

    // takes a playlist that was loaded or expanded over from the service, keeping the service's current track
    private void syncServicePlaylist(Playlist aNewPlaylist) {
        // When the service holds a playlist that isSameAs the new one but is not identical, the
        // new one takes over the service's current index. It uses the service playlist's index if
        // that row still matches the service's current item, else the current item's position in
        // the new list, by identity and then by url. Example: a current item that moved from row 3
        // to row 5 leaves the new list at 5.
        if ((audioService != null) && (aNewPlaylist != null)) {
            Playlist aServicePlaylist = audioService.getPlaylist();
            if (aServicePlaylist != null) {
                Playlist.prepareComparison();
                if (!aServicePlaylist.isIdenticalTo(playlist)) {
                    if (!aServicePlaylist.isSameAs(aNewPlaylist)) {
                        return;
                    }
                    int aIndex = aServicePlaylist.getCurrentIndex();
                    if ((aIndex == -1) || (!AudioItem.areSame(aServicePlaylist.getItem(aIndex), audioService.getCurrentItem()))) {
                        AudioItem aCurrentItem = audioService.getCurrentItem();
                        if (aCurrentItem != null) {
                            aIndex = aNewPlaylist.indexOf(aCurrentItem);
                            if (aIndex == -1) {
                                aIndex = aNewPlaylist.indexOfUrl(aCurrentItem.url);
                            }
                        } else {
                            aIndex = -1;
                        }
                    }
                    if (aNewPlaylist.isValidIndex(aIndex)) {
                        aNewPlaylist.setCurrentIndex(aIndex);
                    }
                }
                // The service's playback state is copied into the new playlist's playerState,
                // which savePlaybackState later stores.
                aNewPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(aNewPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears metadataTask and pendingTrack at once and posts the dialog work to handler, so it
     * runs on the main thread. The posted runnable removes dialog 3, fills the trackInfo fields
     * and shows dialog 2. Artist, album and year are set empty; only the title, stream text and
     * the item's description carry values.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String title;
                    String shoutcast;
                    // Null, or the object TrackInfo.empty() returns compared by reference, gives
                    // the plain item title and no stream text.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        shoutcast = "";
                        title = audioItem.title;
                    } else {
                        String nl = System.getProperty("line.separator");

                        // track info title
                        if (info.getStreamTitle().length() > 0) {
                            // The stream title goes two line breaks below the item title. The
                            // stream text lists online status (online when status is non-zero),
                            // current and unique listeners, peak, max and bitrate, one per line.
                            title = audioItem.title + nl + nl + info.getStreamTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // shoutcast
                        shoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The result is unused: the StreamInfoListener records a failed lookup's uri, so only
                    // a stream whose lookup failed is skipped next time.
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

	/**
	 * Builds share text from an item. A missing title falls back to the url. A title gets album,
	 * artist and year in parentheses, comma-separated and only for those present, and then the url
	 * for remote items. Example: title T, artist A and year Y with no album give T (A, Y), all
	 * wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		String aNowPlayingText;
		if (audioItem == null) {
			aNowPlayingText = "";
		} else {
			String aTitle = audioItem.title;
			if ((aTitle == null) || (aTitle.length() == 0)) {
				aTitle = audioItem.url;
				if ((aTitle == null) || (aTitle.length() == 0)) {
					aTitle = "";
				}
			} else {
				String aAlbum = audioItem.album;
				String aArtist = audioItem.artist;
				String aYear = audioItem.year;
				boolean aHasAlbum = (aAlbum != null) && (aAlbum.length() > 0);
				boolean aHasArtist = (aArtist != null) && (aArtist.length() > 0);
				boolean aHasYear = (aYear != null) && (aYear.length() > 0);

				if (aHasAlbum || aHasArtist || aHasYear) {
					// title (album, artist, year)
					aTitle += " (";
					if (aHasAlbum) {
						aTitle += aAlbum;
						if (aHasArtist) {
							aTitle += ", " + aArtist;
						}
						if (aHasYear) {
							aTitle += ", " + aYear;
						}
					} else if (aHasArtist) {
						aTitle += aArtist;
						if (aHasYear) {
							aTitle += ", " + aYear;
						}
					} else if (aHasYear) {
						aTitle += aYear;
					}
					aTitle += ")";
				}

				if (audioItem.isRemote()) {
					String link = audioItem.url;
					aTitle += aTitle.length() > 0 ? " " + link : link;
				}
			}

			aNowPlayingText = aTitle;
		}

		return getString(R.string.listening_to, aNowPlayingText);
	}

	private void setTrackTitle(String aTitle)
	{
		// statusText is updated even when no title view exists yet, so onSaveInstanceState still
		// saves the latest text.
		statusText = aTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(aTitle);
		}
	}

	private void setCurrentTimeText(String aText)
	{
		// Looks the view up on first use and caches it; without the view the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(aText);
		}
	}

	private void setTotalTimeText(String aText) {
		// Same lazy lookup as the current-time view; onStop does not clear this field.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(aText);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, stores it, and
	 * shows the optional toast. The service playlist is shuffled again only when its order differs
	 * from the local one, so a shared object or an order already in step is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode aShuffleMode, String aToastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = aShuffleMode;
			if (aShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist aAudioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (aAudioPlaylist != null)
		{
			aAudioPlaylist.shuffleMode = aShuffleMode;
			if ((aShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!aAudioPlaylist.hasSameOrder(playlist)))) {
				aAudioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(aShuffleMode);

		SharedPreferences aSharedPreferences = getAudioPrefs();
		if (aSharedPreferences != null) {
			SharedPreferences.Editor aSharedEditor = aSharedPreferences.edit();
			if (aSharedEditor != null) {
		        // The mode name is stored so getShuffleMode can turn it back into the enum with
		        // valueOf.
		        aSharedEditor.putString(SHARED_PREF_SHUFFLE_MODE, aShuffleMode.name());
				aSharedEditor.commit();
			}
		}

		if ((aToastMessage != null) && (aToastMessage.length() > 0)) {
			showToast(aToastMessage);
		}
	}

	/**
	 * The service gets the mode through its own setRepeatMode, while the local playlist's field is
	 * set directly. The name is then stored for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aToastMessage) {

		// audio service
		if (audioService != null)
		{
			audioService.setRepeatMode(aRepeatMode);
		}

		// playlist
		if (playlist != null)
		{
			playlist.repeatMode = aRepeatMode;
		}

		// indicator
		updateRepeatIndicator(aRepeatMode);

		// preference
		SharedPreferences aSharedPreferences = getAudioPrefs();
		if (aSharedPreferences != null) {
			SharedPreferences.Editor aSharedEditor = aSharedPreferences.edit();
			if (aSharedEditor != null) {
		        aSharedEditor.putString(SHARED_PREF_REPEAT_MODE, aRepeatMode.name());
				aSharedEditor.commit();
			}
		}

		// inform user
		if ((aToastMessage != null) && (aToastMessage.length() > 0)) {
			showToast(aToastMessage);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode aShuffleMode) {
		// SHUFFLE only tints the current drawable; the other modes also put back the shuffle icon.
		ImageButton aIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (aIndicator != null) {
			switch (aShuffleMode) {
				case SHUFFLE: {
					aIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					aIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					aIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					aIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					aIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode aRepeatMode) {
		// ONE_TRACK switches to the repeat-one icon. The others use the plain repeat icon, tinted
		// active for ALL_TRACKS and inactive otherwise.
		ImageView aIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (aIndicator != null) {
			switch (aRepeatMode) {
				case ONE_TRACK: {
					aIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					aIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					aIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					aIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					aIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					aIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace the text of the toast on screen instead of
	 * queuing new ones.
	 */
	private void showToast(String aMessage)
	{
		if ((aMessage != null) && (aMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(aMessage);
				toast.show();
			}
		}
	}

	/**
	 * Both OK and Cancel call aPositiveListener, which tells them apart by the button argument.
	 * Back or an outside touch goes to aCancelListener.
	 */
	private void showConfirmDialog(String aMessage, DialogInterface.OnClickListener aPositiveListener, DialogInterface.OnCancelListener aCancelListener)
    {
		new android.support.v7.app.AlertDialog.Builder(this)
			   .setMessage(aMessage)
			   .setPositiveButton(android.R.string.ok, aPositiveListener)
			   .setNegativeButton(android.R.string.cancel, aPositiveListener)
			   .setOnCancelListener(aCancelListener)
			   .create()
			   .show();
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, whose result continues in onActivityResult.
	 * Cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int aRequestCode, int aCurrentTrack) {

		pendingRequestCode = aRequestCode;
		pendingTrackIndex = aCurrentTrack;

        String aMessage = getString(R.string.write_settings_permission_request);

        showConfirmDialog(aMessage,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE :
                        {
                            Intent aIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    				aIntent.setData(Uri.parse("package:com.Tortera.hindiasongs"));
		    				startActivityForResult(aIntent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE :
                        default :
                            pendingRequestCode = -1;
							pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
					pendingTrackIndex = -1;
                }
            }
        );
	}

	/**
	 * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog
	 * when the system advises one, or requests the permission directly; the result continues in
	 * onRequestPermissionsResult under the same code. With the grant already held, it starts the
	 * setter for the stored row and clears the pending pair.
	 */
	private void requestStoragePermission(int aRequestCode, int aCurrentTrack) {

		pendingRequestCode = aRequestCode;
		pendingTrackIndex = aCurrentTrack;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If the user previously denied this permission then show a message explaining why
			// this permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String aMessage = getString(R.string.file_save_permission_request);

	            showConfirmDialog(aMessage,
			      new DialogInterface.OnClickListener() {
			          @Override
			          public final void onClick(DialogInterface dialog, int button) {
			              switch (button) {
			                  case DialogInterface.BUTTON_POSITIVE:
								  ActivityCompat.requestPermissions(Audio483710.this,
	                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                pendingRequestCode);
			                      break;

			                  case DialogInterface.BUTTON_NEGATIVE:
			                  default:
			                      pendingRequestCode = -1;
								  pendingTrackIndex = -1;
			                      break;
			              }
			          }
			      },
			      new DialogInterface.OnCancelListener() {
			          @Override
			          public final void onCancel(DialogInterface dialog) {
			              pendingRequestCode = -1;
						  pendingTrackIndex = -1;
			          }
			      }
			     );
				return;
			}

	        // request permissions
	        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, aRequestCode);
	        return;
	    }

		// permission already granted, invoke requested task
		switch (aRequestCode) {
			case 1 :
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2 :
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3 :
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default :
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and telephony for TYPE_RINGTONE. Each failure shows a toast and stops.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int aCurrentTrack, int aRingtoneType)
    {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			AudioItem audioItem = null;
			if (playlist != null)
            {
                if (playlist.isValidIndex(aCurrentTrack))
                {
                    audioItem = playlist.getItem(aCurrentTrack);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(aRingtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (aRingtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.Tortera.hindiasongs.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);

            // start SetRingtoneService
            startService(intent);
        }
		else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(aRingtoneType)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Moves the local current index. Then, when the adapter has an item at that row and the
	 * service is known, it hands the playlist to the service and sends a play intent for the
	 * index. If the service is not bound, the same intent is used to bind; otherwise the controls
	 * resync at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter aAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem aAudioItem = aAdapter != null ? aAdapter.getItem(trackIndex) : null;
		if ((aAudioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent aIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			aIntent.putExtra("com.Tortera.hindiasongs.extra.TRACK_INDEX", trackIndex);
			startService(aIntent);

			// titleView is dropped so the next title update looks it up again.
			titleView = null;

            if (!serviceBound)
			{
				serviceBinding = true;
				bindService(aIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				syncPlayerState();
			}
		}
	}

    /**
     * Puts into the manager's static slot a playlist built with the key, modes and owner but
     * without the resource arrays, then asks the manager service to expand it from the four arrays
     * and save it to the JSON file. Results arrive as PLAYLIST_EXPANDED or ERROR broadcasts, which
     * stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.Tortera.hindiasongs.Audio483710.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio483710_PlaylistManager.class
        );

        Playlist.PlaylistExpander aBuilder = new Playlist.PlaylistExpander(this);
        aBuilder.key = "Audio483710/playlist_915105_787860_483710";
        aBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        aBuilder.shuffleMode = getShuffleMode();
        aBuilder.repeatMode = getRepeatMode();
        aBuilder.ownerClassName = getClass().getName();

        Audio483710_PlaylistManager.setCurrentPlaylist(aBuilder.build());

        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483710_track_files
        );
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483710_track_titles
        );
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483710_track_descriptions
        );
        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483710_track_types
        );

        intent.putExtra(
                "com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME",
                "Audio483710_playlist.json"
        );

        // save the playlist when it is done
        intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than aMaxAge
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylist(long aMaxAge) {
		Intent intent = new Intent(
            "com.Tortera.hindiasongs.Audio483710.PlaylistManager.action.LOAD",
            null,
            this,
            Audio483710_PlaylistManager.class
        );
		intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483710_playlist.json");
		intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static slot rather than the intent, so
	 * setCurrentPlaylist must run before the service handles the SAVE action.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
            "com.Tortera.hindiasongs.Audio483710.PlaylistManager.action.SAVE",
            null,
            this,
            Audio483710_PlaylistManager.class
        );
		intent.putExtra("com.Tortera.hindiasongs.PlaylistManager.extra.FILENAME", "Audio483710_playlist.json");
        Audio483710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Creates the adapter on first use or points it at the current playlist, restores the saved
	 * scroll row, then uses up any pending auto-play. Auto-play starts only when the service is
	 * stopped, or paused on another playlist; a service that is playing, or paused on this
	 * playlist, is left alone. An explicit index wins over autoPlayFirst, and both are cleared.
	 */
	void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483710));
		}
		else
		{
			PlaylistAdapter aAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (aAdapter != null)
			{
				aAdapter.setPlaylist(playlist);
			}
		}

		// restore the list position
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int aListIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(aListIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingThis))) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (!autoPlayFirst)
            {
                return;
            }
            else {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingThis))) {
					playTrack(0);
				}
			}

            autoPlayFirst = false;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int aRingtoneType) {
		int aRingtoneTypeId;

		switch (aRingtoneType) {
			case RingtoneManager.TYPE_RINGTONE :
			    aRingtoneTypeId = R.string.ringtone;
			    break;

			case RingtoneManager.TYPE_NOTIFICATION :
			    aRingtoneTypeId = R.string.notification_sound;
			    break;

			case RingtoneManager.TYPE_ALARM :
			    aRingtoneTypeId = R.string.alarm_sound;
			    break;

			default :
			    throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
		}

		return getString(aRingtoneTypeId);
	}

	/**
	 * Preferences looked up by name, holding the shuffle and repeat modes. Unlike getPreferences,
	 * which holds the list position for this activity only, they can be reached by name from any
	 * activity.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.Tortera.hindiasongs.AudioActivity", MODE_PRIVATE);
	}

	private static final String SHARED_PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The stored mode comes first and defaults to OFF when nothing is stored. A stored name that
     * is no RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode aPlaylistMode = null;

        // saved repeat setting
        SharedPreferences aSharedPreferences = getAudioPrefs();
        if (aSharedPreferences != null) {
            aPlaylistMode = Playlist.RepeatMode.valueOf(aSharedPreferences.getString(SHARED_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (aPlaylistMode == null) {
            // playlist repeat setting
            if (playlist != null)
            {
                aPlaylistMode = playlist.repeatMode;
            }
            // audio service repeat setting
            else if (audioService != null)
            {
                aPlaylistMode = audioService.getRepeatMode();
            }
            else
            {
                aPlaylistMode = Playlist.RepeatMode.OFF;
            }
        }
        return aPlaylistMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode aPlaylistMode = null;

        // saved shuffle setting
        SharedPreferences aSharedPreferences = getAudioPrefs();
        if (aSharedPreferences != null) {
            aPlaylistMode = Playlist.ShuffleMode.valueOf(aSharedPreferences.getString(SHARED_PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (aPlaylistMode == null) {
            // playlist shuffle setting
            if (playlist != null)
            {
                aPlaylistMode = playlist.shuffleMode;
            }
            // audio service shuffle setting
            else if (audioService != null)
            {
                aPlaylistMode = audioService.getShuffleMode();
            }
            else
            {
                aPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return aPlaylistMode;
    }

	/* activity properties */

	void startRefreshSpinner() {
		// Shows the progress action view on the refresh item when the item exists. Otherwise it
		// sets startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
		boolean aOk = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			aOk = true;
		}
		startProgressWhenReady = !aOk;
	}

	/**
	 * Clears the action view and any deferred start request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only once currentTimeView is known, and forces the clock visible so a stop during the
	 * hidden phase does not leave it hidden.
	 */
	void stopBlinking() {

		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
