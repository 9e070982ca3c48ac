/*
 * Gives a scale of 0.35, or 0.525 on tablets as reported by Devices, where it is multiplied by
 * 1.5.
 */
package tutorial;

import app.state.Devices;

public final class ScaleFactor {
    public static final ScaleFactor INSTANCE = new ScaleFactor();

    private ScaleFactor() {
    }

    public static float scale() {
        float scale = 0.35f;
        if (Devices.INSTANCE.isTablet()) {
            scale *= 1.5f;
        }
        return scale;
    }
}
