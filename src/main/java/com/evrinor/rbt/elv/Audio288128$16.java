package com.evrinor.rbt.elv;

final class Audio288128$16
    implements Transfer.ItemListener
{

    final Audio288128 outer;
    final AudioItem item;

    Audio288128$16(Audio288128 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        // The item this listener was created with is passed along with the result.
        Audio288128.access$3100(outer, item, result);
    }

    @Override
    public final void onResponse(String html, int code)
    {
        switch (code)
        {
        // Only codes -3 and -1 keep the response HTML; every other code is ignored.
        case -3:
        case -1:
            // keep the returned HTML for these error codes
            outer.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
