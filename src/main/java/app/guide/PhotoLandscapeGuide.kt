/*
 * Offers to add the user's own photo as a landscape, then hands off to a landscape discovery guide
 * that points at the gallery and camera buttons. onLaunch logs, stores -1 as the next offer launch
 * count and shows a dialog with a remind-me checkbox that starts checked. Tapping the image or the
 * add button starts the discovery guide, while cancelling counts as a skip. remindMe carries the
 * checkbox state to onSkipped, which reschedules the offer unless a photo landscape was already
 * made. The discovery guide's finished event returns control here so this guide can finish.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import app.common.Log2
import app.diagnostics.Analytics2
import app.landscape.organizer2.BaseHostController
import app.locale.Localizer
import rs.lib.mp.event.EventListener
import tutorial.AbstractGuide
import tutorial.GuideBase
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class PhotoLandscapeGuide(host: StartupGuideController) : AbstractGuide(host) {
    private var remindMe = false
    private var guide: LandscapeDiscoveryGuide? = null
    /**
     * Kept in a field so the same listener instance is added to each discovery guide's finished
     * event.
     */
    private val cancelListener: EventListener<GuideBase> = CancelEventListener()

    private inner class CancelEventListener : EventListener<GuideBase> {
        override fun onEvent(e: GuideBase) {
            // Requires the discovery guide started by showAddPhotoGuide; the field is cleared just
            // below, so a second event would throw here.
            val guide = checkNotNull(guide)
            Log2.info("cancelled=${guide.finished}")
            // A finished discovery guide counts as a skip, which may reschedule the offer and
            // finish this guide itself; the isActive check below then prevents a second finish.
            if (guide.finished) {
                onSkipped()
            }
            this@PhotoLandscapeGuide.guide = null
            if (!isActive) return
            finish()
        }
    }

    private fun onSkipped() {
        Log2.info("skipped, remindMe=$remindMe")
        val options = GeneralOptions
        // Once a photo landscape exists, nothing is rescheduled and this method returns without
        // finishing the guide.
        if (options.wasPhotoLandscapeMade) return
        if (remindMe) {
            // With remindMe set, the offer is scheduled again for a later launch with the value 2.
            options.scheduleNextLaunchOffer("photoLandscape", 2)
        }
        if (!isActive) return
        finish()
    }

    private fun showPhotoDialog() {
        val fragment = (win as BaseHostController).fragment
        val context = fragment.requireActivity()
        val view = LayoutInflater.from(context).inflate(R.layout.create_photo_landscape_dialog_layout, null)
        val checkbox = view.requireViewById<CheckBox>(R.id.alert_checkbox)
        checkbox.visibility = View.VISIBLE
        checkbox.isChecked = true
        checkbox.text = Localizer.translate("Remind Me Later")
        val summary = Localizer.translate("Add your photo to YoWindow")
        val summaryTextView = view.requireViewById<TextView>(R.id.summary)
        summaryTextView.text = summary
        val hostActivity = (win as BaseHostController).context
        val builder = AlertDialog.Builder(hostActivity)
        builder.setView(view).setCancelable(true)
        val dialog = builder.create()
        val addButton = view.requireViewById<Button>(R.id.add_button)
        addButton.text = Localizer.translate("Add")
        // The add button does not read the checkbox itself; remindMe is taken from it when the
        // dismiss listener runs.
        addButton.setOnClickListener { view: View? ->
            showAddPhotoGuide()
            dialog.dismiss()
        }
        val imageView =
            view.requireViewById<ImageView>(R.id.image)
        val drawable =
            ResourcesCompat.getDrawable(context.resources, R.drawable.eiffel_tower_512, null)
        imageView.setImageDrawable(drawable)
        imageView.setOnClickListener { view: View? ->
            remindMe = checkbox.isChecked
            showAddPhotoGuide()
            dialog.dismiss()
        }
        dialog.setCanceledOnTouchOutside(true)
        // A back press or a touch outside cancels the dialog, which counts as a skip; the dismiss
        // listener then also runs.
        dialog.setOnCancelListener {
            remindMe = checkbox.isChecked
            onSkipped()
        }
        dialog.setOnDismissListener { remindMe = checkbox.isChecked }
        dialog.show()
    }

    override fun onLaunch() {
        Analytics2.logEvent("photo_landscape_guide_launch")
        // The launch count is changed before the dialog appears; onSkipped may set a new one
        // afterwards.
        GeneralOptions.setNextOfferLaunchCount("photoLandscape", -1)
        showPhotoDialog()
    }

    fun showAddPhotoGuide() {
        Analytics2.logEvent("photo_landscape_button_discovery")
        val host = host as StartupGuideController
        val guide = LandscapeDiscoveryGuide(host)
        guide.launchOnStart = true
        guide.setTitle(Localizer.translate("Add your photo to YoWindow"))
        guide.galleryAndCameraButtonsDiscovery = true
        guide.setGuidePosition(2)
        guide.finishedEvent.add(cancelListener)
        this.guide = guide
        guide.start()
    }
}
