/*
 * Runs a daily reminder dialog for free users that a temporary unlock is ending, and turns the
 * unlock off once a stored countdown runs out. shouldShowOffer gates the guide on the free state,
 * a reminder interval, the billing model and two remote config flags. onLaunch updates the
 * countdown and timestamp in GeneralOptions. showBackSoonDialog then picks the title, message and
 * positive button from isPaymentAllowed, which reads the values just written. Dismissing the
 * dialog finishes the guide, and the negative button also opens the purchase screen.
 */
package app.guide

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import app.common.App
import app.common.DebugFlags
import app.diagnostics.CrashReporter
import app.locale.Localizer
import app.sound.TimeFormat
import navigation.ActivityHelper
import tutorial.AbstractGuide
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class PaymentBackSoonGuide(host: StartupGuideController) : AbstractGuide(host) {
    private var shownAt: Long = 0

    override fun onLaunch() {
        val timeMs = TimeFormat.now()
        val options = GeneralOptions
        // A second launch on the same day as the last one resets the countdown to 7 instead of
        // decrementing it.
        val wasStartedToday = TimeFormat.isToday(options.paymentIsBackSoonRuGuide.timestamp)
        if (wasStartedToday) {
            options.paymentIsBackSoonRuGuide.countdown = 7
        }
        else {
            // On a new day one day is taken off. For example, 1 becomes 0, which clears the people
            // unlock on the billing model; a value below zero is also reported as an exception.
            options.paymentIsBackSoonRuGuide.countdown--
            if (options.paymentIsBackSoonRuGuide.countdown <= 0) {
                YoModel.requireBillingController().model.isUnlockedForPeople = false
            }
            if (options.paymentIsBackSoonRuGuide.countdown < 0) {
                CrashReporter.recordException(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        // The timestamp is written after the countdown logic, so the isToday check above saw the
        // previous launch's time.
        options.paymentIsBackSoonRuGuide.timestamp = timeMs
        showBackSoonDialog()
    }

    /**
     * True only when the countdown has reached zero and the stored timestamp is not from today.
     */
    private fun isPaymentAllowed() = GeneralOptions.paymentIsBackSoonRuGuide.countdown <= 0 && !TimeFormat.isToday(GeneralOptions.paymentIsBackSoonRuGuide.timestamp)

    private fun showBackSoonDialog() {
        val host = host as StartupGuideController
        val dialogTitle = if (isPaymentAllowed()) "ВРЕМЕННЫЙ доступ ко всем функциям завершен" else "Бесплатный период заканчивается"
        val builder = AlertDialog.Builder(host.mainFragment.requireContext())
        // cd is the days-left number shown in bold at the end of the longer message.
        val cd = GeneralOptions.paymentIsBackSoonRuGuide.countdown
        val msg = if (isPaymentAllowed()) "\nВозможность оплаты в Google Play вернулась. \nПожалуйста, поддержите проект и оплатите подписку.\n" else {
            val span = SpannableStringBuilder()
            span.append("\nРанее мы временно разрешили пользоваться YoWindow бесплатно. Тогда оплата в Google Play была невозможна. Теперь подписку можно оформить. ВРЕМЕННЫЙ бесплатный период заканчивается. Пожалуйста, поддержите проект.\n\n")
            val start = span.length
            span.append("Осталось дней: $cd")
            // The bold span covers only the text appended after start, from the days-left label to
            // the end.
            span.setSpan(StyleSpan(Typeface.BOLD), start, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            span
        }
        builder.setMessage(msg)
        builder.setTitle(dialogTitle)
        builder.setIcon(R.drawable.ic_yowindow_circle_icon)
        builder.setCancelable(true)
        builder.setNegativeButton(Localizer.translate("Снимите ограничения")) { _, _ ->
            openPurchaseScreen(host)
        }
        val positiveButtonText = if (isPaymentAllowed()) "Продолжить" else "OK"
        builder.setPositiveButton(positiveButtonText) { _, _ -> }
        // Tapping either button or cancelling ends in dismissal, so finishing the guide is
        // attached here once rather than to each button.
        builder.setOnDismissListener { finish() }
        val dialog = builder.create()
        shownAt = App.timeMillis
        dialog.show()
    }

    private fun openPurchaseScreen(host: StartupGuideController) {
        val activity = host.mainFragment.requireActivity()
        ActivityHelper.startPurchase(activity, productId = 0, purchaseScreenSourceCode = 23)
    }

    companion object {
        /**
         * With asserts enabled the interval is 10 seconds, so the reminder can come back quickly;
         * otherwise it is 24 hours.
         */
        private val reminderIntervalMs: Long = if (DebugFlags.assertsEnabled) 10_000L else 24 * 3600_000L

        fun shouldShowOffer(): Boolean {
            if (!YoModel.isFree) {
                return false
            }
            val nowMs = TimeFormat.now()
            val lastPaymentOfferedAt = GeneralOptions.paymentIsBackSoonRuGuide.timestamp
            val wasOfferedToday = TimeFormat.isToday(lastPaymentOfferedAt)
            // An offer made earlier today skips the interval check. An offer from an earlier day
            // must be at least reminderIntervalMs old; for example, one made 23 hours ago returns
            // false without asserts.
            if (!wasOfferedToday) {
                val elapsed = nowMs - lastPaymentOfferedAt
                if (elapsed < reminderIntervalMs) {
                    return false
                }
            }
            val model = YoModel.requireBillingController().model
            return model.isUnlockedForPeople && !model.isUnlimitedSubscribed
                && YoModel.remoteConfig.getBoolean("payment_is_back_ru")
                && !YoModel.remoteConfig.getBoolean("can_unlock_for_ru")
        }
    }
}
