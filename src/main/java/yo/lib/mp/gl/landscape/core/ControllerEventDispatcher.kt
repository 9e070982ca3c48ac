package yo.lib.mp.gl.landscape.core

/**
 * What the app does when a landscape asks for it through its controller: the alarm action opens
 * the alarm clock (a landscape's "openAlarmClock" event).
 */
class ControllerEventDispatcher {
    private var alarmAction: () -> Unit = {}

    fun getAlarmAction(): () -> Unit = alarmAction

    fun setAlarmAction(action: () -> Unit) {
        alarmAction = action
    }

    /** Sets the alarm action (onPostInit.add). */
    fun add(action: () -> Unit) = setAlarmAction(action)
}
