/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so a list that
 * leaves the screen holds no adapter afterwards.
 */
package com.Tortera.hindiasongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the current item views; once reattached, the list
		// stays empty until an adapter is set again.
		swapAdapter(null, true);
	}
}
