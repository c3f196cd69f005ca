/*
 * Forwards a stream lookup for one item to the owner: results go to showTrackInfo, and a failure
 * can only set lastBadUrl.
 */
package com.Tortera.hindiasongs;

final class Audio483710_StreamInfoListener implements StreamInfoTask.Listener {
   final Audio483710 owner;
   final AudioItem item;

   Audio483710_StreamInfoListener(Audio483710 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onFailure(String url, int errorCode) {
      // Only codes -3 and -1 keep the URL on the owner. The -1 case falls through into the empty
      // branch.
      switch(errorCode) {
      case -3:
      case -1:
         this.owner.lastBadUrl = url;
      // Every other code lands here and does nothing, so lastBadUrl keeps its earlier value.
      case -2:
      default:
      }
   }
}
