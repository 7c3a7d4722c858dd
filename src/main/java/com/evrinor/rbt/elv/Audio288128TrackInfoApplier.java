/*
 * Track-info callback that takes the title and description from the held AudioItem and the artist,
 * album and year from the received TrackInfo, writes them into Audio288128, refreshes the list and
 * opens dialog 2.
 */
package com.evrinor.rbt.elv;

final class Audio288128TrackInfoApplier
    implements TrackInfoListener
{

    final Audio288128 outer;
    final AudioItem item;

    Audio288128TrackInfoApplier(Audio288128 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // A null info still opens the dialog; artist, album and year then become empty strings
        // instead of keeping earlier values.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackList();
        outer.showingTrackInfo = true;
        outer.updateRefreshMenuItem();
        outer.showDialog(2);
    }
}
