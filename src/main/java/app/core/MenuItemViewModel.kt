/*
 * Pairs a menu item's position id with the name shown as its title.
 */
package app.core

class MenuItemViewModel(
    val id: Int,
    val name: String,
) {
}
