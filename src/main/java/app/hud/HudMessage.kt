package app.hud

import app.common.ValueHolder
import app.interpolation.Animation2
import app.interpolation.AnimationListener
import app.interpolation.Tween
import app.ui.UiManager
import font.FontStyleFactory
import font.TextField
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer

/**
 * A message floating over the HUD: the text shows centred on centerX with its top at topY, then
 * grows from startScale to finishScale while fading out over the duration, and removes itself.
 * onHide fires when the fade starts, onFinish when the message is gone.
 */
class HudMessage(uiManager: UiManager, private val screen: HudScreen) : DisplayContainer() {
    val onHide = Signal<Any?>()
    val onFinish = Signal<Any?>()
    val textField: TextField = FontStyleFactory.create(checkNotNull(uiManager.skinStyles).mediumFontStyle)
    private var centerX = 0f
    private var topY = 0f
    private var align = 1
    private var startScale = 1f
    private var finishScale = 1f
    private var duration = 1000L
    private var progress = 0f

    private val tween = Tween(object : ValueHolder<Float>() {
        override fun read(): Float = progress

        override fun write(value: Float) {
            progress = value
            apply()
        }
    })

    init {
        addChild(textField)
        tween.addListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation2) {
                parent?.removeChild(this@HudMessage)
                onFinish.dispatch(null)
            }
        })
    }

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun setTopY(value: Float) {
        topY = value
    }

    /**
     * 1 centres the text lines, 0 keeps them at the left.
     */
    fun setAlign(value: Int) {
        align = value
        textField.alignment = value
    }

    fun setStartScale(value: Float) {
        startScale = value
    }

    fun setFinishScale(value: Float) {
        finishScale = value
    }

    fun setDuration(ms: Int) {
        duration = ms.toLong()
    }

    fun play() {
        progress = 0f
        screen.addChild(this)
        apply()
        onHide.dispatch(null)
        tween.setDuration(duration)
        tween.setTarget(1f)
        tween.start()
    }

    private fun apply() {
        val scale = startScale + (finishScale - startScale) * progress
        setScale(scale)
        textField.alpha = 1f - progress
        setX(centerX - textField.width * scale / 2f)
        setY(topY)
    }
}
