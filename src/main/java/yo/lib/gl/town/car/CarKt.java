/*
 * Holds one private float constant, a target threshold of 50.
 */
package yo.lib.gl.town.car;

public final class CarKt {

    private static final float TARGET_THRESHOLD = 50.0f;
}
