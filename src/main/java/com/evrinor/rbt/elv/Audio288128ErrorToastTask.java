/*
 * Runnable that closes dialog 3 on the held Audio288128, then shows a long toast saying track info
 * could not be fetched.
 */
package com.evrinor.rbt.elv;

import android.widget.Toast;

final class Audio288128ErrorToastTask
    implements Runnable
{

    final Audio288128 outer;

    Audio288128ErrorToastTask(Audio288128 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
