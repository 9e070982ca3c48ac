/*
 * An image button that toggles between play and pause. Each click dispatches the signal for the
 * state it currently shows, then flips to the other state and swaps the icon. The state starts at
 * ACTION_PLAY. Calling setActionState from outside changes the icon without dispatching anything.
 * onPlay and onPause return the same signals as playSignal and pauseSignal, and detaching clears
 * all listeners from both.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import rs.lib.mp.event.Signal
import yo.app.R

class RadarPlayButton @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
    defStyle: Int = 0
): AppCompatImageButton(context, attributes, defStyle) {

    val playSignal = Signal<Any?>()
    val pauseSignal = Signal<Any?>()

    val onPlay: Signal<Any?>
        get() = playSignal

    val onPause: Signal<Any?>
        get() = pauseSignal

    private var actionState = ActionState.ACTION_PLAY

    init {
        setOnClickListener { handleClick(it) }
        // Applies the starting state's icon so the play drawable shows before the first click.
        setActionState(actionState)
    }

    private fun handleClick(v: View?) {
        dispatchAction(actionState)
    }

    private fun dispatchAction(action: ActionState) {
        when(action) {
            ActionState.ACTION_PAUSE -> {
                pauseSignal.dispatch()
                setActionState(ActionState.ACTION_PLAY)
            }
            ActionState.ACTION_PLAY -> {
                playSignal.dispatch()
                setActionState(ActionState.ACTION_PAUSE)
            }
        }
    }

    fun disable() {
        // Halves the alpha along with disabling, so the button also looks inactive.
        alpha = 0.5f
        isEnabled = false
    }

    fun enable() {
        alpha = 1f
        isEnabled = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playSignal.removeAll()
        pauseSignal.removeAll()
    }

    fun setActionState(action: ActionState) {
        actionState = action
        val resId = when(actionState) {
            ActionState.ACTION_PAUSE -> R.drawable.ic_pause_circle_outline_white_v
            ActionState.ACTION_PLAY -> R.drawable.ic_play_circle_outline_white_v
        }
        setImageResource(resId)
    }

    enum class ActionState {
        ACTION_PLAY, ACTION_PAUSE
    }
}
