/*
 * Factory that returns a new DelayTimer built with 1000L on each call.
 */
package yo.lib.mp.model.location.weather

import app.sound.DelayTimer

internal object WeatherUpdaterTimerClosure2 : () -> DelayTimer {
    override operator fun invoke():DelayTimer{
        return DelayTimer(1000L);
    }
}
