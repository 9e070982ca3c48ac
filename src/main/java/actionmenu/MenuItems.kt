/*
 * Adds action-mode items to an Android Menu, taking each item's title, icon and initial visibility
 * from ActionModeState and MenuIcons. The two add methods differ only in the icon color argument
 * and in whether the item is pinned to the bar or sent to the overflow. Both use group 0 and order
 * 1.
 */
package actionmenu

import android.annotation.SuppressLint
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import app.pritavan.ActionModeState
import app.res.DimenIds
import androidutils.IconLoader

object MenuItems {

    @SuppressLint("RestrictedApi")
    fun showOptionalIcons(menu: Menu) {
        // Only MenuBuilder offers setOptionalIconsVisible, so other Menu implementations are left
        // as they are.
        if (menu !is MenuBuilder) return
        menu.setOptionalIconsVisible(true)
    }

    fun addAlwaysShownItem(context: Context, menu: Menu, actionModeState: ActionModeState, itemId: Int): MenuItem {
        val menuItem = menu.add(0, itemId, 1, actionModeState.itemFor(itemId).title)
        // Unlike the overflow variant, this icon gets a fixed color argument rather than one
        // resolved from resources.
        menuItem.icon = IconLoader.load(context, MenuIcons.iconFor(itemId), -0x1)
        // Visibility is read once here, so later changes to the state don't reach the item unless
        // the caller updates it.
        menuItem.isVisible = actionModeState.visibility.isShown(itemId)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return menuItem
    }

    fun addNeverShownItem(context: Context, menu: Menu, actionModeState: ActionModeState, itemId: Int): MenuItem {
        val menuItem = menu.add(0, itemId, 1, actionModeState.itemFor(itemId).title)
        menuItem.icon = IconLoader.load(context, MenuIcons.iconFor(itemId), ContextCompat.getColor(context, DimenIds.firstResId))
        menuItem.isVisible = actionModeState.visibility.isShown(itemId)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return menuItem
    }
}
