/*
 * Shows a countdown dialog while an ad loads, driven entirely by signals from its own
 * RewardedAdsController. The constructor subscribes to the load-started, timer-tick and
 * wait-finished signals. start() subscribes to the video-shown, interstitial-shown and result
 * signals and then starts the controller; finish() unsubscribes that second group when a result
 * arrives. Load-started builds and shows the dialog, each tick rewrites the countdown, and
 * wait-finished dismisses it. dispose() removes the constructor's subscriptions and disposes the
 * controller.
 */
package ads

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import app.locale.Localizer
import yo.app.R
import text.StringUtils

/**
 * Shows a dialog with number of seconds for ad loading spinner and interacts with [RewardedAdsController] instance
 */
class AdLoadingDialog(private val activity: Activity) {
    val model = RewardedAdsController()

    private var dialog: AlertDialog? = null
    /**
     * Assigned only in onAdLoadStarted, so a tick that arrives before the first load-started
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var progressText: TextView

    init {
        model.getLoadStartedSignal().add(::onAdLoadStarted)
        model.getTimerTickSignal().add(::onAdLoadWaitTick)
        model.getWaitFinishedSignal().add(::onAdLoadWaitFinish)
    }

    private fun finish(e: Any?) {
        model.getVideoShownSignal().remove(::showRewardedVideo)
        model.getInterstitialShownSignal().remove(::showInterstitial)
        model.getResultSignal().remove(::finish)
    }

    private fun onAdLoadStarted(e: Any?) {
        val alertBuilder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.ad_progress_dialog, null, false)

        progressText = dialogView.findViewById<TextView>(R.id.progress_text)!!
        // 5000 ms converts to 5, so the dialog opens showing the whole wait in seconds.
        val text = TimeUnit.MILLISECONDS.toSeconds(5000L).toString()

        progressText.text = Localizer.get(text)

        alertBuilder.setView(dialogView)
        alertBuilder.setOnCancelListener {onDialogCancelled(it)}
        val alert = alertBuilder.create()

        // checkNotNull throws IllegalStateException if the dialog has no window; the transparent
        // background leaves only the inflated layout visible.
        checkNotNull(alert.window).setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.show()

        dialog = alert
    }

    private fun onDialogCancelled(di: DialogInterface) {
        // A user cancel is reported to result listeners as AD_LOAD_CANCELLED before the controller
        // itself is cancelled.
        model.postResult(AdState(AdState.AD_LOAD_CANCELLED))
        model.cancel()
    }

    private fun onAdLoadWaitFinish(e: Any?) {
        val text = "Dialog null"
        StringUtils.check(dialog != null, text)
        dialog?.let { it.dismiss() }
        // Cleared so that the next load-started builds a new dialog.
        dialog = null
    }

    private fun onAdLoadWaitTick(e: Any?) {
        // Counts down from the same 5-second total: after 2 waited seconds the label reads 3.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(5000L) - model.getWaitSeconds()
        progressText.text = seconds.toString()
    }

    fun dispose() {
        model.getLoadStartedSignal().remove(::onAdLoadStarted)
        model.getTimerTickSignal().remove(::onAdLoadWaitTick)
        model.getWaitFinishedSignal().remove(::onAdLoadWaitFinish)
        model.dispose()
    }

    fun start() {
        model.getVideoShownSignal().add(::showRewardedVideo)
        model.getInterstitialShownSignal().add(::showInterstitial)
        model.getResultSignal().add(::finish)
        // The handlers are attached before the controller starts, so its first shown or result
        // signal reaches them.
        model.start()
    }

    private fun showInterstitial(e: Any?) {
        // The cast throws ClassCastException if the controller holds an owner of another type.
        val owner = model.getInterstitialOwner() as AndroidInterstitialOwner

        owner.showInterstitial(activity)
    }

    private fun showRewardedVideo(e: Any?) {
        val owner = model.getRewardedVideoOwner() as AndroidRewardedVideoOwner

        owner.showRewardedVideo(activity)
    }
}
