package platform;

import android.content.Context;
import android.os.PowerManager;

import app.common.AppContext;

/**
 * The device's battery saver state, read from the PowerManager on each call.
 */
public final class PowerStateSource {
    public static final PowerStateSource instance = new PowerStateSource();

    private PowerStateSource() {
    }

    public boolean isPowerSaveEnabled() {
        PowerManager manager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
        return manager != null && manager.isPowerSaveMode();
    }
}
