/*
 * Static ad hooks that screens call; loadContentAd ignores the activity and acts only on the
 * container it is given.
 */
package com.Tortera.hindiasongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service, which is not rebuilt: no ad is loaded or shown. The ad
 * container is hidden, and refresh does nothing.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout container)
	{
		// A null container is skipped without error.
		if (container != null)
			container.setVisibility(View.GONE);
	}

	public static void refresh()
	{
	}
}
