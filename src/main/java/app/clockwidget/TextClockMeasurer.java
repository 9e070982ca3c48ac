package app.clockwidget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextClock;

/**
 * Measures text for text view with view bounds.
 */
public class TextClockMeasurer {
    /**
     * Text size in pixels.
     */
    public int textSize;
    /**
     * Time zone.
     */
    public String timeZone;
    /**
     * Text format.
     */
    public String format;

    /**
     * Clock view to use for measurement.
     */
    private final TextClock clockView;

    /**
     * Creates the mearurer.
     *
     * @param context Context.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public TextClockMeasurer(Context context) {
        this.clockView = new TextClock(context);
        // Wrap content lets measure(0, 0) report the natural width of the text.
        this.clockView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Measures text for current font size.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int measureWidth() {
        TextClock textView = clockView;
        // Both formats are set, so the result does not depend on the device 12 or 24 hour setting.
        textView.setFormat12Hour(format);
        textView.setFormat24Hour(format);
        textView.setTimeZone(timeZone);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Zero specs are UNSPECIFIED, so the width is not limited by a parent.
        textView.measure(0, 0);
        return textView.getMeasuredWidth();
    }
}
