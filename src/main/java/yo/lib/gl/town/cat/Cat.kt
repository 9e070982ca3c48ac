/*
 * Defines a street cat whose body is a CatBody built from the shared cat armature factory. Each
 * tick advances the armature animation while it plays, then runs the base creature tick. Taps make
 * a sound and are passed to the current CatBrowseScript.
 */
package yo.lib.gl.town.cat

import app.common.FloatRange
import app.common.Log2
import app.state.Devices
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.creature.Creature
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext

class Cat(context: StreetCreatureContext) : StreetCreature(context) {
    val catBody: CatBody
        get() = _body as CatBody

    /**
     * Renamed on the JVM so it does not clash with the getter of the catBody property.
     */
    @JvmName("requireCatBody")
    fun getCatBody(): CatBody = catBody

    override fun doAdded() {
        super.doAdded()
        setSizeWithHitArea(Devices.density * 10, Devices.density * 10)
    }

    override fun doTap(e: PixiEvent) {
        makeTapSound()
        val script = script
        if (script is CatBrowseScript) {
            script.tapped()
        } else Log2.error("Cat.onMouseDown() Not a browse script")
    }

    override fun tick(l: Long) {
        if (isDisposed) return
        if (_body!!.isPlay) {
            _body!!.advanceTime(l)
        }
        super.tick(l)
    }

    fun randomise() {
        catBody.randomise()
    }

    init {
        // The counter lives on Creature and is shared by all creatures, so each cat takes the next
        // number from it.
        name = "cat-" + ourNameCounter
        Creature.Companion.ourNameCounter++

        val factory = context.armatureFactoryCollection.getOrCreateFactory("cat")
        _body = CatBody(this, factory)
        tapSoundNames = arrayOf("cat-01")
    }

    companion object {
        const val REGULAR_SPEED = 0.04f
        const val ACCELERATION = 0.0002f
        const val ANIMATION_SPEED = 20f
        /**
         * ACCELERATION over 0.0004 gives 0.5. SPEED_RANGE below spans 0.02 to 0.12.
         */
        const val VECTOR_SCALE = ACCELERATION / 0.0004f
        @JvmField
        val SPEED_RANGE = FloatRange(REGULAR_SPEED / 2, REGULAR_SPEED * 3)
    }

}
