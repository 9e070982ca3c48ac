/*
 * Exposes one shared FloatRange running from 2000 to 60000 as the delay range.
 */
package yo.lib.gl.town.house.window;

import app.common.FloatRange;

public final class CatSillScriptKt {
    private static final FloatRange DELAY_RANGE = new FloatRange(2.0E3f, 6.0E4f);

    public static final FloatRange getDELAY_RANGE() {
        return DELAY_RANGE;
    }
}
