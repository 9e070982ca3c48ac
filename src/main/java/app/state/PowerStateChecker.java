/*
 * Singleton that reports whether power saving is enabled; each call goes to the shared
 * PowerStateSource instance, and no result is cached.
 */
package app.state;

import platform.PowerStateSource;

public final class PowerStateChecker {
    public static final PowerStateChecker instance = new PowerStateChecker();

    private PowerStateChecker() {
    }

    public final boolean isEnabled() {
        return PowerStateSource.instance.isPowerSaveEnabled();
    }
}
