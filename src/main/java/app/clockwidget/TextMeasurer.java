package app.clockwidget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Measures the width of a line of widget text at a text size in pixels.
 */
public class TextMeasurer {
    /**
     * Text size in pixels.
     */
    public int textSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextMeasurer(Context context) {
        paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Width in pixels; 0 for no text.
     */
    public int measureWidth(String text) {
        if (text == null) return 0;
        paint.setTextSize(textSize);
        return Math.round(paint.measureText(text));
    }
}
