/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URL
 * to a file and reporting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED as local
 * broadcasts that carry the request's own extras. onHandleIntent reads the request extras and
 * passes them to downloadFile, which resolves the target file, holds a Wi-Fi lock and streams the
 * body through HttpFileFetcher with a progress listener. Cancel intents are acted on in
 * onStartCommand on the main thread as they arrive. They set the volatile cancelled flags that the
 * worker thread and the listener read, and onDestroy sets the same flags.
 */
package com.Tortera.hindiasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	LocalBroadcastManager broadcastManager;
	/**
	 * A new listener is made for each download; it is read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	volatile DownloadProgressListener listener;
	/**
	 * Nothing in this class clears it, so once set it stays true for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The URL and timestamp of the request being handled, which incoming cancel requests are
	 * matched against.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or at once if it already exists and overwrite is false.
	 * Returns null for null inputs or after an IOException has been broadcast as an error. The
	 * IllegalArgumentException is not an IOException and escapes this method.
	 */
	private File downloadFile(String spec, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent parentIntent)
	{
	    if (spec == null || toPath == null)
	        return null;
	    
	    File dest = new File(toPath);
	    // When toPath is an existing directory, the name comes from the URL: a URL ending in
	    // /songs/track.mp3 saves to track.mp3 inside it.
	    if (dest.isDirectory()) {
	        String filename = URLUtil.guessFileName(spec, null, null);
	        if (filename == null)
	            throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
	        dest = new File(dest, filename);
	    }
	    // No DOWNLOADING broadcast is sent here, and onHandleIntent reports the existing file as
	    // DOWNLOADED.
	    if (!overwrite && dest.exists()) {
	        return dest;
	    }
	    
	    WifiManager.WifiLock wifiLock = null;
	    try {
	    	WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    	wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
	    	if (wifiLock != null) {
		    	// Without reference counting, the single release in finally frees the lock.
		    	wifiLock.setReferenceCounted(false);
		    	try {
		    		// A failed acquire is only logged; the download continues without the lock.
		    		wifiLock.acquire();
		    	} catch (UnsupportedOperationException e) {
		    		e.printStackTrace();
		    	}
	    	}
	
	    	final String toAbsPath = dest.getAbsolutePath();
	
	        // The start is announced before any network work, with the caller's extras plus the
	        // source URL and absolute target path.
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction("com.Tortera.hindiasongs.FileDownloader.broadcast.DOWNLOADING");
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        if (parentIntent != null)
	        	broadcastIntent.putExtras(parentIntent.getExtras());
	        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", spec);
	        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.TO_PATH", toAbsPath);
	        broadcastManager.sendBroadcast(broadcastIntent);
	    	
	    	// Keeping the in-flight listener in a field lets onStartCommand and onDestroy flag it.
	    	// The copied intent gives its PROGRESS broadcasts the request's extras.
	    	listener = new DownloadProgressListener(spec, new Intent(parentIntent));
	    	if (spec == null)
	    		throw new IllegalArgumentException("spec cannot be null");
	    	HttpURLConnection connection = HttpFileFetcher.openConnection(spec, acceptHeader, null, 30000, 60000);
	    	if (connection != null) {
	    		// The content type is checked before the body is read; throwing
	    		// FileNotFoundException routes it to the catch below as an error.
	    		if (unacceptableMimeTypes != null && HttpFileFetcher.hasUnacceptableContentType(connection, unacceptableMimeTypes))
	    			throw new FileNotFoundException("Unacceptable content-type.");
	    		HttpFileFetcher.downloadToFile(connection, dest, listener);
	    	}
	    	return dest;
	    	
	    } catch (IOException e) {
	    	e.printStackTrace();
	        // The exception message goes out as ERROR_MESSAGE; the null return then keeps
	        // onHandleIntent from sending DOWNLOADED.
	        broadcastError(spec, e.getMessage(), parentIntent);
	    } finally {
	    	// This runs on every exit path, including the IllegalArgumentException cases.
	    	if (wifiLock != null && wifiLock.isHeld())
	    		wifiLock.release();
	    }

	    return null;
	}

	private void broadcastCancelled(String fromUri, Intent parentIntent)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Tortera.hindiasongs.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
        	broadcastIntent.putExtras(parentIntent.getExtras());
        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String error, Intent parentIntent)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Tortera.hindiasongs.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
        	broadcastIntent.putExtras(parentIntent.getExtras());
        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
    	broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The manager is fetched once here because every broadcast method below depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flagging both the service and the in-flight listener makes a download still running on
		// the worker thread end up reported as cancelled.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled in onStartCommand on arrival; queued, it is no download.
		if ("com.Tortera.hindiasongs.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// These values are kept in fields so onStartCommand can match incoming cancels against
		// this download.
		fromUri = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.Tortera.hindiasongs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.Tortera.hindiasongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Tortera.hindiasongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Tortera.hindiasongs.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; a missing timestamp reads as 0, which any cancel with a
        // matching URL accepts.
        boolean overwrite = intent.getBooleanExtra("com.Tortera.hindiasongs.extra.OVERWRITE", true);
        // Missing parameters are reported as an ERROR broadcast instead of being thrown.
        if (fromUri == null || toPath == null) {
        	broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        	return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence: CANCELLED is sent even if a file came back. A null result
        // without a cancel sends nothing more, because downloadFile already broadcast the error.
        if (cancelled) {
        	broadcastCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
        	Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.Tortera.hindiasongs.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
            	broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.TO_PATH", downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, so a cancel can act while the
		// worker is still busy downloading.
		if (intent != null) {
	        String action = intent.getAction();
	        if (action != null && action.equals("com.Tortera.hindiasongs.FileDownloader.action.CANCEL")) {
	        	String url = intent.getStringExtra("com.Tortera.hindiasongs.extra.FROM_URI");
	        	// If the current download has timestamp 1000, a cancel for the same URL with ts
	        	// 900 is ignored, while ts 1000, 1200 or 0 cancels it.
	        	long ts = intent.getLongExtra("com.Tortera.hindiasongs.extra.TIMESTAMP", 0);
	        	// A cancel request older than the current download does not apply to it
	        	boolean notOlder = (ts == 0) || (timestamp == 0) || (ts >= timestamp);
	        	// A cancel without a URL stops whatever is running, and an empty URL never
	        	// matches.
	        	if (url == null || (url.length() > 0 && url.equals(fromUri) && notOlder)) {	// Don't cancel blank with a non-blank current ID
	        		cancelled = true;
	    			if (listener != null)
	    				listener.cancelled = true;
	    			broadcastCancelled(fromUri, intent);
	    			// stopSelf asks the system to stop the service, which leads to onDestroy.
	    			stopSelf();
	        	}
	        }
		}
		// The intent is still passed on, so it is also queued like any other; onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Turns fetch progress callbacks into PROGRESS broadcasts and returns its own cancelled flag
	 * from each callback.
	 */
	private final class DownloadProgressListener implements HttpFileFetcher.FetchListener
	{
		volatile boolean cancelled;
		private Intent intent;
		private String fromUri;
		private long totalBytes;
		
		DownloadProgressListener(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}
		
		/**
		 * For a 100 MB total, 5% is 5 MB, which is above the floor. For 10 MB, or a total of 0
		 * before setTotalBytes runs, the 2 MB floor applies.
		 */
		@Override
		public final int getUpdateThreshold()
		{
			// 5% of the total, minimum 2 MB
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
		
		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Once cancelled, no more PROGRESS broadcasts go out, and the true value is still
			// returned to the caller.
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.Tortera.hindiasongs.FileDownloader.broadcast.PROGRESS");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        if (intent != null)
		        	broadcastIntent.putExtras(intent.getExtras());
		        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.FROM_URI", fromUri);
		        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.PROGRESS_BYTES", progressBytes);
		        // This is whatever setTotalBytes last stored, or 0 if it was never called.
		        broadcastIntent.putExtra("com.Tortera.hindiasongs.extra.TOTAL_BYTES", totalBytes);
		        broadcastManager.sendBroadcast(broadcastIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
