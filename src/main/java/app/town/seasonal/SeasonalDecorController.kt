/*
 * Decides whether the winter snowman and the garlands are shown, and reports each change through
 * its own signal. The constructor subscribes to the context's change events and computes both
 * flags once. After that, the flags are recomputed only when a location or season change arrives
 * or when updateVisibility is called directly; dispose unsubscribes. Both flags start false, so
 * the first computation signals only a flag that turns true.
 */
package app.town.seasonal

import app.sound.TimeFormat
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

class SeasonalDecorController(private val context: LandscapeContext) {
    val snowmanVisibleChanged = Signal<Any>()
    val garlandsVisibleChanged = Signal<Any>()
    private var snowmanVisible = false
    private var garlandsVisible = false

    private val landscapeListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            val delta = e!!.delta as LandscapeContextDelta
            if (delta.locationChanged || delta.seasonChanged) updateVisibility()
        }
    }

    init {
        context.onChange.addListener(landscapeListener)
        updateVisibility()
    }

    fun dispose() {
        context.onChange.removeListener(landscapeListener)
    }

    fun isSnowmanVisible() = snowmanVisible
    fun isGarlandsVisible() = garlandsVisible

    fun updateVisibility() {
        // Without location info, both flags keep their previous values and no signal fires.
        if (context.getLocation().info == null) return
        val seasonsEnabled = context.isSeasonsEnabled()
        val now = context.moment.getTimeMs()
        val desired = SeasonDates
        val garlandsEnd = if (checkNotNull(context.getLocation().info).isCis) desired.cisGarlandsEnd() else desired.garlandsEnd()
        val seasonStart = desired.seasonStart()
        // daysBetween is zero or more when now is on or after the start day, and zero or less
        // when now is on or before the end day.
        val afterSeasonStart = 0 <= TimeFormat.daysBetween(now, seasonStart)
        val beforeGarlandsEnd = TimeFormat.daysBetween(now, garlandsEnd) <= 0
        val beforeSnowmanEnd = TimeFormat.daysBetween(now, desired.snowmanEnd()) <= 0
        val winterVisible = context.day.seasonId == "winter"
        // Because of the OR, a date fails only when it is both before the start day and after the
        // end day. The snowman also needs the winter season.
        var visible = seasonsEnabled && winterVisible && (afterSeasonStart || beforeSnowmanEnd)
        if (forceVisible) visible = true
        if (snowmanVisible != visible) {
            snowmanVisible = visible
            val e = Event("snowmanVisibleChange")
            snowmanVisibleChanged.dispatch(e)
        }
        // Garlands ignore the season id and use whichever end day, cis or other, was chosen above.
        visible = seasonsEnabled && (afterSeasonStart || beforeGarlandsEnd)
        if (forceVisible) visible = true
        if (garlandsVisible != visible) {
            garlandsVisible = visible
            val e = Event("garlandsVisibleChange")
            garlandsVisibleChanged.dispatch(e)
        }
    }

    companion object {
        // Shows the snowman and garlands regardless of date and season.
        @kotlin.jvm.JvmField
        var forceVisible = false

        val isForceVisible: Boolean
            get() = forceVisible
    }
}
