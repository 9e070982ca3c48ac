/*
 * Element subtype adding an isActive flag that defaults to true; the other model items extend it.
 */
package app.model

open class Item(id: String) : Element(id) {
    var isActive = true
}
