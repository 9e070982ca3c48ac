/*
 * Integer screen position with value equality on both coordinates and no setters, so it cannot
 * change after construction.
 */
package app.geo;

public final class ScreenPoint {
    private int x;
    private int y;

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ScreenPoint)) return false;
        ScreenPoint that = (ScreenPoint) obj;
        if (this.x != that.x) return false;
        return this.y == that.y;
    }

    public int hashCode() {
        // The hash is x*31+y, so (1,0) and (0,31) both give 31, and equal points always hash
        // equally.
        return this.x * 31 + this.y;
    }

    public String toString() {
        return "YoScreenPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
