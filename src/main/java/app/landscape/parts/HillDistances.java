/*
 * Holds four ascending hill distances; the getter returns the shared array itself, not a copy.
 */
package app.landscape.parts;

public final class HillDistances {
    private static final float[] distances = {3000.0f, 9000.0f, 15000.0f, 20000.0f};

    public static final float[] getDistances() {
        return distances;
    }
}
