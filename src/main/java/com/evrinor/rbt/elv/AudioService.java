package com.evrinor.rbt.elv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks.
 */
public class AudioService extends Service {
	enum PlaybackState {Preparing, Playing, Paused, Stopped}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
