/*
 * Reads tags from a single packaged asset in the background and passes the result to the callback
 * given at construction. Any runtime error turns into a null result, and the retriever is released
 * whether reading succeeds or not.
 */
package com.Tortera.hindiasongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset. The descriptor is closed when the task ends.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length limit reading to the asset's own bytes inside the file the
            // descriptor points at.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readDetails(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setting the source or from reading becomes a null result
            // instead of ending the task.
            return null;
        } finally {
            FileInfoTask.release(retriever);

            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
