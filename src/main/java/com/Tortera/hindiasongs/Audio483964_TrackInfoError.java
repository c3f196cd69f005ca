/*
 * Runnable used when track info cannot be fetched: it removes dialog 3 and shows a long toast.
 */
package com.Tortera.hindiasongs;

import android.widget.Toast;

final class Audio483964_TrackInfoError
		implements Runnable {

	final Audio483964 audio;

	Audio483964_TrackInfoError(Audio483964 audio483964) {
		audio = audio483964;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed here. The track info fields and dialog 2 are left as they are.
		audio.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, usually the main one.
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
