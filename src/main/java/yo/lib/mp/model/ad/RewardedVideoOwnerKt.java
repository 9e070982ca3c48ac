/*
 * Holds a single private float constant, 1000, named in meters.
 */
package yo.lib.mp.model.ad;

public final class RewardedVideoOwnerKt {
    private final static float LOCATION_ACCURACY_IN_METERS = 1000;
}
