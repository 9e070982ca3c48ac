/*
 * Holds a single private hit-radius constant of 150.
 */
package yo.lib.gl.town.street;

public final class StreetLifeKt {
    private static final int HIT_RADIUS = 150;
}
