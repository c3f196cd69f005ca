/*
 * Holds the application context set by init and uses it to query the connectivity service for the
 * active network. Both checks report true while no context is set, so callers are not blocked
 * before init.
 */
package com.Tortera.hindiasongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the application context and answers whether the network may be used. Before init both
 * answers are true.
 */
public final class NetworkUtils
{
	private static volatile Context context;

	private NetworkUtils()
	{
	}

	public static void init(Context c)
	{
		// Stores the application context rather than c, so an activity passed in is not retained
		// by this static field.
		context = c.getApplicationContext();
	}

	public static Context getContext()
	{
		return context;
	}

	/** True when the active network is connected: the gate for downloads. */
	public static boolean isConnected()
	{
		NetworkInfo info = activeNetwork();
		return context == null || (info != null && info.isConnected());
	}

	/** True when connected over Wi-Fi. */
	public static boolean isWifi()
	{
		NetworkInfo info = activeNetwork();
		return context == null || (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	private static NetworkInfo activeNetwork()
	{
		if (context == null)
			return null;
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
