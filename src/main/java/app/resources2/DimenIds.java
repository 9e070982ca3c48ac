/*
 * Holds one integer constant, contentMargin, set in a static initializer.
 */
package app.resources2;

public final class DimenIds {

    public static final int contentMargin;

    static {
        contentMargin = 2131165293;
    }
}
