/*
 * Callback for one item that runs once tag details arrive. It closes the progress dialog, resets
 * the blink, fills the owner's track info fields from the item and the details, refreshes the list
 * and opens the track info dialog.
 */
package com.Tortera.hindiasongs;

final class Audio483199_TrackDetailsCallback implements com.Tortera.hindiasongs.TrackInfoCallback {

    final Audio483199 owner;
    final com.Tortera.hindiasongs.AudioItem item;

    Audio483199_TrackDetailsCallback(Audio483199 activity, com.Tortera.hindiasongs.AudioItem item) {
        super();
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(com.Tortera.hindiasongs.TrackDetails trackdetails) {
        // The title always comes from the item. A null details object clears artist, album and
        // year to empty strings, so values from an earlier track are not shown.
        owner.removeDialog(Audio483199.DIALOG_PROGRESS_TRACK_INFO);
        owner.resetBlink();
        owner.trackInfoTitle = item.title;
        if (trackdetails != null) {
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoYear = trackdetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here. Only the description is taken from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The list refresh runs only after every field already holds this item's values.
        owner.refreshList();
        owner.showingTrackInfo = true;
        // showRefreshProgress follows the field updates here, while Audio483199_BasicTrackInfo
        // calls it before them.
        owner.showRefreshProgress();
        owner.showDialog(Audio483199.DIALOG_TRACK_INFO);
    }
}
