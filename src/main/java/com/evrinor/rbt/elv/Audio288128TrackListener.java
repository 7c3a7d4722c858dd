/*
 * Item listener that passes each track result, together with its AudioItem, to
 * Audio288128.showTrackInfo; on error it only stores the HTML for some codes.
 */
package com.evrinor.rbt.elv;

final class Audio288128TrackListener
    implements PlaylistListener.ItemListener
{

    final Audio288128 outer;
    final AudioItem item;

    Audio288128TrackListener(Audio288128 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(StreamMetadata result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onTrackError(String html, int code)
    {
        switch (code)
        {
        case -3:
        case -1:
            // keep the returned HTML for these error codes
            outer.lastBadHtml = html;
            break;

        // Any other code leaves lastBadHtml holding whatever HTML was stored last.
        default:
            break;
        }
    }
}
