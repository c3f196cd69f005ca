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
        owner.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, com.Tortera.hindiasongs.R.string.unable_to_get_track_info, 1).show();
    }
}
