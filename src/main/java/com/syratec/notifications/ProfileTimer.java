package com.syratec.notifications;

/**
 * Measures the milliseconds since it was created.
 */
public class ProfileTimer {
	private final long startTime = System.currentTimeMillis();

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}
}
