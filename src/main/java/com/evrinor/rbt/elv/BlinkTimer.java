package com.evrinor.rbt.elv;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
final class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposts itself until stop removes it.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// A second start does not add a second loop.
		if (!running) {
			running = true;
			// The first tick comes after 500 ms, not at once.
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
