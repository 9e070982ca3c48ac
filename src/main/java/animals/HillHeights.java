/*
 * Supplies the fixed distances for the hill layers; the getter returns the shared array itself, so
 * any change a caller makes to it is seen by every later caller.
 */
package animals;

public final class HillHeights {
    private static final float[] hillHeights = new float[]{800.0F, 1000.0F, 1500.0F, 2000.0F, 4000.0F, 6000.0F, 6000.0F, 10000.0F};

    public static final float[] getHillHeights() {
        return hillHeights;
    }
}
