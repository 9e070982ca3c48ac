/*
 * Shows the precipitation probability on the HUD as a non-interactive pair of buttons, a label and
 * a percentage value, wrapped in a skinned container. The init block builds the views and
 * subscribes to the moment model's change event. Every change then runs updateChance, which
 * decides visibility and rewrites both texts. The subscription lasts until removeListener is
 * called, so an owner that drops this object must call it to stop further updates.
 */
package app.hud

import app.common.DebugFlags
import app.ui.Button2
import ui.scroll.DebugContainer
import ui.scroll.SkinnedContainer
import layout.DebugLayout
import app.locale.Localizer
import util.NumberUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener

class PrecipitationChance(private val screen: HudScreen) {
    val chanceView: SkinnedContainer
    private val changeListener: EventListener<DeltaEvent>
    private val labelButton: Button2
    private val valueButton: Button2

    init {
        // Created before the views are built so the same instance can later be passed to both add
        // and remove on the moment model's onChange.
        changeListener = EventListener<DeltaEvent> { updateChance() }
        val sceneView = screen.requireStage().uiManager
        val scale = sceneView.dpiScale
        val tics = checkNotNull(sceneView.skinStyles)
        val container = DebugContainer(DebugLayout())
        labelButton = Button2().also {
            it.name = "yo-transparent-button"
            it.setInteractive(false)
            it.init()
            it.setMinWidth(0f)
            it.ensureLabel().setStyle(tics.smallFontStyle)
            container.addChild(it)
        }
        valueButton = Button2().also {
            it.name = "yo-transparent-button"
            it.init()
            it.setMinWidth(0f)
            it.setMinHeight(0f)
            it.ensureLabel().setStyle(tics.smallFontStyle)
            container.addChild(it)
        }

        chanceView = SkinnedContainer(container)
        chanceView.name = "precipitationChance"
        chanceView.setInteractive(false)
        chanceView.setVisible(false)
        // The gap is scaled by the stage's dpi scale, so a scale of 2 gives 8 pixels on each side.
        val gap = 4f * scale
        chanceView.leftOffset = gap
        chanceView.rightOffset = gap
        screen.view.locationHolder.momentModel.onChange.add(changeListener)
        chanceView.setVisible(false)
        // Runs once immediately so the view matches the current weather without waiting for the
        // first change event.
        updateChance()
    }

    private fun updateChance() {
        val view = screen.view
        val precipitation = view.locationHolder.momentModel.weather.sky.precipitation
        // NaN means there is no precipitation, and the visibility check below reads it that way.
        val chance = when {
            precipitation.have() -> precipitation.probability
            else -> Float.NaN
        }
        // Any one of these can hide the view: no precipitation, either debug flag, a pending live
        // transition, or a display mode other than 0.
        var visible = !chance.isNaN() && !DebugFlags.hideHud && !DebugFlags.cleanScreen
        if (view.locationHolder.momentModel.momentController.isLiveTransitionPending) {
            visible = false
        }
        if (screen.displayMode != 0) {
            visible = false
        }
        // The screen is invalidated only when visibility actually flips, not on every model
        // change.
        if (chanceView.isVisible != visible) {
            chanceView.setVisible(visible)
            screen.invalidate()
        }
        // Texts are left stale while hidden and refreshed on the next update that makes the view
        // visible.
        if (!visible) return
        val mode = precipitation.mode
        val precipitationChance = when (mode) {
            "rain", "snowAndRain" -> Localizer.translate("Rain chance")
            "snow" -> Localizer.translate("Snow chance")
            else -> Localizer.translate("Precipitation chance")
        }
        labelButton.setText(precipitationChance)
        // A probability of 0.35 is passed as 35 to NumberUtils.format, then a percent sign is
        // appended.
        val valueText = NumberUtils.format(chance * 100) + "%"
        valueButton.setText(valueText)
    }

    fun removeListener() {
        screen.view.locationHolder.momentModel.onChange.remove(changeListener)
    }

    fun refresh() {
        updateChance()
    }
}
