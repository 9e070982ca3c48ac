package viewholders

import android.view.View
import organizerview.LandscapeItemViewHolderBase

/**
 * A landscape tile inside a category row.
 */
abstract class BaseLandscapeViewHolder(itemView: View) : LandscapeItemViewHolderBase(itemView)
