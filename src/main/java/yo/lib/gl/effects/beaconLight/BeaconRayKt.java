/*
 * Package-private x and y offset constants, 0 and 24, shared within the beaconLight package.
 */
package yo.lib.gl.effects.beaconLight;

public final class BeaconRayKt {

    static final float XOFF = 0.0f;

    static final float YOFF = 24.0f;
}
