/*
 * Callback bound to one activity and one item. Once tag details arrive, it fills the activity's
 * track fields and swaps dialog 3 for dialog 2.
 */
package com.Tortera.hindiasongs;

final class Audio483909_TrackDetailsCallback implements TrackInfoCallback
{

    final Audio483909 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Removes dialog 3 and shows the track info in dialog 2. When trackdetails is null,
        // artist, album and year become empty strings.
        this$0.removeDialog(3);
        this$0.resetBlink();
        this$0.trackInfoTitle = val$item.title;
        if (trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // On both branches, shoutcast is cleared and the description is taken from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshAdapter();
        this$0.showingTrackInfo = true;
        // showRefreshItem comes after the fields and the adapter are updated, just before dialog 2
        // opens.
        this$0.showRefreshItem();
        this$0.showDialog(2);
    }

    Audio483909_TrackDetailsCallback(Audio483909 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
