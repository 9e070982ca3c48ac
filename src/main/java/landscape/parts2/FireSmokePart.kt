/*
 * Adds a TemperatureSmoke emitter to the landscape and gates it by isPlay and by a
 * LocalTimeMonitor whose "ok" windows are set in doStart. doStart must run before doAttach,
 * because it creates the smoke and the monitor that attach uses. Weather changes push the wind
 * into the smoke and rebuild the puffs, and light changes only re-tint them.
 */
package landscape.parts2

import app.landscape.stage.LandscapeStage
import app.smoke.TemperatureSmoke
import app.sound.LocalTimeEvent
import app.sound.LocalTimeMonitor
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Smoke puffs switched on and off by a local-time schedule.
 */
class FireSmokePart : LandscapePart("smoke_mc") {
    private lateinit var smoke: TemperatureSmoke
    private lateinit var fireMonitor: LocalTimeMonitor
    private var fireActive = false

    private val fireListener: EventListener<LocalTimeEvent> = object : EventListener<LocalTimeEvent> {
        override fun onEvent(value: LocalTimeEvent) {
            // fireActive records whether the moment is live, so schedule switches during live time
            // fade the smoke instead of cutting it.
            fireActive = context.moment.isLive()
            updatePlayState()
        }
    }

    init {
        setParallaxDistance(parallaxDistance)
    }

    private fun updatePlayState() {
        val play = isPlay && fireMonitor.currentStateName == "ok"
        if (smoke.play != play) {
            // smoke.play is set here only on the instant path, which populates or recycles all
            // puffs at once.
            if (fireActive) {
                if (play) {
                    smoke.fadeIn()
                } else {
                    smoke.fadeOut()
                }
            } else {
                if (play) {
                    smoke.populate()
                } else {
                    smoke.recycleAllPuffs()
                }

                smoke.play = play
            }
        }
    }

    private fun update() {
        var windSpeed = context.windSpeed
        // Mapping NaN to 0 matters because NaN never equals the stored speed, and the puffs would
        // otherwise be rebuilt on every update.
        if (windSpeed.isNaN()) {
            windSpeed = 0f
        }
        if (smoke.targetWindSpeed != windSpeed) {
            smoke.windSpeed = windSpeed
            if (smoke.play) {
                // Puffs are rebuilt with the new wind only while the smoke is playing.
                smoke.recycleAllPuffs()
                smoke.populate()
            }
        }

        updatePlayState()
        updateLight()
    }

    private fun updateLight() {
        val ct = smoke.requestColorTransform()
        LandscapeContext.applyTint(context, ct, parallaxDistance)
        smoke.applyColorTransform()
    }

    override fun doAttach() {
        container.addChild(smoke)
        fireMonitor.onStateChange.add(fireListener)
        update()
    }

    override fun doDetach() {
        container.removeChild(smoke)
        fireMonitor.onStateChange.remove(fireListener)
    }

    override fun doDispose() {
        // The lateinit fields exist only after doStart, so touching them before start would throw.
        if (!isStarted) return

        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather) {
            // Weather changes clear fireActive, so any play change they cause switches instantly.
            fireActive = false
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun doStart() {
        fireMonitor = LocalTimeMonitor()
        val states = ArrayList<LocalTimeEvent>()
        // The list alternates between "ok" and empty states, and updatePlayState lets the smoke
        // play only in "ok" intervals.
        states.add(LocalTimeEvent(0.5f, "ok"))
        states.add(LocalTimeEvent(3f, ""))
        states.add(LocalTimeEvent(6f, "ok"))
        states.add(LocalTimeEvent(7f, ""))
        states.add(LocalTimeEvent(8f, "ok"))
        states.add(LocalTimeEvent(13f, ""))
        states.add(LocalTimeEvent(14f, "ok"))
        states.add(LocalTimeEvent(20f, ""))
        states.add(LocalTimeEvent(21f, "ok"))
        fireMonitor.setStates(states)
        fireMonitor.setMoment(context.momentModel.moment)
        val landscapeStage = stage
        // Throws if the shared sprite tree has not been loaded yet.
        val textures = landscapeStage.landscapeTextures.landscapeShareTask.spriteTree ?: error("Required value was null.")
        val vectorScale = getVectorScale()
        smoke = TemperatureSmoke(textures.requireTextures("Puff2"))
        smoke.x = getVectorScale() * 1095f
        smoke.y = getVectorScale() * 35f
        val scaleY = vectorScale * 0.75f
        smoke.scaleX = scaleY
        smoke.scaleY = scaleY
        smoke.temperature = 0f
    }

    override fun doPlay(play: Boolean) {
        updatePlayState()
    }

    companion object {
        /**
         * The same distance is used for parallax and for the tint in updateLight.
         */
        private var parallaxDistance = 7000f
    }
}
