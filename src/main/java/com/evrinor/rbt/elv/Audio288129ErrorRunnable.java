/*
 * Removes dialog 3 from the Audio288129 activity, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.evrinor.rbt.elv;

import android.widget.Toast;

final class Audio288129ErrorRunnable implements Runnable {
    final Audio288129 audio;

    Audio288129ErrorRunnable(Audio288129 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
