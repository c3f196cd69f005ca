/*
 * Runnable for one item that shows the track info dialog without any tag lookup. It stops the
 * title blink, starts the refresh animation and fills the fields from the item.
 */
package com.Tortera.hindiasongs;

final class Audio483494_BasicTrackInfo implements Runnable {

    final Audio483494 owner;
    final com.Tortera.hindiasongs.AudioItem item;

    Audio483494_BasicTrackInfo(Audio483494 activity, com.Tortera.hindiasongs.AudioItem item) {
        super();
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio483494.DIALOG_PROGRESS);
        owner.stopTitleBlink();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Every field the item cannot supply becomes an empty string, so no earlier track's values
        // linger.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio483494.DIALOG_TRACK_INFO);
    }
}
