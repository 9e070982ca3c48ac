/*
 * RsError subclass for Android whose protected constructor hands null to RsError.
 */
package rs.lib.android.util;

import rs.lib.mp.RsError;

public class RsAndroidError extends RsError {
    protected RsAndroidError() {
        super(null);
    }
}
