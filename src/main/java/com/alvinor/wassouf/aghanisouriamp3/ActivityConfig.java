package com.alvinor.wassouf.aghanisouriamp3;

import android.app.Activity;
import android.content.res.Resources;

/**
 * A screen's colours: the player-bar background and its foreground, from the colour resources
 * named after the screen's class ({@code <Screen>_controls_background}, {@code _foreground}).
 */
public class ActivityConfig {
	final int backgroundColor;
	final int foregroundColor;

	private ActivityConfig(int backgroundColor, int foregroundColor) {
		this.backgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
	}

	/**
	 * @return The screen's colours, or null when it has none.
	 */
	static ActivityConfig get(Activity activity) {
		Resources res = activity.getResources();
		// For a screen class Audio454320 the names looked up are "Audio454320_controls_background"
		// and "Audio454320_controls_foreground".
		String prefix = activity.getClass().getSimpleName() + "_controls_";
		int background = res.getIdentifier(prefix + "background", "color", activity.getPackageName());
		int foreground = res.getIdentifier(prefix + "foreground", "color", activity.getPackageName());
		// getIdentifier returns 0 when no resource has that name. Both colours must exist; with
		// only one of them the screen gets no colours at all.
		if (background == 0 || foreground == 0) {
			return null;
		}
		return new ActivityConfig(res.getColor(background, null), res.getColor(foreground, null));
	}
}
