/*
 * Two integer color id constants named first and last, fixed at compile time.
 */
package app.resources;

public final class ColorIds {
    public static final int FIRST_COLOR = 2131034121;

    public static final int LAST_COLOR = 2131034125;
}
