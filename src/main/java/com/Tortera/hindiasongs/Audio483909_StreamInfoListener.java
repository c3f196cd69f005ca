/*
 * Listener bound to one activity and one item. It passes a resolved TrackInfo to showTrackInfo and
 * otherwise only records the URL of certain failures.
 */
package com.Tortera.hindiasongs;

final class Audio483909_StreamInfoListener implements StreamInfoTask.Listener
{

    final Audio483909 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The result is paired with the item captured at construction.
        this$0.showTrackInfo(val$item, trackinfo);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only codes -3 and -1 keep the returned url. All other errors are ignored.
        if (code == -3 || code == -1)
        {
            this$0.lastBadUrl = url;
        }
    }

    Audio483909_StreamInfoListener(Audio483909 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
