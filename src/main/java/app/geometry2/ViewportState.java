/*
 * Mutable holder of an angle, two points, a ratio defaulting to 0.5 and an enabled flag.
 */
package app.geometry2;

public final class ViewportState {
    public double angle;
    public Point2D from = new Point2D(0.0d, 0.0d);
    public Point2D to = new Point2D(0.0d, 0.0d);
    public double ratio = 0.5d;
    public boolean enabled = true;
}
