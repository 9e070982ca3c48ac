package app.clockwidget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Fits a line of widget text: the largest text size, up to the given one, at which the text is
 * no wider than the limit, and the paddings that leave the given margin between the glyphs and
 * the view's top and bottom edges.
 */
public class TextDrawer {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawer(Context context) {
        paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * @param widthLimit width in pixels, 0 for no limit.
     * @param textSize   the largest text size in pixels.
     * @param text       the text.
     * @param marginY    the margin in pixels above and below the glyphs.
     */
    public ClockBounds draw(int widthLimit, int textSize, String text, int marginY) {
        int size = Math.max(1, textSize);
        paint.setTextSize(size);
        while (widthLimit > 0 && size > 1 && paint.measureText(text) > widthLimit) {
            size--;
            paint.setTextSize(size);
        }
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        Rect glyphs = new Rect();
        paint.getTextBounds(text, 0, text.length(), glyphs);
        ClockBounds bounds = new ClockBounds();
        bounds.textSize = size;
        // A text view leaves the font's own space above and below the glyphs.
        bounds.top = Math.max(0, marginY - (glyphs.top - fm.top));
        bounds.bottom = Math.max(0, marginY - (fm.bottom - glyphs.bottom));
        return bounds;
    }
}
