package com.alvinor.wassouf.aghanisouriamp3;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in the class-name array.
 */
public class ActivityTitles {
	/**
	 * @return The title string {@code <Screen>_activity_title} of the screen at activityIndex, or
	 * the app's name when the index names no screen.
	 */
	static String getTitle(Context context, int activityIndex) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index outside the array, or a screen with no title string (getIdentifier gives 0),
		// both fall through to the app name.
		if (activityIndex >= 0 && activityIndex < classes.length) {
			int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
