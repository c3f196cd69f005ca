/*
 * Repeats a caller-supplied action every half second on the main thread by having a runnable
 * repost itself through a Handler. start clears any pending run before posting, and stop removes
 * it, so at most one run is pending at a time.
 */
package com.Tortera.hindiasongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread until stopped. The caller restores what it blinked. */
public class BlinkController
{
	private static final long INTERVAL_MS = 500;

	/**
	 * Bound to the main looper, so ticks run on the UI thread whichever thread calls start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// Reposts after the tick, so each interval is counted from the end of the previous
			// tick.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	/** Starts ticking; a second start restarts rather than doubles the ticks. */
	public void start()
	{
		handler.removeCallbacks(loop);
		// The first tick comes after 500 ms, not at once.
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
