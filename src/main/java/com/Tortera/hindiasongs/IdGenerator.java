/*
 * Produces process-wide increasing int codes from a counter that starts at the launch time in
 * seconds; getAndIncrement gives concurrent callers distinct values.
 */
package com.Tortera.hindiasongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes. Seeded with the time in seconds, so codes stay unique across restarts
 * and a new PendingIntent never reuses an old one's extras.
 */
public final class IdGenerator
{
	private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private IdGenerator()
	{
	}

	public static int nextId()
	{
		return next.getAndIncrement();
	}
}
