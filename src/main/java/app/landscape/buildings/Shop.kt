/*
 * A shop building that, when constructed, adds a garland lamp, and that adds a room with two night
 * windows and a door, plus a ladybug figure that turns slowly while attached. On attach it
 * subscribes to the ticker and shows either the ladybug or a heart decoration, based on the day's
 * notable-date check, and it repeats that choice on every landscape context change. The heart is
 * created lazily, placed next to the ladybug and removed again on detach. Only the ladybug
 * receives neon lighting.
 */
package app.landscape.buildings

import app.common.FloatRange
import app.random.RandomUtil
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointF2
import sky.light.GarlandLamp
import yo.lib.gl.effects.valentine.ValentineHeart
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room

class Shop : TownHouse {
    private var valentineHeart: ValentineHeart? = null
    lateinit var door: TownDoor
    /**
     * lateinit, so it must be assigned in doAttach before the tick listener, refreshForDate or
     * doUpdateLight read it; reading it earlier throws.
     */
    private lateinit var ladybug: DisplayObject
    private val angularSpeed = 0.008726646f

    constructor(path: String, distance: Float) : super(path, distance) {
        var garland = GarlandLamp("garland")
        garland.distance = 245f
        garland.phase = 2000
        garland.threshold = 0.1f
        garland.speed = 0.5f
        garland.setStyle(1)
        add(garland)
    }

    // Slowly spins the ladybug
    private val swingListener: EventListener<rs.lib.mp.event.Event>
        = object : EventListener<rs.lib.mp.event.Event> {
            override fun onEvent(event: rs.lib.mp.event.Event) {
                // delayTime is divided by 1000, so a delayTime of 16 gives dt 0.016 and a rotation
                // step of about 0.00014; the rotation keeps accumulating with no wrap.
                val dt = context.ticker.delayTime / 1000f
                val da = angularSpeed * dt
                ladybug.rotation = ladybug.rotation + da
            }
        }

    private fun refreshForDate() {
        // Heart and ladybug are mutually exclusive: the ladybug is hidden exactly when the heart
        // is shown.
        val isHoliday = context.day.isNotableDate(2)
        setHeartVisible(isHoliday)
        ladybug.isVisible = !isHoliday
    }

    private fun setHeartVisible(isVisible: Boolean) {
        // The attached state is read as the heart's container having a parent, so a repeated call
        // with the same value does nothing.
        if ((valentineHeart?.container?.parent != null) == isVisible) return
        if (!isVisible) {
            val heart = valentineHeart ?: return
            heart.container?.parent?.removeChild(heart.container)
            // The heart object is kept, so a later show reuses it instead of creating another.
            heart.detach()
            return
        }
        var heart = valentineHeart
        if (heart == null) {
            heart = ValentineHeart(context, distance)
            valentineHeart = heart
        }

        // A new view is built from this symbol on every show and handed to the heart.
        val view = this.buildDobForKey("ValentineHeartSymbol") as DisplayContainer

        val heart2 = heart!!

        heart2.attach(view)

        // Offset from the ladybug by 2 and 8 scaled units; with vectorScale 2 the heart sits 4 and
        // 16 units past the ladybug's position.
        heart2.container.x = ladybug.x + 2 * vectorScale
        heart2.container.y = ladybug.y + 8 * vectorScale
        heart2.container.scaleX = 0.75f
        heart2.container.scaleY = 0.75f

        container.addChild(heart2.container)
    }

    override fun doAddRooms() {
        val room = Room(this, 2)
        // Random wake and sleep hours within narrow ranges: wake 8 to 8.1, sleep 21 to 22.
        room.wakeTime = RandomUtil.randomInRange(wallWidthRange)
        room.sleepTime = RandomUtil.randomInRange(wallHeightRange)
        val w1 = NightWindow(room, "w1")
        room.addChild(w1)
        val w2 = NightWindow(room, "w2")
        room.addChild(w2)
        door = TownDoor(room)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // The entry point is given in unscaled units and multiplied by vectorScale.
        door.enterScreenPoint = PointF2(496 * vectorScale, 1119 * vectorScale)
        door.controller.setMaxRotation(120f)
        door.controller.setSide(1)
        room.addChild(door)
    }

    override fun doAttach() {
        // Looked up first, because refreshForDate below positions the heart from the ladybug and
        // toggles its visibility.
        ladybug = container.getChildByName("ladybug")
        super.doAttach()
        context.ticker.onTick.addListener(swingListener)
        refreshForDate()
    }

    override fun doDetach() {
        context.ticker.onTick.removeListener(swingListener)
        // Hiding the heart here takes its container off the shop and detaches it along with the
        // shop.
        setHeartVisible(false)
        super.doDetach()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        refreshForDate()
    }

    override fun doUpdateLight(colorAddArray: FloatArray, colorMultiplyArray: FloatArray, isNight: Boolean) {
        updateNeonLight(ladybug, colorAddArray, colorMultiplyArray, isNight)
    }

    companion object {
        private val wallWidthRange = FloatRange(8f, 8.1f)
        private val wallHeightRange = FloatRange(21f, 22f)
    }

}
