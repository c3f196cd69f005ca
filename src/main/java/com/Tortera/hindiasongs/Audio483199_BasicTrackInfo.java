/*
 * Runnable for one item that closes the progress dialog, resets the blink and shows the track info
 * dialog using only the item's title and description, with artist, album, year and shoutcast
 * cleared.
 */
package com.Tortera.hindiasongs;

final class Audio483199_BasicTrackInfo implements Runnable {

    final Audio483199 owner;
    final com.Tortera.hindiasongs.AudioItem item;

    Audio483199_BasicTrackInfo(Audio483199 activity, com.Tortera.hindiasongs.AudioItem item) {
        super();
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio483199.DIALOG_PROGRESS_TRACK_INFO);
        owner.resetBlink();
        owner.showRefreshProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        // Raised before showDialog, so it is already set while the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio483199.DIALOG_TRACK_INFO);
    }
}
