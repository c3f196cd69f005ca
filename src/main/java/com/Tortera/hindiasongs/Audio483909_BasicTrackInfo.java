/*
 * Runnable that holds one activity and one item; run fills the activity's track fields from the
 * item alone and opens dialog 2.
 */
package com.Tortera.hindiasongs;

final class Audio483909_BasicTrackInfo implements Runnable
{

    final Audio483909 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. The artist, album, year and
        // shoutcast fields are cleared first.
        this$0.removeDialog(3);
        this$0.resetBlink();
        // showRefreshItem runs before the fields change here, unlike in
        // Audio483909_TrackDetailsCallback, where it follows them.
        this$0.showRefreshItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshAdapter();
        // Set before showDialog, so the flag is already true while dialog 2 is built.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio483909_BasicTrackInfo(Audio483909 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
