/*
 * Callback for one item that fills the activity's track fields from the item and any tag details,
 * refreshes the track list and opens dialog 2.
 */
package com.Tortera.hindiasongs;

final class Audio483964_TrackDetailsCallback implements TrackInfoCallback {

	final Audio483964 audio;

	final AudioItem item;

	Audio483964_TrackDetailsCallback(Audio483964 audio483964,
			AudioItem item) {
		audio = audio483964;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.stopBlinking();
		// Title and description always come from the item, even when details is null.
		audio.trackInfoTitle = item.title;
		// Null details blank artist, album and year, so no earlier track's values remain.
		if (details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackList();
		audio.showingTrackInfo = true;
		// Unlike in Audio483964_BasicTrackInfo, the refresh animation starts only after the fields
		// are set.
		audio.startRefreshAnimation();
		audio.showDialog(2);
	}
}
