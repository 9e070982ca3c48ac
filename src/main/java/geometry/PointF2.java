/*
 * Holds a float x and y that the constructor sets once and that only getters expose.
 */
package geometry;

public final class PointF2 {
    private float x, y;
    public PointF2(float x, float y){
        this.x = x;
        this.y = y;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }
}
