package com.Tortera.hindiasongs;

final class Audio483964$16
		implements DialogCallback.Listener {

	final Audio483964 audio;

	final AudioItem item;

	Audio483964$16(Audio483964 audio483964,
			AudioItem item) {
		audio = audio483964;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFailure(String badHtml, int reason) {
		// Only reasons -3 and -1 record badHtml. All other reasons are ignored.
		if ((reason != -3) && (reason != -1))
			return;
		audio.lastBadHtml = badHtml;
	}
}
