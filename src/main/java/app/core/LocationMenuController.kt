/*
 * Shows a popup menu anchored to a view with four fixed items. Each item's visibility, title and
 * icon follow a list of view models matched by id. A click publishes the item's position through
 * selectedItem. Dismissal, whether by the user or by hide, clears the selection, resets the open
 * state and dispatches dismissEvent; after that, show can be called again.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import app.log.Logger
import yo.app.R

class LocationMenuController {

    // item position in the menu and its icon
    private val menuItems: List<ItemSpec> = listOf(
        ItemSpec(0, R.drawable.ic_first_item),
        ItemSpec(1, R.drawable.ic_second_item),
        ItemSpec(2, R.drawable.ic_third_item),
        ItemSpec(3, R.drawable.ic_fourth_item),
    )

    val dismissEvent = Signal<Any>()
    /**
     * Position 0–3 of the last clicked item; null before any click and after dismissal or
     * clearSelection.
     */
    @JvmField
    val selectedItem = ValueSignal<Int?>(null)

    private var popupMenu: MenuPopupHelper? = null
    private var shown = false

    @SuppressLint("RestrictedApi")
    fun show(
        activity: Activity,
        anchor: View,
        menuViewModel: List<MenuItemViewModel>
    ) {
        // Returns quietly while a popup is open; onDismiss is what clears this state.
        if (popupMenu != null) return
        if (shown) error("Already shown")

        val popupMenu = PopupMenu(activity, anchor).apply {
            inflate(R.menu.location_menu)
        }

        val menu = popupMenu.menu

        // itemId is both the menu index and the view model id, so view model ids must be positions
        // 0–3; items with no matching view model are hidden.
        menuItems.forEach { spec ->
            val e = menuViewModel.firstOrNull { it.id == spec.itemId }
            menu.getItem(spec.itemId).apply {
                isVisible = e != null
                if (e != null) {
                    title = e.name
                    icon = ContextCompat.getDrawable(activity, spec.iconRes)
                }
            }
        }
        // An empty list shows nothing and leaves the open state unset, so a later show call still
        // works.
        if (menuViewModel.isEmpty()) {
            return
        }

        popupMenu.setOnMenuItemClickListener {
            onMenuItemClick(it)
        }

        // Wrapped in MenuPopupHelper, a restricted API, so that icons can be forced to show.
        val menuBuilder = popupMenu.menu as MenuBuilder
        val menuHelper = MenuPopupHelper(activity, menuBuilder, anchor)
        menuHelper.apply {
            setForceShowIcon(true)
            setOnDismissListener { this@LocationMenuController.onDismiss() }
            show()
        }
        this.popupMenu = menuHelper
        shown = true
    }

    @SuppressLint("RestrictedApi")
    fun hide() {
        popupMenu?.dismiss()
    }

    fun clearSelection() {
        selectedItem.value = null
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        val pos = positionOf(item.itemId)
        selectedItem.value = pos
        return true
    }

    /**
     * Clears the selection before dispatching, so dismissEvent listeners see null.
     */
    private fun onDismiss() {
        Logger.info("LocationMenuController", "onDismiss")
        selectedItem.value = null
        shown = false
        popupMenu = null
        dismissEvent.dispatch()
    }

    // maps a menu item id to its position in the menu
    private fun positionOf(itemId: Int): Int = when {
        itemId == R.id.first_item -> 0
        itemId == R.id.second_item -> 1
        itemId == R.id.third_item -> 2
        itemId == R.id.fourth_item -> 3
        else -> throw IllegalArgumentException("Invalid arg $itemId")
    }

    private class ItemSpec(val itemId: Int, val iconRes: Int)
}
