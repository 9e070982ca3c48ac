/*
 * Holds layout input: position and size, a preferred size that starts as NaN, and a maximum size
 * that starts at positive infinity.
 */
package layout;

public final class Constraints {
    public float x;
    public float y;
    public float width;
    public float height;
    public float prefWidth = Float.NaN;
    public float prefHeight = Float.NaN;
    public float maxWidth = Float.POSITIVE_INFINITY;
    public float maxHeight = Float.POSITIVE_INFINITY;
}
