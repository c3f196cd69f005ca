/*
 * Forwards a stream lookup for one item to the activity; a result is handed to showTrackInfo
 * unchanged.
 */
package com.Tortera.hindiasongs;

final class Audio483964_StreamInfoListener
		implements StreamInfoTask.Listener {

	final Audio483964 audio;

	final AudioItem item;

	Audio483964_StreamInfoListener(Audio483964 audio483964,
			AudioItem item) {
		audio = audio483964;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFailure(String badUrl, int reason) {
		// Only reasons -3 and -1 record badUrl. All other reasons are ignored.
		if ((reason != -3) && (reason != -1))
			return;
		// Each recorded failure overwrites the previous one, so only the last badUrl is kept.
		audio.lastBadUrl = badUrl;
	}
}
