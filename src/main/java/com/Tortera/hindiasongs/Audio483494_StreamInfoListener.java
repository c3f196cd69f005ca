/*
 * Listener tied to one item. A resolved TrackInfo is handed to the owner's showTrackInfo with that
 * item, and a failure can at most record its URL in lastBadUrl.
 */
package com.Tortera.hindiasongs;

final class Audio483494_StreamInfoListener implements StreamInfoTask.Listener {

    final Audio483494 owner;
    final com.Tortera.hindiasongs.AudioItem item;

    Audio483494_StreamInfoListener(Audio483494 activity, com.Tortera.hindiasongs.AudioItem item) {
        super();
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.Tortera.hindiasongs.TrackInfo trackInfo) {
        // Nothing is stored here; the owner decides what to do with the result.
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailure(String url, int statusCode) {
        // Only codes -1 and -3 store the failed url on the owner. Code -4, -2 and any other
        // code return without touching owner state.
        switch(statusCode) {
            case -1:
            case -3:
                // Each qualifying failure overwrites the previous URL, so only the latest one is
                // kept.
                owner.lastBadUrl = url;
                return;
            case -4:
                return;
            case -2:
            default:
                return;
        }
    }
}
