package app.clockwidget;

/**
 * Parameters for building clock widget view.
 */
public class ClockViewParams {
    /**
     * If true, use am/pm format.
     */
    public boolean useLongFormat;
    /**
     * Clock layout parameters.
     */
    public ClockLayout layoutParams;
    /**
     * Text size in pixels.
     */
    public int dateTextSize;
    /**
     * Date pattern.
     */
    public String datePattern;
    /**
     * Not read or set by the builder shown here.
     */
    public boolean sameDay;
    /**
     * Clock time zone offset.
     */
    public String timeOffset;

    /**
     * If true, has extra (optional) text.
     */
    public boolean hasExtraText;

    /**
     * When has extra text.
     */
    public String extraText;

    /**
     * The location title goes below the date, which leaves it no room beside it.
     */
    public boolean locationBelow;
}
