/*
 * Static helpers that read single attributes from a context's theme. The TypedArray-based ones
 * read index 0 of a one-attribute array and recycle it, while resolveColor goes through a
 * TypedValue. resolveTheme wraps a context with another style, so the other helpers can read that
 * style's values.
 */
package com.Tortera.hindiasongs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes and the text colours of a theme. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource an attribute points at, or 0 when it is not set. */
	public static int resolveResourceId(Context context, @AttrRes int attr)
	{
		// A one-element array, so the attribute's value is at index 0.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resourceId = values.getResourceId(0, 0);
		// recycle hands the array back to the framework, so the value is read before it.
		values.recycle();
		return resourceId;
	}

	public static Context resolveTheme(Context context, @StyleRes int theme)
	{
		// The wrapper applies the style on top of the context's theme; attributes it does not set
		// come from the base theme.
		return new ContextThemeWrapper(context, theme);
	}

	/** The theme's primary text colour, or white at alpha 0xDF when it has none. */
	public static int getForegroundColor(Context themed)
	{
		ColorStateList colors = readColors(themed, android.R.attr.textColorPrimary);
		// getDefaultColor is the colour for the plain state, so pressed or disabled variants of a
		// selector are ignored.
		return colors != null ? colors.getDefaultColor() : 0xDFFFFFFF;
	}

	/** The colour with the alpha of the theme's secondary text colour. */
	public static int getSecondaryColor(Context themed, int color)
	{
		ColorStateList colors = readColors(themed, android.R.attr.textColorSecondary);

		if (colors == null)
			return color;

		// Keeps the colour's red, green and blue and replaces only its top byte: colour 0xFF336699
		// with a secondary alpha of 0x8A gives 0x8A336699.
		return (color & 0x00FFFFFF) | (Color.alpha(colors.getDefaultColor()) << 24);
	}

	public static int resolveColor(Context context, @AttrRes int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// With resolveRefs true, references are followed; a colour resource, which may be a
		// selector, is loaded through ContextCompat, and an inline colour is read from data.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	private static ColorStateList readColors(Context themed, @AttrRes int attr)
	{
		TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
		// Null when the attribute is not set, which both callers turn into their fallbacks.
		ColorStateList colors = values.getColorStateList(0);
		values.recycle();
		return colors;
	}
}
