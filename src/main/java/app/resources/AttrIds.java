/*
 * Two integer attribute id constants, fixed at compile time.
 */
package app.resources;

public final class AttrIds {
    public static final int FIRST_ATTR = 2130771996;

    public static final int SECOND_ATTR = 2130771997;
}
