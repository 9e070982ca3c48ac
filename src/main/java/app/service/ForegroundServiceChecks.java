/*
 * Tells whether an error object is a ForegroundServiceStartNotAllowedException; null gives false.
 */
package app.service;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ForegroundServiceChecks {
    public static boolean isForegroundServiceStartNotAllowed(Object error) {
        return error instanceof ForegroundServiceStartNotAllowedException;
    }
}
