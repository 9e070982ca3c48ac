package alarm;

import app.common.AppContext;
import yo.alarm.lib.AlarmStateManager;

/**
 * The host's alarm clock: on start it schedules the next ringing of every enabled alarm, so the
 * alarms set before ring after an app update or restart.
 */
public class AlarmController {
    public AlarmController() {
        AlarmStateManager.updateNextAlarms(AppContext.INSTANCE.context());
    }
}
