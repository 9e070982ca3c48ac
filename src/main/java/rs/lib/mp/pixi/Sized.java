/*
 * Contract for objects with a settable width and height; SizeUtils.setSize2 sets both through the
 * two single setters instead of calling setSize.
 */
package rs.lib.mp.pixi;

/**
 * Defines the size of a display object
 */
public interface Sized {
    float getHeight();

    float getWidth();

    void setHeight(float value);

    void setSize(float width, float height);

    void setWidth(float value);

    final class SizeUtils {


        public static void setSize2(Sized sized, float width, float height) {
            sized.setWidth(width);
            sized.setHeight(height);
        }
    }
}
