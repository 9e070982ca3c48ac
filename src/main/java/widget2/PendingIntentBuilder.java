/*
 * Hides how a PendingIntent is made behind one no-argument build method.
 */
package widget2;

import android.app.PendingIntent;

public interface PendingIntentBuilder {

    PendingIntent build();
}
