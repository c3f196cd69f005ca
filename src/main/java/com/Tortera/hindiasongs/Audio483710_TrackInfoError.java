/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long toast, leaving the
 * track fields and dialog 2 alone.
 */
package com.Tortera.hindiasongs;

import android.widget.Toast;

final class Audio483710_TrackInfoError implements Runnable {
   final Audio483710 owner;

   Audio483710_TrackInfoError(Audio483710 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
