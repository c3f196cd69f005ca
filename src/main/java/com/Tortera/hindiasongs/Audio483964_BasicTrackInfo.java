/*
 * Runnable for one item that removes dialog 3, stops the blinking and starts the refresh
 * animation, then shows dialog 2 with only the item's title and description.
 */
package com.Tortera.hindiasongs;

final class Audio483964_BasicTrackInfo
		implements Runnable {

	final Audio483964 audio;

	final AudioItem item;

	Audio483964_BasicTrackInfo(Audio483964 audio483964,
			AudioItem item) {
		audio = audio483964;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the null-details case of the track details callback: only title and
		// description come from the item.
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.startRefreshAnimation();
		audio.trackInfoTitle = item.title;
		// Cleared so values from an earlier track are not shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackList();
		// Set before showDialog, so it is already true while dialog 2 is built.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
