package app.clockwidget;

import android.content.Context;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The digit the clock's sample text is made of: the zero of the current locale's digits.
 */
public class TimeFormatter {
    public TimeFormatter(Context context) {
    }

    public String getFormat() {
        return String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getZeroDigit());
    }
}
