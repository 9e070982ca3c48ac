/*
 * Carries one public flag, all, which starts false until a caller sets it.
 */
package yo.lib.mp.model.location.geo;

public final class GeoLocationInfoDelta {
    public boolean all = false;
}
