/*
 * Lists nine theme attribute names, such as alpha, color and their background variants; the getter
 * returns the shared array itself, not a copy.
 */
package app.ui.scheme;

public final class ThemeAttributeNames {

    private static final String[] attributeNames = {"alpha", "color",
            "backgroundAlpha", "backgroundColor", "denseBackgroundAlpha",
            "minorColor", "darkBackgroundAlpha", "darkBackgroundColor",
            "highlightColor",};

    public static final String[] getAttributeNames() {
        return attributeNames;
    }
}
