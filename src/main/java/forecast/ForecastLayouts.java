package forecast;

import widgetview.ClockWidgetState;

/**
 * Colours that the small clock widget shares with its forecast strip.
 */
public class ForecastLayouts {
    public static class ForecastColors {
        public int color;
        public float alpha;
    }

    /**
     * The widget's own background; when the clock and a big forecast share one background, it is
     * at least half opaque, so the forecast's text stays readable over the wallpaper.
     */
    public static ForecastColors getColors(ClockWidgetState state, boolean shared) {
        ForecastColors colors = new ForecastColors();
        colors.color = state.backgroundColor;
        colors.alpha = shared ? Math.max(state.backgroundAlpha, 0.5f) : state.backgroundAlpha;
        return colors;
    }
}
