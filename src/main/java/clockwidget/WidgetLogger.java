/*
 * init is an empty static method, so calling it has no effect.
 */
package clockwidget;

public final class WidgetLogger {
    public static void init() {
    }
}
