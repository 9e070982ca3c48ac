package gh;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Finds the largest text size, in dp, at which the text takes no more than its share of the
 * given width (in px): the temperature of a small widget beside its icon and location name.
 */
public class TextSizeFitter {
    private static final int MAX_SIZE_DP = 40;
    private static final int MIN_SIZE_DP = 12;
    private static final float WIDTH_SHARE = 0.4f;

    public String text;
    public int width;
    private int textSize = MAX_SIZE_DP;

    public void measure() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float limit = width * WIDTH_SHARE;
        int size = MAX_SIZE_DP;
        while (size > MIN_SIZE_DP) {
            paint.setTextSize(size * density);
            if (paint.measureText(text == null ? "" : text) <= limit) break;
            size--;
        }
        textSize = size;
    }

    public int getTextSize() {
        return textSize;
    }
}
