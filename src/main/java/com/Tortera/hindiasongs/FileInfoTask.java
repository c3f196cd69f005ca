/*
 * Extracts artist, album and year for one path on a background thread and hands the result, or
 * null, to the callback once done. doInBackground picks the data source by scheme, readDetails
 * fills a TrackDetails, and release frees the retriever whatever happened.
 */
package com.Tortera.hindiasongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the artist, album and year of a local file or of an http(s) URL.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackDetails> {

    /**
     * find is used rather than matches, so the first run of four digits is taken even inside a
     * longer date string.
     */
    private static final Pattern FOUR_DIGITS = Pattern.compile("\\d{4}");

    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            String path = paths[0];

            // Remote paths use the overload that takes request headers; the empty map adds none.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }

            return readDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is released either
            // way.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }

    /**
     * The year falls back on the first four digits of the date, e.g. "20080101T000000" gives "2008".
     */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        // Consulted only when the year key is absent; a date with no four-digit run leaves year
        // null.
        if (details.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            Matcher matcher = date != null ? FOUR_DIGITS.matcher(date) : null;

            if (matcher != null && matcher.find()) {
                details.year = matcher.group();
            }
        }

        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
