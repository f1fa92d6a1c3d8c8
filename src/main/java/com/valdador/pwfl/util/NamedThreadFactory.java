/*
 * Names each new thread with a fixed prefix followed by a running number.
 */
package com.valdador.pwfl.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named after the pool ("prefix-1", "prefix-2", ...).
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;
	private final AtomicInteger counter = new AtomicInteger();

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// incrementAndGet returns the new count, so numbering starts at 1 and stays unique when
		// threads are created concurrently.
		return new Thread(runnable, prefix + "-" + counter.incrementAndGet());
	}
}
