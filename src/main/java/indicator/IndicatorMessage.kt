package indicator

import app.common.ValueHolder
import app.interpolation.Animation2
import app.interpolation.AnimationListener
import app.interpolation.Tween
import app.ui.SkinStyles
import font.FontStyleFactory
import font.TextField
import rs.lib.mp.pixi.DisplayContainer

/**
 * A short message over a screen (the game's "Start", "Game Over", scores): its text shows centred
 * on the message's x and y, then grows by the speed while it fades out over the duration, and
 * removes itself.
 */
class IndicatorMessage(styles: SkinStyles, private val screen: DisplayContainer) : DisplayContainer() {
    val textField: TextField = FontStyleFactory.create(styles.mediumFontStyle)

    /** How long the message shows, in ms. */
    var duration = 1000L

    private var speed = 1f
    private var progress = 0f

    private val tween = Tween(object : ValueHolder<Float>() {
        override fun read(): Float = progress

        override fun write(value: Float) {
            progress = value
            update()
        }
    })

    init {
        addChild(textField)
        tween.addListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation2) {
                parent?.removeChild(this@IndicatorMessage)
            }
        })
    }

    /** How much the message grows while it shows: the scale goes from 1 to 1 + speed / 10. */
    fun setSpeed(value: Float) {
        speed = value
    }

    fun show() {
        progress = 0f
        screen.addChild(this)
        update()
        tween.setDuration(duration)
        tween.setTarget(1f)
        tween.start()
    }

    private fun update() {
        textField.pivotX = textField.width / 2f
        textField.pivotY = textField.height / 2f
        textField.setScale(1f + speed / 10f * progress)
        textField.alpha = 1f - progress
    }
}
