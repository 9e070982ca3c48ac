/*
 * Holds a mutable box given by its minimum and maximum x and y.
 */
package layout;

public final class Bounds {
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
}
