/*
 * Wraps a millisecond count. Hours and minutes are truncated totals, not components, so 5400000 ms
 * gives 1 hour and 90 minutes.
 */
package app.util;

public final class Duration {
    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    public final long hours() {
        return millis / 3600000;
    }

    public final long minutes() {
        return millis / 60000;
    }
}
