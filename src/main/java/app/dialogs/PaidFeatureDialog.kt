/*
 * Shows an upsell dialog for one paid feature, offering purchase, a trial while days remain, or a
 * rewarded video that unlocks the feature. Callers set the public fields, optionally call
 * showRewardedVideo, then call show with the callback that opens the feature; show reads those
 * fields once while building the view. A finished video goes through RewardListener to
 * handlePurchaseResult, which opens the feature unless no reward was earned and then dismisses.
 * Dismissal disposes any remaining video and dispatches events, while cancel also runs
 * onDismissAction.
 */
package app.dialogs

import ads.AdLoadingDialog
import ads.AdState
import ads.RewardedAdsController
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import color.ColorUtil
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import app.state.Devices
import rs.lib.mp.event.Signal
import app.locale.Localizer
import navigation.ActivityHelper
import rs.lib.mp.event.EventListener
import yo.app.R

class PaidFeatureDialog(
    private val fragment: Fragment,
    private val title: String?,
    private val summary: String?,
    private val featureId: Int
) {
    /**
     * Dispatched with a null payload each time the dialog is dismissed, after any pending video is
     * disposed.
     */
    val events: Signal<Any> = Signal()
    var rewardEnabled = true
    var purchaseEnabled = true
    var autoDismiss = true
    var rewardText: String? = null
    private var imageBaseUrl: String? = null
    private var supportedLanguages: String? = null
    var trialDaysLeft = 0
    private var rewardedVideo: AdLoadingDialog? = null
    var onFinishCallback: ((AdState) -> Unit)? = null
    /**
     * Set by show; the trial and reward buttons and handlePurchaseResult invoke it, so none of
     * them may run before show.
     */
    private lateinit var openFeatureCallback: () -> Unit
    /**
     * -1 means no drawable: the image stays hidden and tapping it does not open the purchase
     * screen.
     */
    var imageResId = -1
    var notNowText: String? = null
    var notNowVisible = true
    /**
     * The default cancels rather than dismisses, so the cancel listener runs onDismissAction
     * before the dismiss listener fires. It reads dialog, which exists only after show.
     */
    var notNowCallback: () -> Unit = { dialog.cancel() }
    var onDismissAction: Runnable? = null
    var addButtonText: String = Localizer.get("Get Full Version")
    var fullDescription: String? = null
    lateinit var dialog: Dialog

    private val onDismissListener: DialogInterface.OnDismissListener =
        DialogInterface.OnDismissListener { dialog -> onDialogDismissed(dialog) }
    /**
     * Cancel happens on back press, outside touch or the default not-now action; a plain dismiss,
     * as from the trial button, skips onDismissAction.
     */
    private val onCancelListener: DialogInterface.OnCancelListener =
        DialogInterface.OnCancelListener { dialog -> runDismissAction(dialog) }

    /**
     * Must run before show, since show checks rewardedVideo once to decide between a play button
     * and a plain try button. The listener stays registered until the first result arrives.
     */
    fun showRewardedVideo() {
        val video = AdLoadingDialog(activity)
        video.model.onFinish.add(RewardListener(video, this))
        rewardedVideo = video
    }
    
    fun show(openFeatureCallback: () -> Unit) {
        this.openFeatureCallback = openFeatureCallback
        val v = LayoutInflater.from(activity).inflate(R.layout.paid_feature_dialog_layout, null)
        val orientation = activity.resources.configuration.orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
        val yowindowBox = v.requireViewById<View>(R.id.yowindow_box)
        // The app name block appears only when the reward offer is off.
        yowindowBox.visibility = if (rewardEnabled) View.GONE else View.VISIBLE
        if (!rewardEnabled) {
            val appName = Localizer.get("YoWindow Weather")
            val nameView = v.requireViewById<TextView>(R.id.app_name)
            nameView.text = appName
        }
        val titleView = v.requireViewById<TextView>(R.id.title)
        titleView.visibility = if (title != null) View.VISIBLE else View.GONE
        title?.let { titleView.text = it }

        val summaryView = v.requireViewById<TextView>(R.id.summary)
        // Summary and image are hidden only on small screens in landscape; a small phone rotated
        // sideways shows neither.
        summaryView.visibility = if ((summary != null) && (isPortrait || !Devices.isSmallScreen())) View.VISIBLE else View.GONE
        summary?.let { summaryView.text = it }
        val fullDescriptionStr = fullDescription ?: Localizer.get("Remove limitations")
        val fullDescriptionView = v.requireViewById<TextView>(R.id.full_version_description)
        fullDescriptionView.visibility = View.GONE
        fullDescriptionView.text = fullDescriptionStr
        val builder = AlertDialog.Builder(activity)
        builder.setView(v).setCancelable(true)

        dialog = builder.create()
        dialog.setOnDismissListener(onDismissListener)

        dialog.setOnCancelListener(onCancelListener)
        val addButton = v.requireViewById<MaterialButton>(R.id.add_button)
        addButton.text = addButtonText
        addButton.setOnClickListener { ActivityHelper.openPurchaseScreen(activity, featureId, 23) }
        val imageView = v.requireViewById<ImageView>(R.id.image)
        if (imageResId != -1) {
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, imageResId))
            // With a drawable set, tapping the image leads to the same purchase screen as the add
            // button.
            imageView.setOnClickListener { ActivityHelper.openPurchaseScreen(activity, featureId, 23) }
        }
        imageView.visibility = if ((imageResId != -1) && (isPortrait || !Devices.isSmallScreen())) View.VISIBLE else View.GONE
        val locId = checkNotNull(Localizer.getLocale())
        var locale = Localizer.getLanguage(locId)
        // The uk language uses the ru image set.
        if (locale == "uk") {
            locale = "ru"
        }
        var url: String? = null
        // Picks the image language: the current one if listed, else en, else none. For example,
        // supportedLanguages en,ru with locale uk yields ru and loads imageBaseUrl/ru.jpg; with de
        // it yields en.
        if (supportedLanguages != null) {
            val languages = supportedLanguages!!.split(",".toRegex()).toTypedArray()
            if (languages.contains(locale)) {
                url = locale
            }
            if (url == null && languages.contains("en")) {
                url = "en"
            }
        }
        if (url != null) {
            val imageUrl = "$imageBaseUrl/$url.jpg"
            // imageResId serves as the placeholder while the remote image loads.
            Picasso.get().load(imageUrl).fit().placeholder(imageResId).into(imageView)
        }
        // Any nonzero count shows the trial box; 1 shows Final day with changed colors, while 3
        // shows Days left: 3.
        val hasTrial = trialDaysLeft != 0
        v.requireViewById<View>(R.id.trial_box).visibility = if (hasTrial) View.VISIBLE else View.GONE
        if (hasTrial) {
            val noticeText = when {
                trialDaysLeft == 1 -> Localizer.get("Final day")
                else -> Localizer.get("Days left:") + " " + trialDaysLeft
            }
            val notice = v.requireViewById<TextView>(R.id.trial_days_left_notice)
            if (trialDaysLeft == 1) {
                notice.setBackgroundColor(ColorUtil.rgbToArgb(0xAF1900))
                notice.setTextColor(-0x1)
            }
            notice.text = noticeText
            val tryButton = v.requireViewById<Button>(R.id.try_button)
            tryButton.text = Localizer.get("Try")
            tryButton.setOnClickListener {
                openFeatureCallback.invoke()
                dialog.dismiss()
            }
        }
        // The reward box appears only when rewards are enabled and no trial is running, so a trial
        // hides the video offer.
        var showReward = rewardEnabled
        val rewardBox = v.requireViewById<View>(R.id.reward_box)
        rewardBox.visibility = if (showReward) View.VISIBLE else View.GONE
        if (showReward) {
            showReward = !hasTrial
            rewardBox.visibility = if (showReward) View.VISIBLE else View.GONE
            if (showReward) {
                val watchRewardVideoText = v.requireViewById<TextView>(R.id.watch_reward_text)
                watchRewardVideoText.text = rewardText ?: Localizer.get("Watch a short video to unlock the feature")
                // Without a loaded video the button reads Try and opens the feature directly, like
                // the trial button.
                val hasVideo = rewardedVideo != null
                watchRewardVideoText.visibility = if (hasVideo) View.VISIBLE else View.GONE
                val watchRewardVideoButton = v.requireViewById<MaterialButton>(R.id.watch_reward_video)
                watchRewardVideoButton.text = if (!hasVideo) Localizer.get("Try") else Localizer.videoButtonText()
                if (hasVideo) {
                    watchRewardVideoButton.icon = ContextCompat.getDrawable(activity, R.drawable.ic_play_circle_outline_white_24dp)
                }
                watchRewardVideoButton.setOnClickListener {
                    if (hasVideo) {
                        playRewardedVideo()
                    } else {
                        openFeatureCallback.invoke()
                        dialog.dismiss()
                    }
                }
            }
        }
        val notNowStr = notNowText ?: Localizer.get("Not now")
        val underlination = SpannableString(notNowStr)
        // Underlines the whole not-now label, spanning index 0 to its length.
        underlination.setSpan(UnderlineSpan(), 0, underlination.length, 0)
        val notNow = v.requireViewById<TextView>(R.id.not_now)
        notNow.visibility = if (notNowVisible) View.VISIBLE else View.GONE
        notNow.text = underlination
        notNow.setOnClickListener { notNowCallback.invoke() }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * State 6 means no reward is granted, so the feature is not opened; the finish callback still
     * receives every result. Clearing rewardedVideo before dismiss keeps onDialogDismissed from
     * releasing it again.
     */
    private fun handlePurchaseResult(adState: AdState) {
        if (adState.state != 6) {
            openFeatureCallback.invoke()
        }
        onFinishCallback?.invoke(adState)
        checkNotNull(rewardedVideo).dispose()
        rewardedVideo = null
        dialog.dismiss()
    }

    /**
     * Handles only the first result, removing itself before passing it on.
     */
    private class RewardListener(
        private val rewardedVideo: AdLoadingDialog,
        private val paidDialog: PaidFeatureDialog
    ) : EventListener<RewardedAdsController.ResultEvent> {
        override fun onEvent(e: RewardedAdsController.ResultEvent) {
            rewardedVideo.model.onFinish.remove(this)
            paidDialog.handlePurchaseResult(e.result)
            // dispose is called again here after handlePurchaseResult already released it and cleared
            // the reference.
            rewardedVideo.dispose()
        }

    }

    /**
     * Releases a video left unplayed, for example when the user cancels before watching, then
     * notifies events listeners.
     */
    private fun onDialogDismissed(dialog: DialogInterface) {
        if (rewardedVideo != null) {
            rewardedVideo!!.dispose()
            rewardedVideo = null
        }
        events.dispatch(null)
    }

    private fun runDismissAction(dialog: DialogInterface) {
        onDismissAction?.run()
    }

    private fun playRewardedVideo() {
        // Playing the video is triggered by start on the loading dialog; a missing video
        // throws here.
        checkNotNull(rewardedVideo).start()
    }

    /**
     * Resolved on each access; requireActivity throws if the fragment is not attached to an
     * activity.
     */
    private val activity: FragmentActivity
        get() = fragment.requireActivity()

    companion object
}
