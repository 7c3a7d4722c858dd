package com.evrinor.rbt.elv;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default preferences.
 */
final class PodcastPreferences {
	static PlayerType getPlayerType(Context context) {
		// A missing key gives STREAM. A stored name that matches no constant makes valueOf throw.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
