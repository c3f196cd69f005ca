/*
 * Carries a stream info lookup for one item back to the activity. Results are passed on unchanged,
 * and a failure can only ever touch lastBadUrl.
 */
package com.Tortera.hindiasongs;

/**
 * Listener bound to one item that forwards resolved track info to the activity.
 */
final class Audio483050_StreamInfoListener implements StreamInfoTask.Listener {
	
	private final Audio483050 audio;
	private final AudioItem item;
	
	Audio483050_StreamInfoListener(Audio483050 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The item is the one captured at construction, not whatever is current when the result
		// arrives.
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFailure(String url, int errorCode) {
		// only error codes -3 and -1 keep the url
		if(errorCode != -3 && errorCode != -1) {
			return;
		}
		// Any other error code leaves the previous lastBadUrl value unchanged.
		audio.lastBadUrl = url;
	}
}
