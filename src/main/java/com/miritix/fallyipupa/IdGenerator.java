/*
 * Hands out increasing ints from one shared atomic counter, starting at 1, safely across threads
 * without locks.
 */
package com.miritix.fallyipupa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so PendingIntents made with them are never merged.
 */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
