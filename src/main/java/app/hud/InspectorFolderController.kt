package app.hud

import app.common.ValueHolder
import app.indicator.TemperatureIndicator
import app.interpolation.Animation2
import app.interpolation.AnimationListener
import app.interpolation.Tween
import app.weather.widget.WeatherInspector
import inspector.SheetView

/**
 * The weather inspector's folder on the HUD: a sheet that shows either the small temperature
 * indicator or the full inspector. A switch between the two can follow the user's hand
 * (startTransition, applyProgress, completeTransition) or run by itself (animateTo).
 */
class InspectorFolderController(
    private val screen: HudScreen,
    val inspector: WeatherInspector,
    val temperatureIndicator: TemperatureIndicator
) {
    val folder = SheetView(inspector, temperatureIndicator)
    private var active = false
    private var progress = 0f
    private var tween: Tween? = null

    val infoButton: SheetView
        get() = folder

    fun isActive(): Boolean = active

    fun getSheet(): SheetView = folder

    fun getProgress(): Float = progress

    fun startTransition(animate: Boolean) {
        active = true
        progress = if (folder.isFullViewSelected) 1f else 0f
        if (!animate) applyProgress(progress)
    }

    fun applyProgress(value: Float) {
        progress = value
        folder.setProgress(value)
    }

    /**
     * Ends the switch where its progress stands: the full inspector from halfway on.
     */
    fun completeTransition() {
        active = false
        folder.switchView(progress >= 0.5f)
    }

    fun animateTo(expand: Boolean) {
        val tween = tween ?: Tween(object : ValueHolder<Float>() {
            override fun read(): Float = progress

            override fun write(value: Float) {
                applyProgress(value)
            }
        }).also {
            it.setDuration(300)
            it.addListener(object : AnimationListener() {
                override fun onAnimationEnd(animation: Animation2) {
                    completeTransition()
                }
            })
            this.tween = it
        }
        if (tween.isRunning()) tween.cancel()
        tween.setTarget(if (expand) 1f else 0f)
        tween.start()
    }

    fun update() {
        folder.isVisible = screen.displayMode != 2
    }

    fun dispose() {
        tween?.cancel()
        folder.dispose()
    }
}
