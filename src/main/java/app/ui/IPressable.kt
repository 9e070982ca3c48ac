package app.ui

/**
 * A skin or panel that shows whether the control holding it is pressed.
 */
interface IPressable {
    fun setPressed(pressed: Boolean)
}
