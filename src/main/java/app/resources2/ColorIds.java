/*
 * Holds two integer constants, primary and secondary, set in a static initializer.
 */
package app.resources2;

public final class ColorIds {
    public static final int primary;
    public static final int secondary;

    static {
        primary = 2131034124;
        secondary = 2131034125;
    }
}
