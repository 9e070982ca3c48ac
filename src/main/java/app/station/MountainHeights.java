/*
 * Shared table of eight heights from 1000 to 10000; the getter returns the stored array itself, so
 * writes to it affect every caller.
 */
package app.station;

public final class MountainHeights {
  private static final float[] heights = new float[]{
      1000f, 1000f, 1000f, 1000f, 1500f, 4000f, 7000f, 10000f,
  };

    public static final float[] getHeights() {
        return heights;
    }
}
