/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be got; the track fields stay as they are.
 */
package com.Tortera.hindiasongs;

import android.widget.Toast;

final class Audio483050_TrackInfoError implements Runnable {
	
	private final Audio483050 audio;
	
	Audio483050_TrackInfoError(Audio483050 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio483050.PROGRESS_DIALOG_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
