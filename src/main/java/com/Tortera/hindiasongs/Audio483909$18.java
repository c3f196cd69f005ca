package com.Tortera.hindiasongs;

final class Audio483909$18 implements Runnable
{

    final Audio483909 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. The artist, album, year and
        // shoutcast fields are cleared first.
        this$0.removeDialog(3);
        Audio483909.access$5300(this$0);
        Audio483909.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio483909.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio483909$18(Audio483909 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
