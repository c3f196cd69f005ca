/*
 * Runnable bound to one activity and one item; run swaps the progress dialog for the track info
 * dialog, filling the activity's track fields from the item alone.
 */
package com.Tortera.hindiasongs;

/**
 * Fallback that opens dialog 2 with only the title and the description. The other track fields are
 * blanked.
 */
final class Audio483050_BasicTrackInfo implements Runnable {
	
	private final Audio483050 audio;
	private final AudioItem item;
	
	Audio483050_BasicTrackInfo(Audio483050 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio483050.PROGRESS_DIALOG_ID);
		audio.stopTimeBlink();
		// Here the refresh animation starts before the fields are set.
		audio.startRefreshAnimation();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshPlaylistView();
		// The flag is set before showDialog, so it is already true while the dialog is being
		// built.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio483050.TRACK_INFO_DIALOG_ID);
	}
}
