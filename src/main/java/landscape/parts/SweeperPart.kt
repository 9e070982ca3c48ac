/*
 * Shows a sweeper figure by day and, on notable date 2, adds an AngelPart child and hides the
 * sweeper. The visible sweeper and the "base" child are tinted at 225, while the part's own
 * distance is 270. update runs on attach, on each sky onChanged event and on full or day context
 * changes. Light changes only run updateLight, which needs update to have cached the sweeper
 * first.
 */
package landscape.parts

import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import text.StringUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

class SweeperPart(path: String) : LandscapePart(path) {
    private var sweeper: DisplayObject? = null
    private var angelPart: LandscapePart? = null
    private var angelKey: String? = null
    /**
     * The listener is kept in a field so that doDetach removes the same instance from the sky.
     */
    private val listener = EventListener<DeltaEvent> {
        update()
    }

    /**
     * A container with a "snow" child gets the snow tint there and the ground tint on its "body".
     * Any other sprite gets the ground tint as a whole. A null sprite, or a "snow" child without a
     * "body", throws at bodyDob!!.
     */
    private fun applyColorToSprite(sprite: DisplayObject?) {
        val snowDob = (if (sprite is DisplayContainer) sprite.getChildByNameOrNull("snow") else null)
        var bodyDob = sprite
        if (snowDob != null) {
            snowDob.requestColorTransform().let { ct ->
                LandscapeContext.applyTint(context, ct, 225f, "snow")
                snowDob.applyColorTransform()
            }
            bodyDob = (sprite as DisplayContainer?)!!.getChildByNameOrNull("body")
        }
        val ct = bodyDob!!.requestColorTransform()
        LandscapeContext.applyTint(context, ct, 225f, "ground")
        bodyDob.applyColorTransform()
    }

    override fun doInit() {
        setDistance(270f)
    }

    private fun update() {
        // The whole part is hidden at night, whatever the state of the sweeper and angel.
        checkNotNull(dob).isVisible = !context.isNight
        val aLandscapeContext = context
        val isNotableDate = aLandscapeContext.day.isNotableDate(2)
        val angelKey = if (isNotableDate) ANGEL_KEY else null
        // The angel is created or disposed only when the key changes. For example, the first
        // notable update moves from null to "angel" and adds a new AngelPart. The next ordinary
        // day moves back to null, disposes that part and clears the field.
        if (!StringUtils.isEqual(this.angelKey, angelKey)) {
            this.angelKey = angelKey
            val angelPart = if (StringUtils.isEqual(angelKey, ANGEL_KEY)) AngelPart(ANGEL_KEY) else null
            if (this.angelPart !== angelPart) {
                this.angelPart?.dispose()
                this.angelPart = angelPart
                if (angelPart != null) {
                    add(angelPart)
                }
            }
        }
        // the sweeper is hidden at night and while the angel is shown
        val sweeper = container.getChildByName("sweeper")
        sweeper.isVisible = !context.isNight && angelPart == null
        // The sweeper is cached for updateLight, which dereferences it with !! and so throws if
        // update has not run yet.
        this.sweeper = sweeper
        updateLight()
    }

    private fun updateLight() {
        val sweeper = sweeper
        if (sweeper!!.isVisible) {
            applyColorToSprite(sweeper)
        }
        // "base" is tinted even while the sweeper is hidden, and a missing "base" throws inside
        // applyColorToSprite.
        applyColorToSprite(container.getChildByNameOrNull("base"))
    }

    override fun doAttach() {
        update()
        view.sky.onChanged.add(listener)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A day change can flip the notable-date status, so it needs the full update and not just
        // a retint.
        if (delta.fullChange || delta.day) {
            update()
            return
        }
        if (delta.lightChange) {
            updateLight()
        }
    }

    override fun doDetach() {
        view.sky.onChanged.remove(listener)
    }

    companion object {
        const val ANGEL_KEY = "angel"
    }
}
