package binding;

import android.content.Context;

import viewbuilder.SmallRemoteViewsBuilder;
import yo.app.R;

/**
 * Sizes the small clock widget's text to its size in px: the clock takes about half the height
 * (less in the large layout, which has a second row) and no more than a third of the width left
 * beside the configuration button; the date is a third of the clock.
 */
public class ForecastWidgetBinder {
    public int width;
    public int height;
    public boolean large;
    public boolean configButtonHidden;
    private final Context context;

    public ForecastWidgetBinder(Context context) {
        this.context = context;
    }

    public void bind(SmallRemoteViewsBuilder builder) {
        int available = width;
        if (!configButtonHidden) {
            available -= context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width);
        }
        int clockSize = Math.round(Math.min(height * (large ? 0.4f : 0.5f), available / 3f));
        int minSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
        clockSize = Math.max(clockSize, minSize);
        builder.setClockTextSize(clockSize);
        builder.setDateTextSize(Math.max(clockSize / 3, minSize));
    }
}
