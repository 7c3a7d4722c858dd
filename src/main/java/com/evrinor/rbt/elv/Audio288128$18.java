package com.evrinor.rbt.elv;

final class Audio288128$18
    implements Runnable
{

    final Audio288128 outer;
    final AudioItem item;

    Audio288128$18(Audio288128 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same display as the track-info listener, with every lookup field left empty.
        outer.removeDialog(3);
        Audio288128.access$5100(outer);
        Audio288128.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio288128.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
