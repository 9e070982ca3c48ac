/*
 * Shows a focusable, interactive button labelled with the translated "Set as Home" text, and hides
 * it whenever the current location is already home. Visibility is computed when the button joins
 * the stage and again on each location change. The location listener exists only between stage-add
 * and stage-remove. The location is re-read through the view's location holder on every access.
 */
package app.hud

import app.locale.Localizer
import app.ui.Button2
import app.ui.scheme.BaseLandscapeView
import rs.lib.mp.event.Event
import yo.lib.mp.model.location.Location

class SetHomeButton(private val view: BaseLandscapeView) : Button2() {
    init {
        setInteractive(true)
        setFocusEnabled(true)
        name = "tv-button"
        init()

        ensureLabel().setText(Localizer.translate("Set as Home"))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Visibility is refreshed before subscribing, so a change made while the button was off
        // stage still shows up at once.
        updateVisibility()
        location.onChange.add(::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        location.onChange.remove(::onLocationChange)
    }

    private fun onLocationChange(e: Event) {
        updateVisibility()
    }

    private fun updateVisibility() {
        isVisible = !location.isHome
    }

    val location: Location
        get() = view.locationHolder.location
}
