/*
 * Runnable used when track info cannot be fetched: it closes the progress dialog and shows a long
 * error toast, leaving every track field as it was.
 */
package com.Tortera.hindiasongs;

import android.widget.Toast;

final class Audio483199_TrackInfoError implements Runnable {

    final Audio483199 owner;

    Audio483199_TrackInfoError(Audio483199 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio483199.DIALOG_PROGRESS_TRACK_INFO);
        Toast.makeText(owner, com.Tortera.hindiasongs.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
