/*
 * Singleton whose getter returns a static time value that every caller shares.
 */
package app.state;

public final class ElapsedTimeHolder {
    private static long time;
    public static final ElapsedTimeHolder instance = new ElapsedTimeHolder();

    private ElapsedTimeHolder() {
    }

    public final long getTime() {
        return time;
    }
}
