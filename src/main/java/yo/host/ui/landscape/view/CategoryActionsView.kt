/*
 * A FrameLayout that inflates a row of category action buttons and, once bound to a CategoryItem
 * and listener, shows the restore and add buttons according to the item's flags. bind must run
 * before updateVisibility, because categoryItem is lateinit and is only set there. Restore clicks
 * call onPrimaryAction and add clicks call onSecondaryAction. The button properties look up their
 * views on every access, so after rebuild they find the new views, but those views have no labels
 * or listeners until bind runs again. Detaching from the window calls release, which clears the
 * listener and dismissAction.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import app.locale.Localizer
import landscapeview.CategoryActionsListener
import yo.app.R
import app.pritavan.CategoryItem
import views.ViewUtils

class CategoryActionsView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defaultStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defaultStyleAttr) {

  var dismissAction: (() -> Unit)? = null

  private var categoryIndex = -1
  private lateinit var categoryItem: CategoryItem
  private var callback: CategoryActionsListener? = null

  init {
    inflateLayout()
  }

  private fun onRestoreClick(callback: CategoryActionsListener, view: View) {
    callback.onPrimaryAction()
  }

  private fun onAddClick(callback: CategoryActionsListener, view: View) {
    callback.onSecondaryAction()
  }

  private fun inflateLayout() {
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    layoutInflater.inflate(R.layout.category_actions_view, this, true)
  }

  private fun updateVisibility() {
    // When add is offered, a hidden restore button stays INVISIBLE and keeps its space in the
    // layout; otherwise it is GONE. For example, canRestore=false and canAdd=true leaves find
    // INVISIBLE and add visible.
    val globalVisibility = if (categoryItem.canAdd){
      View.INVISIBLE
    } else {
      View.GONE
    }
    find.visibility = if (categoryItem.canRestore) {
      View.VISIBLE
    } else {
      globalVisibility
    }
    ViewUtils.setVisible(add, categoryItem.canAdd)
  }

  fun bind(index: Int, categoryItem: CategoryItem, callback: CategoryActionsListener) {
    this.categoryIndex = index
    this.categoryItem = categoryItem
    this.callback = callback
    // The divider is reset on each bind and shown at the end only when both flags are true. The
    // layout may lack it, so it is reached through a nullable lookup.
    categoryButtonsDivider?.visibility = View.GONE
    updateVisibility()
    find.setOnClickListener { v -> onRestoreClick(callback, v) }
    find.text = Localizer.translate("Restore") + "..."
    find.icon = ContextCompat.getDrawable(context, R.drawable.ic_restore)
    add.setOnClickListener { v -> onAddClick(callback, v) }
    add.text = Localizer.translate("Add") + "..."
    add.icon = ContextCompat.getDrawable(context, R.drawable.ic_add)
    if (categoryItem.canAdd && categoryItem.canRestore) {
      categoryButtonsDivider?.visibility = View.VISIBLE
    }
  }

  fun rebuild() {
    removeAllViews()
    inflateLayout()
  }

  fun release() {
    dismissAction = null
    callback = null
  }

  override fun onDetachedFromWindow() {
    release()
    super.onDetachedFromWindow()
  }

  /**
   * Looked up on each access and asserted non-null, so the inflated layout must contain
   * add_button.
   */
  private val add: MaterialButton
    get() = findViewById<MaterialButton>(R.id.add_button)!!

  private val categoryButtonsDivider: View?
    get() = findViewById<View>(R.id.category_buttons_divider)

  private val find: MaterialButton
    get() = findViewById<MaterialButton>(R.id.find_button)!!

  val edit: MaterialButton
    get() = findViewById<MaterialButton>(R.id.edit_button)!!
}
