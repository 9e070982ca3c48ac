package com.android.deskclock

import android.content.Context
import yo.alarm.lib.AlarmStateManager

/**
 * Brings the alarm clock's schedule up to date when the main window is ready: each enabled alarm
 * gets its next instance and the system alarm for it.
 */
object YoAlarmInitReceiver {
    @JvmStatic
    fun initAlarms(context: Context?) {
        val c = context ?: return
        AlarmStateManager.updateNextAlarms(c.applicationContext)
    }
}
