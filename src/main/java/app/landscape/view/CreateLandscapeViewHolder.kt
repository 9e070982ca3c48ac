/*
 * Drives a row of view type 7 that offers to create a landscape from a photo or to pick a random
 * one. The title text is set once, at construction. bindListeners, or update, which calls it,
 * wires the two icons and the whole row to the callback. It then shows or hides the buttons from
 * the callback's current status.
 */
package app.landscape.view

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.pritavan.CategoryStatus
import app.res.ServerInfoIds
import app.locale.Localizer
import java.lang.ref.WeakReference
import viewholders.BaseViewHolder

class CreateLandscapeViewHolder(
    itemView: View,
    private val callback: BannerActionListener
) : BaseViewHolder(itemView) {

    private var activityRef : WeakReference<Activity?> = WeakReference(null)

    override val viewType = 7

    /**
     * Looked up again on every access; the `!!` throws a NullPointerException if the layout lacks
     * the text view, which would happen in init.
     */
    private val title : TextView
        get() = itemView.findViewById<TextView>(ServerInfoIds.text)!!

    init {
        title.text = Localizer.localize("Create landscape from your photo")
    }

    /**
     * Each call replaces the listeners set before. It also re-reads callback.status, so calling it
     * again after the status changes refreshes the buttons.
     */
    fun bindListeners() {
        leftIcon.setOnClickListener { callback.onCreateClick() }
        rightIcon.setOnClickListener { callback.onRandomClick() }
        itemView.setOnClickListener { callback.onItemClick() }
        updateButtons(callback.status)
    }

    /**
     * Binds the row again under the name the organizer calls.
     */
    fun update() = bindListeners()

    /**
     * Same as setActivityRef. The reference is weak, so this holder does not keep the activity
     * alive.
     */
    fun setActivity(ref: WeakReference<Activity?>) = setActivityRef(ref)

    fun setActivityRef(_activityRef: WeakReference<Activity?>) {
        activityRef = _activityRef
    }

    private val leftIcon
        get() = itemView.findViewById<View>(ServerInfoIds.left_icon)!!

    private val rightIcon
        get() = itemView.findViewById<View>(ServerInfoIds.right_icon)!!

    /**
     * A null status counts as hidden. Only a non-null, visible status hands the buttons view to
     * the callback.
     */
    private fun updateButtons(status: CategoryStatus?) {
        if (status != null && status.visible) {
            val buttons = itemView.findViewById<View>(ServerInfoIds.buttons)!!
            callback.showButtons(buttons)
        } else {
            callback.hideButtons()
        }
    }
}
