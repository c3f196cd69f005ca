package com.Tortera.hindiasongs;

final class Audio483909$16 implements TrackInfoRequest.Listener
{

    final Audio483909 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Audio483909.access$3300(this$0, val$item, trackinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html. All other errors are ignored.
        if (code == -3 || code == -1)
        {
            this$0.lastBadHtml = html;
        }
    }

    Audio483909$16(Audio483909 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
