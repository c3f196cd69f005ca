/*
 * Small static helpers that resolve the theme's primary colour and read the app label.
 */
package com.Tortera.hindiasongs;

import android.content.Context;

/** The app's default colour and the name it goes by. */
public final class ColorUtils
{
	private ColorUtils()
	{
	}

	public static int getDefaultColor(Context context)
	{
		// Resolved through ThemeUtils from the current theme's colorPrimary attribute.
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/** The application's label; the colour does not change it. */
	public static String getAppName(Context context, int color)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
