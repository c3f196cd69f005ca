/*
 * Opens HTTP connections with manual redirect handling, filters responses by MIME type and streams
 * bodies to disk. Callers open a connection first, may check its content type, then pass it to
 * downloadToFile, which always disconnects it. Progress goes to a FetchListener that also sets the
 * reporting interval and can cancel.
 */
package com.Tortera.hindiasongs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Opens HTTP connections and downloads their bodies to files. */
public final class HttpFileFetcher
{
	/**
	 * At most five hops are followed; a sixth 3xx response is returned as is, since only codes of
	 * 400 or more throw.
	 */
	private static final int MAX_REDIRECTS = 5;

	public interface FetchListener
	{
		/**
		 * The minimum number of new bytes between onProgress calls; it is read on every chunk, so
		 * it may change during a download.
		 */
		int getUpdateThreshold();

		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);

		/**
		 * Receives the Content-Length, which is -1 when the server sends none.
		 */
		void setTotalBytes(long totalBytes);
	}

	private HttpFileFetcher()
	{
	}

	/**
	 * Opens a connection to spec and follows redirects, across protocols too. Throws on an HTTP
	 * status of 400 or more; never returns null.
	 */
	public static HttpURLConnection openConnection(String spec, String accept, String userAgent, int connectMs, int readMs) throws IOException
	{
		URL url = new URL(spec);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(connectMs);
			connection.setReadTimeout(readMs);
			// The loop follows redirects itself, because the built-in follower does not cross
			// between http and https.
			connection.setInstanceFollowRedirects(false);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (userAgent != null)
				connection.setRequestProperty("User-Agent", userAgent);
			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
				connection.disconnect();
				// Resolving against the current URL lets a relative Location keep the current
				// scheme and host.
				url = new URL(url, location);
				continue;
			}
			if (status >= 400) {
				connection.disconnect();
				throw new FileNotFoundException("HTTP " + status + " for " + url);
			}
			return connection;
		}
	}

	/** Compares the content type without its parameters, ignoring case. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes)
	{
		String type = connection.getContentType();
		if (type == null)
			return false;
		// "audio/mpeg; charset=x" becomes "audio/mpeg" before the comparison.
		type = type.split(";")[0].trim();
		for (String unacceptable : unacceptableMimeTypes) {
			if (type.equalsIgnoreCase(unacceptable))
				return true;
		}
		return false;
	}

	/**
	 * Writes the body to dest + ".part" and renames it to dest when complete. A cancel from the
	 * listener deletes the partial file and returns normally.
	 */
	public static void downloadToFile(HttpURLConnection connection, File dest, FetchListener listener) throws IOException
	{
		File part = new File(dest.getPath() + ".part");
		long length = connection.getContentLengthLong();
		listener.setTotalBytes(length);
		long soFar = 0, lastReport = 0;
		boolean cancelled = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				soFar += n;
				// Reports once at least the threshold has built up since the last report, at the
				// first chunk boundary past it; a threshold of 100000 reports near every 100 KB.
				if (soFar - lastReport >= listener.getUpdateThreshold()) {
					lastReport = soFar;
					if (listener.onProgress(soFar)) {
						cancelled = true;
						break;
					}
				}
			}
		} finally {
			// Runs before the rename or delete below, so the connection is closed even when a read
			// or write throws.
			connection.disconnect();
		}
		if (cancelled) {
			// The streams are already closed by try-with-resources here, so the partial file can
			// be deleted.
			part.delete();
			return;
		}
		if (!part.renameTo(dest))
			throw new IOException("Unable to rename " + part + " to " + dest);
	}
}
