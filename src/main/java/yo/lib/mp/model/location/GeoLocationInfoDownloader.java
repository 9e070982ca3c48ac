/*
 * Abstract contract for downloading info for a LocationFix, with pending-state queries,
 * cancellation and disposal all left to subclasses.
 */
package yo.lib.mp.model.location;

import app.location3.LocationFix;

abstract public class GeoLocationInfoDownloader {
    public abstract void dispose();

    public abstract void download(LocationFix locationFix, boolean applySettings);

    public abstract boolean isPending();

    public abstract LocationFix getPendingLocation();

    public abstract void cancel();
}
