/*
 * Creates a Duration from a millisecond count by calling its constructor.
 */
package app.util;

public final class DurationFactory {
    public static final Duration of(long millis) {
        return new Duration(millis);
    }
}
