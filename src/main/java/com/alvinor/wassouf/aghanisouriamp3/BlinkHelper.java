package com.alvinor.wassouf.aghanisouriamp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a task on the main thread every {@link #intervalMillis} while {@link #running} is set.
 * The owner starts it by posting {@link #runnable} to {@link #handler} and setting running, and
 * stops it by removing the callbacks and clearing running.
 */
public class BlinkHelper {
	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public long intervalMillis = 500L;

	/**
	 * @param task Task to run on every tick.
	 */
	public BlinkHelper(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
