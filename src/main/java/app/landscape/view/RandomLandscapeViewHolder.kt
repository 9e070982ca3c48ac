/*
 * Shows the category's first item as a square random-landscape row of view type 5. bind sets the
 * selection state, the click handling and the localized texts. It then measures the ratio frame
 * and sizes the icon and the picture card as an h by h square. The icon shows a locally built
 * square thumbnail first, and a cropped picture from Picasso once it loads on a background
 * dispatcher. The thumbnail is built once per holder, at the size of the first bind, and reused
 * after that.
 */
package app.landscape.view

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.dialogs.getBitmapSafe
import app.pritavan.CategoryItem
import app.res.DimenRes
import app.res.ServerInfoDrawables
import app.res.ServerInfoIds
import com.squareup.picasso.Picasso
import app.locale.Localizer
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import transform.CropTransformation
import viewholders.BaseViewHolder
import views.ViewUtils

class RandomLandscapeViewHolder(
    itemView: View,
    private val callback: LandscapeClickListener
) : BaseViewHolder(itemView) {

    private val context
        get() = itemView.context

    private val propertiesView
        get() = itemView.findViewById<View>(ServerInfoIds.properties)!!

    private val titleView
        get() = itemView.findViewById<TextView>(ServerInfoIds.title)!!

    private val summaryView
        get() = itemView.findViewById<TextView>(ServerInfoIds.summary)!!

    private val newIcon
        get() = itemView.findViewById<View>(ServerInfoIds.iv_new)!!

    private val icon
        get() = itemView.findViewById<ImageView>(ServerInfoIds.icon)!!

    private var thumbnail: Drawable? = null

    override val viewType = 5

    @SuppressLint("ObsoleteSdkInt")
    override fun bind(row: Int, categoryViewItem: CategoryItem) {
        // Only the first item is used, so an empty items collection throws here.
        val item = categoryViewItem.items[0]

        val ratioFrame = itemView.findViewById<View>(ServerInfoIds.ratio_frame)!!
        ViewUtils.setVisible(propertiesView, item.isSelected)

        val pictureCard = itemView.findViewById<View>(ServerInfoIds.picture_card)!!
        pictureCard.isSelected = item.isSelected

        itemView.findViewById<View>(ServerInfoIds.selection_frame)!!.isSelected = item.isSelected

        itemView.setOnClickListener {
            callback.onLandscapeClick(layoutPosition, item)
        }

        titleView.text = Localizer.localize("Random landscape")
        summaryView.text = Localizer.localize("New landscape every day")

        newIcon.visibility = if (categoryViewItem.isNew) View.VISIBLE else View.GONE

        var h: Int

        h = itemView.resources.getDimensionPixelSize(DimenRes.random_icon_size)

        // The icon and the picture card take the measured height of the ratio frame
        ratioFrame.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // With unspecified measure specs, the frame reports the height its content asks for, not a
        // height the parent would impose.
        h = ratioFrame.measuredHeight

        val lp = icon.layoutParams
        lp.height = h
        lp.width = h
        icon.layoutParams = lp

        // New FrameLayout params replace the card's existing params, so any margins or gravity
        // they carried are dropped.
        val frameLp = FrameLayout.LayoutParams(h, h)
        pictureCard.layoutParams = frameLp

        val thumbnail = getThumbnail(h)

        // The random_crop_width dimension in pixels, handed to CropTransformation together with
        // Side.LEFT.
        val text_width = getResources().getDimensionPixelSize(DimenRes.random_crop_width)

        // Shows the bundled thumbnail first, then the cropped picture loaded off the main thread
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // The thumbnail is set first on the main thread. The blocking Picasso load runs on
        // Dispatchers.Default through getBitmapSafe, and the result is applied back on Main.
        scope.launch {
            icon.setImageDrawable(thumbnail)
            val bitmap = withContext(Dispatchers.Default) {
                getBitmapSafe(Picasso.get().load(item.thumbnailUrl)
                    .transform(
                        CropTransformation(text_width, 0, CropTransformation.Side.LEFT)
                    )
                    .centerCrop()
                    .resize(h, h))
            }
            // A null bitmap from getBitmapSafe leaves the bundled thumbnail showing.
            if (bitmap != null) {
                icon.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Scales the bundled bitmap to height h, keeping its aspect ratio, then cuts an h by h square
     * from the middle. Example: a 300 by 200 source with h 100 scales by 0.5 to 150 by 100, and
     * the square is cut starting at x 25. Once cached, the drawable is returned for any later h.
     */
    private fun getThumbnail(h: Int): Drawable {
        if (thumbnail == null) {
            val thumb = ContextCompat.getDrawable(itemView.context, ServerInfoDrawables.random_thumbnail) as BitmapDrawable
            val thumbBitmap = thumb.bitmap
            val ratio = h.toFloat() / thumbBitmap.height
            val bmp = Bitmap.createScaledBitmap(thumbBitmap, (thumbBitmap.width * ratio).roundToInt(), h, true)
            // Square center crop of the scaled bitmap
            val bitmap = if (bmp.width > h) {
                Bitmap.createBitmap(bmp, (bmp.width - h) / 2, 0, h, h)
            } else {
                Bitmap.createBitmap(bmp, 0, (bmp.height - h) / 2, h, h)
            }
            bmp.recycle()
            thumbnail = BitmapDrawable(getResources(), bitmap)
        }
        return checkNotNull(thumbnail)
    }

    private fun getResources(): Resources {
        return context.resources
    }
}
