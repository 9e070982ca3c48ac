/*
 * Fills two lookup maps once, in a static block. One maps rain intensity names to density and
 * alpha pairs; the other maps snow intensity names to densities. A name that is not listed returns
 * null from get.
 */
package yo.lib.mp.model.weather;

import java.util.HashMap;

public final class PrecipitationStyles {
    public static final PrecipitationStyles INSTANCE = new PrecipitationStyles();

    public static final HashMap<String, RainStyle> RAIN = new HashMap<>();

    public static final HashMap<String, Float> SNOW_DENSITIES = new HashMap<>();

    static {
        HashMap<String, RainStyle> rainStyles = RAIN;
        // Rain density rises 0.07, 0.3, 1.0 from light to heavy while alpha falls 0.8, 0.7, 0.6.
        rainStyles.put("light", new RainStyle(0.07f, 0.8f));

        // "regular" and "unknown" share one mutable RainStyle, so changing its fields through
        // either key changes both.
        RainStyle style = new RainStyle(0.3f, 0.7f);
        rainStyles.put("regular", style);
        rainStyles.put("unknown", style);
        rainStyles.put("heavy", new RainStyle(1.0f, 0.6f));

        SNOW_DENSITIES.put("light", 0.1f);
        Float defaultDensity = Float.valueOf(0.5f);
        SNOW_DENSITIES.put("regular", defaultDensity);
        SNOW_DENSITIES.put("unknown", defaultDensity);
        SNOW_DENSITIES.put("heavy", Float.valueOf(1.0f));
    }

    public static final class RainStyle {
        public float density;
        public float alpha;

        public RainStyle(float density, float alpha) {
            this.density = density;
            this.alpha = alpha;
        }
    }

    private PrecipitationStyles() {
    }
}
