/*
 * Subclasses answer layout, toolbar and parent questions through abstract hooks, and onCreate asks
 * them in a set order: NetworkUtils first, then the layout, then the toolbar.
 * ParentReachabilityChecker turns the listed parent class names into one cached yes or no.
 */
package com.Tortera.hindiasongs;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' common base: it lays out the content, sets up the toolbar and shows Up when a
 * parent screen can be reached. Up finishes the screen, back to its parent.
 */
public abstract class AndromoActivity extends android.support.v7.app.AppCompatActivity
{
	/**
	 * Must install a layout that holds the view with id toolbar whenever isToolbarEnabled is true,
	 * because onCreate looks that view up right after this call.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NetworkUtils.init(this);
		setContentView();

		if (isToolbarEnabled())
		{
			// findViewById can find the toolbar only after setContentView has run, which is why
			// the layout step comes first.
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(@StringRes int titleId)
	{
		setTitle(titleId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/** Called with the toolbar's colours once known; nothing here supplies them. */
	protected void onToolbarSwatchReady(int swatch, int accent)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Returning true after finish marks Up as handled; no parent activity is started here.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A parent is reachable when one of the activity's parent class names can be loaded. The
	 * answer is kept after the first check; the style is not used.
	 */
	public static class ParentReachabilityChecker
	{
		/**
		 * Null means not yet checked; once set, the answer never changes for this checker.
		 */
		private Boolean reachable;

		public boolean isReachable(AndromoActivity activity, String style)
		{
			if (reachable == null)
			{
				boolean found = false;

				for (String name : activity.getParentClassNamesArray())
				{
					try
					{
						// Class.forName also initializes the class it loads; a name that fails to
						// load is skipped, and an empty array leaves found false.
						Class.forName(name);
						found = true;
						break;
					}
					catch (ClassNotFoundException e)
					{
					}
				}

				reachable = found;
			}

			return reachable;
		}
	}
}
