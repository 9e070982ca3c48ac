/*
 * Picks the notification colours for a theme name. On API 31 and above the theme is ignored and
 * "default" is used instead. The name field still keeps the theme that was passed in.
 */
package app.notification;

import android.os.Build;

public class ThemeColors {
    public Integer backgroundColor;
    public Integer foregroundColor;
    public final String name;
    public Integer shadowColor;

    private ThemeColors(String theme) {
        this.name = theme;
    }

    public static ThemeColors forTheme(String theme) {
        ThemeColors result = new ThemeColors(theme);
        String name = Build.VERSION.SDK_INT >= 31 ? "default" : theme;
        char c = '\uffff';
        // Matches by hash code first and confirms with equals, leaving c at its sentinel value for
        // any other name.
        switch (name.hashCode()) {
            case 99228:
                if (name.equals("day")) {
                    c = 0;
                    break;
                }
                break;
            case 104817688:
                if (name.equals("night")) {
                    c = 1;
                    break;
                }
                break;
            case 1544803905:
                if (name.equals("default")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                result.backgroundColor = -1;
                result.foregroundColor = -570425344;
                result.shadowColor = -1979711488;
                break;
            case 1:
                result.backgroundColor = -16777216;
                result.foregroundColor = -1;
                result.shadowColor = -1275068417;
                break;
            // Covers both "default" and unknown names. Only the background is set here, so the
            // foreground and shadow colours stay null.
            default:
                result.backgroundColor = 0;
                break;
        }
        return result;
    }
}
