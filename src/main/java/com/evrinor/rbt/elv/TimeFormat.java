package com.evrinor.rbt.elv;

import java.util.Locale;

/**
 * Playback times as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormat {
	static String format(int ms) {
		if (ms <= 0)
			return "0:00";
		// Truncates to whole seconds: 59,999 ms gives "0:59", and 3,725,000 ms gives 3725 s,
		// "1:02:05".
		int seconds = ms / 1000;
		if (seconds >= 3600)
			return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}
