/*
 * Clamps negatives to zero, truncates to whole seconds and picks the pattern by hours: 59999 ms
 * gives 0:59, 3725000 ms gives 1:02:05, and -5 gives 0:00.
 */
package com.Tortera.hindiasongs;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(long millis)
	{
		long seconds = Math.max(millis, 0) / 1000;
		long hours = seconds / 3600;

		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);

		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
