/*
 * Leanback card that inflates its own layout and maps a CardItem's landscape flags onto the
 * visibility of its badges, title and download count. bind depends on step order: general
 * visibility is set first, the trial rule then overrides the locked icon, and selection is applied
 * last so it wins over both. hasBottomSection is gathered during bind, and setActivated reads it
 * to show the bottom area only on an activated card. Child views are looked up by id on every
 * access.
 */
package app.tv

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import java.text.NumberFormat
import app.landscape.organizer.CardItem
import views.setVisible
import yo.app.R

class OrganizerItemView(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseCardView(ctx, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(ctx).inflate(R.layout.tv_landscape_organizer_landscape_item, this)
    }

    init {
        // Lets the card take focus even in touch mode.
        this.isFocusableInTouchMode = true
    }

    var hasBottomSection = false

    fun bind(item: CardItem) {
        val landscape = item.landscapeItem
        // Only ever ORed to true, so once a native or downloads-bearing landscape has been bound,
        // later binds on the same view keep the bottom section enabled.
        hasBottomSection = hasBottomSection or landscape.isNative
        hasBottomSection = hasBottomSection or (landscape.downloads != null)

        if (landscape.isNative) {
            title.text = landscape.title
        }

        titleImage.setVisible(landscape.isTrial)
        val isSelected = landscape.isSelected
        // The container is shown if any of its three badges might apply; the icons inside are
        // sorted out below.
        lockedContainer.setVisible(landscape.isLocked || landscape.isTrial || isSelected)
        lockedIcon.setVisible(landscape.isLocked)

        selectedIcon.setVisible(false)

        trialIcon.setVisible(landscape.isTrial)
        // A trial badge replaces the locked icon.
        if (landscape.isTrial) {
            lockedIcon.setVisible(false)
        }

        // A download count takes the title's place. For example, 12345 is formatted with the
        // default locale, giving "12,345" in US English.
        downloadsContainer.setVisible(landscape.downloads != null)
        title.setVisible(landscape.downloads == null)
        landscape.downloads?.let {
            val downloads = it.toLong()
            title.setVisible(false)
            downloadsCount.text = NumberFormat.getInstance().format(downloads)
        }

        nightContainer.setVisible(landscape.hasNightView)

        // Selection is applied last so it overrides the locked and trial badges, leaving only the
        // selected icon visible.
        if (isSelected) {
            lockedContainer.setVisible(true)
            lockedIcon.setVisible(false)
            selectedIcon.setVisible(true)
            trialIcon.setVisible(false)
        }
    }

    /**
     * Each lookup throws if the inflated layout lacks the id.
     */
    val image: ImageView get() = findViewById<ImageView>(R.id.image)!!

    private val nightContainer get() = findViewById<ViewGroup>(R.id.night_container)!!

    private val lockedContainer get() = findViewById<ViewGroup>(R.id.locked_container)!!

    private val selectedIcon get() = lockedContainer.findViewById<View>(R.id.selected)!!

    private val lockedIcon get() = lockedContainer.findViewById<View>(R.id.iv_locked)!!

    private val trialIcon get() = lockedContainer.findViewById<View>(R.id.trial)!!

    private val bottomContainer get() = findViewById<ViewGroup>(R.id.bottom_container)!!

    private val titleContainer get() = bottomContainer.findViewById<LinearLayout>(R.id.title_container)!!

    /**
     * R.id.image also names the top image, so this lookup is scoped to titleContainer to pick the
     * title badge.
     */
    private val titleImage get() = titleContainer.findViewById<ImageView>(R.id.image)!!

    private val title get() = titleContainer.findViewById<TextView>(R.id.text)!!

    private val downloadsContainer get() = bottomContainer.findViewById<ViewGroup>(R.id.downloads_container)!!

    /**
     * R.id.text also names the title view, so the lookup is scoped to downloadsContainer.
     */
    private val downloadsCount get() = downloadsContainer.findViewById<TextView>(R.id.text)!!

    /**
     * Shows the bottom area only while the card is activated and a bound landscape asked for it.
     */
    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        bottomContainer.setVisible(hasBottomSection && activated)
    }
}
