/*
 * Runnable for a failed track info lookup: it closes the progress dialog and shows a long error
 * toast, with the track fields left unchanged.
 */
package com.Tortera.hindiasongs;

import android.widget.Toast;

final class Audio483494_TrackInfoError implements Runnable {

    final Audio483494 owner;

    Audio483494_TrackInfoError(Audio483494 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio483494.DIALOG_PROGRESS);
        Toast.makeText(owner, com.Tortera.hindiasongs.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
