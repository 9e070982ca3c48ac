/*
 * Holds two integer constants, first and second, set in a static initializer.
 */
package app.resources2;

public final class StringIds {

    public static final int first;
    public static final int second;

    static {
        first = 2131623938;
        second = 2131623939;
    }
}
