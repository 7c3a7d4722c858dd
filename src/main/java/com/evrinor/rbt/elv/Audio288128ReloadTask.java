/*
 * Runnable that fills the Audio288128 track-info fields from one AudioItem, using only its title
 * and description, then refreshes the track list and opens dialog 2.
 */
package com.evrinor.rbt.elv;

final class Audio288128ReloadTask
    implements Runnable
{

    final Audio288128 outer;
    final AudioItem item;

    Audio288128ReloadTask(Audio288128 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.updateRefreshMenuItem();
        outer.trackInfoTitle = item.title;
        // This path has no track metadata, so these fields are blanked rather than left over from
        // an earlier track.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
