package com.talrarex.enhydra.shark;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads of the activity acceptance pool (WfActivityManager): numbered names, so the logs tell the
 * acceptances apart, and daemon threads, so a pending acceptance does not keep the server up.
 */
public class WfActivityAcceptanceThreadFactory implements ThreadFactory {

	private final AtomicInteger threadNumber = new AtomicInteger(1);

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "WfActivityAcceptance-" + threadNumber.getAndIncrement());
		thread.setDaemon(true);
		return thread;
	}
}
