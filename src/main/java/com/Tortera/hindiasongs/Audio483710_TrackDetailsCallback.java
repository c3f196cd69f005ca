/*
 * Callback for one item that replaces dialog 3 with dialog 2 once the tag details are in, filling
 * the owner's track fields from the item and the details.
 */
package com.Tortera.hindiasongs;

final class Audio483710_TrackDetailsCallback implements TrackInfoCallback {
   final Audio483710 owner;
   final AudioItem item;

   Audio483710_TrackDetailsCallback(Audio483710 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackDetails(TrackDetails details) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.owner.removeDialog(3);
      this.owner.stopBlinking();
      this.owner.trackInfoTitle = this.item.title;
      // A null details value clears artist, album and year to empty strings, so values from an
      // earlier track are not shown.
      if(details != null) {
         this.owner.trackInfoArtist = details.artist;
         this.owner.trackInfoAlbum = details.album;
         this.owner.trackInfoYear = details.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Shoutcast is always blanked and the description always comes from the item, whatever
      // details holds.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshPlaylistAdapter();
      // Raised before dialog 2 is shown, so the flag is already true while that dialog is created.
      this.owner.showingTrackInfo = true;
      // Here startRefreshSpinner runs after refreshPlaylistAdapter; in Audio483710_BasicTrackInfo it runs before.
      this.owner.startRefreshSpinner();
      this.owner.showDialog(2);
   }
}
