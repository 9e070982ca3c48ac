/*
 * Holds a start and an end time and tests whether a timestamp falls between them. The constructor
 * only logs missing or reversed values and keeps them as given.
 */
package app.sound;

import app.common.Log2;

public final class DateRange {
    public long start;
    public long end;

    public DateRange(long startTime, long endTime) {
        if (startTime == 0 || endTime == 0) {
            Log2.error("DateRange(), parameters are missing");
        }

        if (startTime > endTime) {
            Log2.error("DateRange(), \"start\" is more than \"end\"");
        }

        this.start = startTime;
        this.end = endTime;
    }

    /**
     * Both bounds count as inside, as judged by TimeFormat.compare.
     */
    public final boolean contains(long timestamp) {
        return TimeFormat.compare(timestamp, start) >= 0 && TimeFormat.compare(timestamp, end) <= 0;
    }

    @Override
    public String toString() {
        return TimeFormat.format(start) + " - " + TimeFormat.format(end);
    }
}
