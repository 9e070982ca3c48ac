package alarm;

import alarms.AlarmInstance;
import app.common.AppContext;
import rs.lib.mp.event.Signal;
import yo.alarm.lib.AlarmStateManager;

/**
 * The host's alarm clock: on start it schedules the next ringing of every enabled alarm, so the
 * alarms set before ring after an app update or restart.
 */
public class AlarmController {
    private static AlarmController instance;

    /**
     * An alarm that starts ringing while the main window shows (isMainWindowActive) is told here
     * instead of opening the main activity with an intent.
     */
    public final Signal<AlarmInstance> onAlarmStarted = new Signal<>(false);
    public boolean isMainWindowActive;

    public AlarmController() {
        instance = this;
        AlarmStateManager.updateNextAlarms(AppContext.INSTANCE.context());
    }

    public static AlarmController getInstance() {
        return instance;
    }
}
