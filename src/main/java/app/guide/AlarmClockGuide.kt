/*
 * Warns that alarms cannot ring while their notifications are off, and offers to open the
 * notification settings. The startup check shouldShowGuide decides whether the guide is due.
 * launch then records the current time in the shared alarmNotificationDisabledGuide timestamp and
 * shows the dialog, and the guide finishes however the dialog is closed. That timestamp links the
 * two steps: launch sets it, the check reads it so reminders come at least a day apart, and the
 * check sets it to 0 once notifications are on again.
 */
package app.guide

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import alarms.AlarmInstance
import app.display.DisplayUtils2
import app.locale.Localizer
import app.sound.TimeFormat
import tutorial.AbstractGuide
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class AlarmClockGuide(host: StartupGuideController) : AbstractGuide(host) {

  private fun showDialog() {
    val mainFragment = (host as StartupGuideController).mainFragment
    val dialogBuilder = createDialog(
      activity = mainFragment.requireActivity(),
      skipEnabled = true
    )
    // Finishing on dismiss covers both buttons and a cancel, so the guide ends whichever way the
    // dialog closes.
    dialogBuilder.setOnDismissListener { finish() }
    val dialog: AlertDialog = dialogBuilder.create()
    dialog.show()
  }

  override fun launch() {
    GeneralOptions.alarmNotificationDisabledGuide.timestamp = TimeFormat.now()
    showDialog()
  }

  companion object {
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.Q)
    fun createDialog(activity: Activity, skipEnabled: Boolean): AlertDialog.Builder {
      val alarmClockTitle = Localizer.translate("Alarm Clock")
      val dialogBuilder = AlertDialog.Builder(activity)
      dialogBuilder.setMessage(
        "${Localizer.translate("Alarm Clock is not able to ring.")} ${Localizer.translate("Please, enable \"Alarm Clock\" notification")}"
      )
      dialogBuilder.setTitle(alarmClockTitle)
      dialogBuilder.setIcon(R.drawable.ic_alarm_gray600_24dp)
      dialogBuilder.setCancelable(true)
      if (skipEnabled) {
        dialogBuilder.setNegativeButton(Localizer.translate("Skip")) {
            _: DialogInterface?, _: Int -> }
      }
      dialogBuilder.setPositiveButton(
        Localizer.formatString("Open {0}", Localizer.optionsLabel)
      ) { _: DialogInterface?, _: Int ->
        DisplayUtils2.openNotificationSettings(activity)
      }
      return dialogBuilder
    }

    /**
     * Returns false below Android Q, when there are no alarm instances, or when both app
     * notifications and the "alarms" channel are enabled; otherwise it depends on the stored
     * timestamp.
     */
    fun shouldShowGuide(context: Context): Boolean {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return false
      }
      val contentResolver = context.contentResolver
      val alarms = AlarmInstance.getInstances(contentResolver, null, null, null)
      if (alarms.isEmpty()) {
        return false
      }

      val areNotificationsEnabled: Boolean = DisplayUtils2.areNotificationsEnabled(context)
      val isAlarmNotificationEnabled: Boolean = DisplayUtils2.isNotificationChannelEnabled(context, "alarms")
      val areNotificationEnabledForAlarms = areNotificationsEnabled && isAlarmNotificationEnabled

      if (areNotificationEnabledForAlarms) {
        GeneralOptions.alarmNotificationDisabledGuide.timestamp = 0
        return false
      }

      // Example: stamped at time t and checked 23 hours later gives 82,800,000 ms, which is less
      // than 86,400,000 (24 hours), so the result is false; 24 hours or more gives true.
      val now: Long = TimeFormat.now()
      val guide = GeneralOptions.alarmNotificationDisabledGuide
      val timestampOfDisableAlarmNotification = guide.timestamp

      // Show again when never shown or when at least a day has passed
      return TimeFormat.isUnset(timestampOfDisableAlarmNotification) ||
        now - timestampOfDisableAlarmNotification >= 86400000L
    }
  }
}
