/*
 * Runnable for one item that removes dialog 3, stops the blinking, starts the refresh spinner,
 * fills the owner's track fields from the item with the rest blanked, and shows dialog 2.
 */
package com.Tortera.hindiasongs;

final class Audio483710_BasicTrackInfo implements Runnable {
   final Audio483710 owner;
   final AudioItem item;

   Audio483710_BasicTrackInfo(Audio483710 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.stopBlinking();
      this.owner.startRefreshSpinner();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshPlaylistAdapter();
      // Set before showDialog, so the flag is true while dialog 2 is built.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
