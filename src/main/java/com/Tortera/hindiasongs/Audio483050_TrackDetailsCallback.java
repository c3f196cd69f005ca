/*
 * Receives the tag details read for one item, closes the progress dialog, copies item and tag
 * values into the activity's track fields and opens the track info dialog.
 */
package com.Tortera.hindiasongs;

/**
 * Callback that replaces dialog 3 with dialog 2, showing the details of this item.
 */
final class Audio483050_TrackDetailsCallback implements TrackInfoCallback {
	
	private final Audio483050 audio;
	private final AudioItem item;
	
	Audio483050_TrackDetailsCallback(Audio483050 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		audio.removeDialog(Audio483050.PROGRESS_DIALOG_ID);
		audio.stopTimeBlink();
		audio.trackTitle = item.title;
		// Null details blank the artist, album and year, so values from an earlier track do not
		// remain.
		if(trackDetails != null) {
			audio.trackArtist = trackDetails.artist;
			audio.trackAlbum = trackDetails.album;
			audio.trackYear = trackDetails.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// Shoutcast and description never come from the details: the first is cleared and the
		// second is taken from the item.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshPlaylistView();
		// Set before the dialog opens, so the flag is already true while the dialog is built.
		audio.showingTrackInfo = true;
		// The refresh animation starts only after every field has been filled.
		audio.startRefreshAnimation();
		audio.showDialog(Audio483050.TRACK_INFO_DIALOG_ID);
	}
}
