package views

import android.view.View

/** Shows the view, or removes it from the layout (GONE). */
fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)

/** The drawable of the given resource id, in the view's context (its theme). */
fun View.drawableFor(id: Int): android.graphics.drawable.Drawable? = context.getDrawable(id)
