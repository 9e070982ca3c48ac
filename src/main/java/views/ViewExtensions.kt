package views

import android.view.LayoutInflater
import android.view.View

/** Shows the view, or removes it from the layout (GONE). */
fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)

/** Shows the view, or hides it keeping its room (INVISIBLE). */
fun View.setVisibleOrInvisible(visible: Boolean) = ViewUtils.setVisibleOrInvisible(this, visible)

/** An inflater in the view's context. */
fun View.getInflater(): LayoutInflater = LayoutInflater.from(context)

/** The drawable of the given resource id, in the view's context (its theme). */
fun View.drawableFor(id: Int): android.graphics.drawable.Drawable? = context.getDrawable(id)
