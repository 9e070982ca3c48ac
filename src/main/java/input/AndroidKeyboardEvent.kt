package input

import android.view.KeyEvent
import rs.lib.mp.pixi.PixiKeyEvent

/**
 * A key press as the stage takes it: the Android key event with the time it came in.
 */
class AndroidKeyboardEvent(event: KeyEvent, time: Long) :
    PixiKeyEvent(event.keyCode, event.metaState, time) {

    private val keyEvent: KeyEvent = event

    override fun getKeyAction(): Int = keyEvent.action
}
