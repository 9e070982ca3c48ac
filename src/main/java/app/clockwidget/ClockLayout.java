package app.clockwidget;

/**
 * Where the clock's time and its AM/PM mark sit: their text sizes and paddings.
 */
public class ClockLayout {
    public final ClockBounds clock;
    public final ClockBounds ampm;

    public ClockLayout(ClockBounds clock, ClockBounds ampm) {
        this.clock = clock;
        this.ampm = ampm;
    }

    @Override
    public String toString() {
        return "clock: " + clock + ", ampm: " + ampm;
    }
}
