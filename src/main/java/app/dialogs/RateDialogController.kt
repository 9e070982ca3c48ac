/*
 * Runs the prompt asking the user to rate the app. showRateDialog builds an AlertDialog from a
 * custom layout, with an optional star bar switched by remote config, and handleRating sends the
 * vote to either the review request or the feedback screen. A DelayTimer of 2000 ms starts after
 * the dialog shows; its tick runs RateSeenListener, which stamps rateSeenGmt. Cancelling the
 * dialog or calling stopTimer halts the timer. handleRating and onClick use the dialog that
 * showRateDialog creates, so they must not run before it.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.debug.MainFragment
import app.diagnostics.Analytics2
import app.locale.Localizer
import app.sound.DelayTimer
import app.sound.TimeFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class RateDialogController(private val fragment: MainFragment) : DialogInterface.OnClickListener {
    private val timer = DelayTimer(2000)
    private lateinit var dialog: AlertDialog
    /**
     * Lowest rating that goes to the review request instead of feedback; defaults to 4 and is
     * changed with setRatingThreshold.
     */
    private var ratingThreshold = 4
    private val eventListener: EventListener<Event> = RateSeenListener()

    private fun handleRating(rating: Float) {
        // A rating of 0 also counts as a request to rate. With threshold 4, a rating of 3.5 opens
        // feedback and a rating of 4 requests a review.
        val shouldRate = rating == 0.0f || rating >= ratingThreshold
        if (shouldRate) {
            GeneralOptions.rateClickedGmt = TimeFormat.currentGmtMillis()
            fragment.requestReviewOrRate()
        } else {
            fragment.win.getFeedbackController().open()
        }
        dialog.dismiss()
        GeneralOptions.rateSeenGmt = TimeFormat.currentGmtMillis()
    }

    fun stopTimer() {
        timer.onTick.remove(eventListener)
        timer.stop()
    }

    @SuppressLint("InflateParams")
    fun showRateDialog() {
        // Unlimited-edition users skip the dialog and go straight to the review request; no timer
        // starts and no event is logged.
        if (YoModel.edition == Edition.UNLIMITED) {
            fragment.requestReviewOrRate()
            return
        }

        Analytics2.logEvent("show_rate_five_star", null)
        
        var showFiveStars = false
        val remoteConfig = YoModel.remoteConfig
        showFiveStars = remoteConfig.getBoolean("five_star_trick")

        val builder = AlertDialog.Builder(activity)

        val vFiveStarRatingDialogLayout = View.inflate(
            activity, R.layout.five_star_dialog_layout, null)
        (vFiveStarRatingDialogLayout.requireViewById<View>(R.id.title) as TextView)
            .setText(Localizer.localize("Rate YoWindow"))
        val ratingBar = vFiveStarRatingDialogLayout.requireViewById<View>(R.id.ratingBar) as RatingBar
        if (showFiveStars) {
            ratingBar.visibility = View.VISIBLE
        } else {
             ratingBar.visibility = View.GONE
        }
        (vFiveStarRatingDialogLayout.requireViewById<View>(R.id.text_thanks) as TextView)
            .text = Localizer.localize("Thank you!") + " :-)"
        val rateButton = vFiveStarRatingDialogLayout.requireViewById<View>(R.id.rate_button) as Button
        rateButton.text = Localizer.localize("Vote!")
        // With the star bar shown, the vote button stays hidden until the user changes the rating.
        rateButton.visibility = if (showFiveStars) View.GONE else View.VISIBLE
        rateButton.setOnClickListener { _ ->
            handleRating(ratingBar.rating)
            dialog.dismiss()
        }
        // Any change to the rating shows the vote button; the value is read only when the button
        // is pressed.
        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { _, _, _ ->
                rateButton.visibility = View.VISIBLE
            }

        builder.setView(vFiveStarRatingDialogLayout)


        // Cancelling stops the timer but leaves its listener registered.
        builder.setOnCancelListener { _ ->
            timer.stop()
        }

        dialog = builder.create()
        dialog.show()

        // Started only after the dialog is on screen, so the seen stamp depends on the dialog
        // having been shown.
        timer.start()
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    /**
     * requireActivity throws when the fragment is not attached, so the dialog can be built only
     * while it is attached.
     */
    private val activity: Activity
        get() = fragment.requireActivity()

    fun setRatingThreshold(ratingThreshold: Int) {
        this.ratingThreshold = ratingThreshold
    }

    class RateSeenListener : EventListener<Event> {
        override fun onEvent(event: Event) {
            GeneralOptions.rateSeenGmt = TimeFormat.currentGmtMillis()
        }
    }

    init {
        // Registered once per controller; after stopTimer removes it, the timer no longer stamps
        // rateSeenGmt.
        timer.onTick.add(eventListener)
    }
    
}
