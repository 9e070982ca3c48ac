package app.clockwidget;

/**
 * Parameters of a text that will be shown on the clock.
 */
public final class ClockBounds {
    /**
     * Top of image.
     */
    public int top;
    /**
     * Bottom of image.
     */
    public int bottom;
    /**
     * Left of image.
     */
    public int left;
    /**
     * Text size in pixels.
     */
    public int textSize;

    /**
     * Used in debug logging of the layout.
     */
    @Override
    public String toString() {
        return "top=" + top + ", bottom=" + bottom + ", left=" + left + ", textSize=" + textSize;
    }
}
