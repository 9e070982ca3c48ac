/*
 * Blocks the calling thread for a time with debug logging, and posts work onto the main thread's
 * message queue.
 */
package app.editor;

import android.os.Handler;
import android.os.Looper;

import app.log.Logger;

public final class ThreadUtils {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void sleep(long millis) {
		Logger.debug("ThreadUtils", "sleep: " + millis);
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt surfaces as an unchecked Error, and the finally block still logs
			// completion first.
			throw new Error(e);
		} finally {
			Logger.debug("ThreadUtils", "sleep: finished");
		}
	}

	public static void runOnMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}
}
