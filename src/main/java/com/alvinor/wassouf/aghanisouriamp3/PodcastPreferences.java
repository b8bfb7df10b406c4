/*
 * Reads the chosen player type from the default shared preferences; STREAM is used when nothing is
 * stored.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player preferences.
 */
public class PodcastPreferences {
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PlayerType", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType.
		return PlayerType.valueOf(name);
	}
}
