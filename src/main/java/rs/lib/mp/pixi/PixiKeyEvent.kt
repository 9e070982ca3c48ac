/*
 * Holds the key code, modifiers and timestamp of a keyboard event, while each subclass reports the
 * key action.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * Keyboard event.
 */
abstract class PixiKeyEvent(
    private val keyCode: Int,
    private val modifiers: Int,
    private val timestamp: Long,
) : Event("RsKeyEvent") {

    fun getKeyCode(): Int = keyCode

    fun getModifiers(): Int = modifiers

    abstract fun getKeyAction(): Int

    companion object
}
