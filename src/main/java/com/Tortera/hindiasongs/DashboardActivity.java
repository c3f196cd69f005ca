/*
 * Maps list rows to screen classes: SCREENS and TITLES are parallel arrays, so row i shows
 * TITLES[i] and opens SCREENS[i].
 */
package com.Tortera.hindiasongs;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the six audio screens by title and opens the one tapped. */
public class DashboardActivity extends ListActivity
{
	/**
	 * Class names relative to the package name; both arrays must keep the same length and order.
	 */
	static final String[] SCREENS = { "Audio483050", "Audio483199", "Audio483494", "Audio483710", "Audio483909", "Audio483964" };
	private static final int[] TITLES = { R.string.Audio483050_activity_title, R.string.Audio483199_activity_title,
			R.string.Audio483494_activity_title, R.string.Audio483710_activity_title,
			R.string.Audio483909_activity_title, R.string.Audio483964_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		// Built with the same indices as SCREENS, so the tapped position indexes it directly.
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Example: tapping row 0 starts the class named getPackageName() + ".Audio483050".
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
