/*
 * Calls invalidate on the screen; posted by the options-change listener.
 */
package app.hud

import app.common.Task2

class AppPhoneScreenInvalidateTask(private val screen: AppPhoneScreen) : Task2 {

    override fun run() {
        screen.invalidate()
    }
}
