package suggest

import android.app.Activity
import android.view.View
import android.widget.PopupMenu
import app.core.MenuItemViewModel
import rs.lib.mp.event.Signal

/**
 * The pop-up menu of a search row: opened at the row's anchor view with the row's menu items;
 * itemSelected carries the index of the chosen item.
 */
class SuggestionTracker {
    val openSignal = Signal<Any?>()
    val itemSelected = Signal<Int>()
    private var popup: PopupMenu? = null

    fun open(activity: Activity, anchor: View, items: List<MenuItemViewModel>) {
        hide()
        val menu = PopupMenu(activity, anchor)
        items.forEachIndexed { i, item -> menu.menu.add(0, i, i, item.name) }
        menu.setOnMenuItemClickListener {
            itemSelected.dispatch(it.itemId)
            true
        }
        menu.setOnDismissListener { if (popup === menu) popup = null }
        popup = menu
        openSignal.dispatch(null)
        menu.show()
    }

    fun hide() {
        popup?.dismiss()
        popup = null
    }

    /** Drops the selection listeners of the menus opened so far. */
    fun clearSelection() {
        itemSelected.removeAll()
    }
}
