package com.alvinor.wassouf.aghanisouriamp3;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * @param millis Time in milliseconds; negative values give "0:00".
	 *
	 * @return String The formatted time.
	 */
	public static String format(int millis) {
		// 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as 1:02:05.
		int seconds = millis < 0 ? 0 : millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device's locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
