/*
 * Fills one landscape tile in a category grid from a LandscapeItem. It sets the thumbnail, the
 * new, locked and trial badges, the title, the night and water markers, and a footer time. bind
 * first hides every badge and then turns on the ones the item calls for, because holders are
 * reused across rows. Clicks and long clicks go to the ItemActionListener with the holder's layout
 * position at click time. The lock badge's drawable is applied only during bind, so setPlaceholder
 * or setLockIcon has to come before binding.
 */
package app.landscape.view

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.common.App
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem
import app.res.DimenRes
import app.res.ServerInfoDrawables
import app.res.ServerInfoIds
import com.squareup.picasso.Picasso
import app.sound.TimeFormat
import app.state.Devices
import viewholders.BaseLandscapeViewHolder
import views.ViewUtils

class LandscapeViewHolder(
    itemView: View,
    private val model: ItemActionListener
) : BaseLandscapeViewHolder(itemView) {

    /**
     * The title container and its two children are looked up once, at construction; the other
     * views are looked up again on each access.
     */
    private val titleContainer = itemView.findViewById<View>(ServerInfoIds.title_container)!!

    private val titleView = titleContainer.findViewById<TextView>(ServerInfoIds.text)!!

    private val trialIcon = titleContainer
        .findViewById<ImageView>(ServerInfoIds.iv_trial)!!

    private val trialStandaloneIcon
        get() = itemView.findViewById<ImageView>(ServerInfoIds.iv_trial_standalone)!!

    private val pictureView
        get() = itemView.findViewById<ImageView>(ServerInfoIds.picture)!!

    private val lockedIcon
        get() = itemView.findViewById<ImageView>(ServerInfoIds.iv_locked)!!

    private val newLockedIcon
        get() = itemView.findViewById<ImageView>(ServerInfoIds.iv_new_locked)!!

    private val newIcon
        get() = itemView.findViewById<ImageView>(ServerInfoIds.iv_new)!!

    private val bottomRightContainer: ViewGroup
        get() = itemView.findViewById<ViewGroup>(ServerInfoIds.bottom_right)!!

    private val nightIcon: View
        get() = itemView.findViewById<View>(ServerInfoIds.night_icon)!!

    private val waterIcon
        get() = itemView.findViewById<View>(ServerInfoIds.water_icon)!!
    private var placeholder: Drawable? = null

    private val footerView: View
        get() = itemView.findViewById<View>(ServerInfoIds.footer)!!

    private val propertiesView: View
        get() = itemView.findViewById<View>(ServerInfoIds.properties)!!

    private val footerTextView: TextView
        get() = footerView.findViewById<TextView>(ServerInfoIds.text)!!

    override fun bind(row: Int, categoryViewItem: CategoryItem, item: LandscapeItem) {
        ViewUtils.setVisible(propertiesView, item.isSelected)

        val filePath = item.thumbnailUrl
        val loadPlaceholder = ServerInfoDrawables.placeholder

        // The model loads the thumbnail only when the category reports thumbnails ready and the
        // URL is non-empty. Otherwise Picasso is pointed at a fixed file path with the placeholder
        // drawable, which replaces the picture a recycled holder was showing.
        if (categoryViewItem.thumbnailsReady && !android.text.TextUtils.isEmpty(
                filePath)) {
            model.loadThumbnail(row, item, pictureView)
        } else {
            Picasso.get().load("file:///sdcard/nofileatall.jpg")
                .placeholder(loadPlaceholder)
                .into(pictureView)
        }

        // Every badge starts hidden, so a recycled holder drops the badges of its previous item.
        ViewUtils.setVisible(trialStandaloneIcon, false)
        ViewUtils.setVisible(trialIcon, false)
        ViewUtils.setVisible(lockedIcon, false)
        ViewUtils.setVisible(newLockedIcon, false)
        ViewUtils.setVisible(newIcon, false)
        // For app items, showLocked is true when the item is not locked, and then the lock badge
        // is hidden. Example: isLocked true and isNew true show the lock badge with the
        // placeholder drawable and the new-locked badge, and hide the plain new badge.
        val isApp = item.isApp
        if (isApp) {
            val showNew = item.isNew
            val showLocked = !item.isLocked
            // The lock badge shows the placeholder drawable while the item is not unlocked
            lockedIcon.visibility = if (showLocked) View.GONE else View.VISIBLE
            if (!showLocked) {
                lockedIcon.setImageDrawable(placeholder)
            }
            if (showNew) {
                ViewUtils.setVisible(newLockedIcon, !showLocked)
                ViewUtils.setVisible(newIcon, showLocked)
            }
        } else {
            val showNew = item.isNew
            val showPremium = item.isPremium

            // For other items, premium plays the part of locked. New alone shows the new badge,
            // premium alone shows the lock badge, both show the new-locked badge, and neither
            // shows none.
            ViewUtils.setVisible(newIcon, showNew && !showPremium)
            ViewUtils.setVisible(lockedIcon, !showNew && showPremium)
            ViewUtils.setVisible(newLockedIcon, showNew && showPremium)
        }

        // Premium items never show a title. A premium trial item falls through to the standalone
        // trial badge below.
        val showTitle = item.showTitle && !item.isPremium
        ViewUtils.setVisible(titleContainer, showTitle)
        if (showTitle && !item.isPremium) {
            titleView.let {
                val title = item.title
                // An empty title hides only the text view; the container stays visible, so the
                // trial icon can still show.
                it.visibility = if (android.text.TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
                it.text = title
                val context = itemView.context

                val titlePadding =
                    context.resources.getDimensionPixelSize(DimenRes.title_padding)
                // The trial icon takes the place of the start padding
                val startPadding = if (item.isTrial) 0 else titlePadding

                ViewUtils.setVisible(trialIcon, item.isTrial)
                // Only the start padding changes; the top, right and bottom padding are kept as
                // they were.
                it.setPadding(startPadding, it.paddingTop, it.paddingRight, it.paddingBottom)
            }
        } else if (item.isTrial) {
            ViewUtils.setVisible(newIcon, false)
            ViewUtils.setVisible(newLockedIcon, false)
            ViewUtils.setVisible(lockedIcon, false)
            ViewUtils.setVisible(trialStandaloneIcon, item.isTrial)
        }

        // Old listeners are cleared before new ones are set; the focus change listener stays
        // cleared.
        itemView.setOnLongClickListener(null)
        itemView.onFocusChangeListener = null
        itemView.setOnClickListener(null)
        itemView.isSelected = item.isSelected
        // On tablets the selected tile also requests focus; on other devices only the selected
        // state is set.
        if (Devices.isTablet()) {
            if (item.isSelected) {
                itemView.isSelected = true
                itemView.requestFocus()
            }
        }
        itemView.isActivated = item.isCurrent

        // layoutPosition is read when the click happens, not at bind time, so a row that has moved
        // reports its current position.
        itemView.setOnLongClickListener {
            model.onItemLongClick(layoutPosition, item)
        }
        itemView.setOnClickListener {
            model.onItemClick(layoutPosition, item)
        }

        pictureView.clipToOutline = true

        // The bottom-right container shows when either marker applies, and each icon follows its
        // own flag.
        val showInfo_ = item.hasNightView || item.hasWater
        ViewUtils.setVisible(bottomRightContainer, showInfo_)
        ViewUtils.setVisible(nightIcon, item.hasNightView)
        ViewUtils.setVisible(waterIcon, item.hasWater)
        ViewUtils.setVisible(footerView, item.time != null)
        // The time goes through toLong and is shown as a full date-time string. A null time hides
        // the footer and leaves its old text untouched.
        val time_ = item.time
        if (time_ != null) {
            footerTextView.text = TimeFormat.getFullDateTimeString(time_.toLong())
        }
    }

    /**
     * Only stored here; the drawable reaches the lock badge on the next bind of a locked app item.
     */
    fun setPlaceholder(placeholder: Drawable?) {
        this.placeholder = placeholder
    }

    /**
     * The lock badge's drawable under the name the organizer calls.
     */
    fun setLockIcon(icon: Drawable?) = setPlaceholder(icon)
}
