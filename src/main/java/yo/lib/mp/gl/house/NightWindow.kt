/*
 * Ties one window of a room to display children found by name in the house container: an optional
 * front night child, a required back night child and an optional day child. attach looks up those
 * children, places an optional WindowAddon over the back child and subscribes to room light
 * changes. Each light change shows the night parts and hides the day child when the room is lit,
 * and the reverse when it is not. It then reapplies colour transforms and turns tapping on or off
 * from the house luminance. A tap is offered to the addon first; if the addon does not take it, a
 * switch sound plays and the room light is set by hand. nightHostBackMc and nightBackMc are
 * lateinit, so attach must run before anything that reads them.
 */
package yo.lib.mp.gl.house

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2

open class NightWindow(room: Room, name: String) : RoomItem(room) {
    /**
     * The name looked up in each of the front, back and day containers.
     */
    private val childName: String = name
    private var nightFrontMc: DisplayContainer? = null
    /**
     * Set in attach to the "back" child, or to "windows_night" itself when there is none. Reading
     * it before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var nightHostBackMc: DisplayContainer
    private lateinit var nightBackMc: DisplayContainer
    private var dayMc: DisplayContainer? = null
    /**
     * Reused for each tap sound, so no point is allocated on every tap.
     */
    private val tmpPoint = PointF2()
    private val dayTaps = TapListener()
    private val frontTaps = TapListener()
    private val backTaps = TapListener()
    private var windowAddon: WindowAddon? = null
    /**
     * Shared by all three TapListeners, so a tap on any child runs the same handler.
     */
    private val tapListener:WindowTapHandler
    /**
     * The last applied state. It starts false, so the first call with true starts the taps.
     */
    private var interactive = false
    private val roomLightListener = object: EventListener<Event> {
        override fun onEvent(event: Event) {
          reflectRoomLight()
        }
    }

    init {
        tapListener = WindowTapHandler(room, this)
    }

    private fun updateInteractive(interactive:Boolean) {
        // Returns early because doUpdateLight calls this on every light change. Without this,
        // listeners would be started or stopped again while already in that state.
        if (this.interactive == interactive) return
        this.interactive = interactive
        nightFrontMc?.setInteractive(interactive)
        nightBackMc.setInteractive(interactive)
        dayMc?.setInteractive(interactive)

        if (interactive) {
            nightFrontMc?.let { frontTaps.start(it, tapListener) }
            backTaps.start(nightBackMc, tapListener)
            dayMc?.let { dayTaps.start(it, tapListener) }
        } else {
            // Front and day taps were only started when that child existed, so they are only
            // stopped in that case.
            if (nightFrontMc != null) {
                frontTaps.stop()
            }
            backTaps.stop()
            if (dayMc != null) dayTaps.stop()
        }
    }

    private fun makeTapSound(isDay: Boolean) {
        val soundPlayer = room.house.view.context.soundPlayer ?: return
        // The sound plays at 5% of the manager volume, so 0.8 gives 0.04.
        val volume = room.house.soundManager.getVolume() * .05f
        val view = room.house.view
        tmpPoint.x = 0f
        // Takes local x = 0 of the back child into global space, then into the view's local space.
        val globalPoint = nightBackMc.localToGlobal(tmpPoint)
        val position = view.requireDob().globalToLocal(globalPoint, PointF2())
        // Stereo pan in [-1, 1] from the window's horizontal position in the view
        val pan = position.x / view.width * 2 - 1
        // With position.x of 300 in a view 1200 wide, pan is 300/1200*2-1 = -0.5.
        soundPlayer.playSound("yolib/light_switch_1", volume, pan, 0)
    }

    private fun reflectRoomLight() {
        nightFrontMc?.let { it.isVisible = room.light.isLit }
        nightBackMc.isVisible = room.light.isLit
        windowAddon?.let { it.isVisible = room.light.isLit }
        dayMc?.let { it.isVisible = !room.light.isLit }
        // Runs after the visibility changes, so colour and interactivity follow the same light
        // state.
        doUpdateLight()
    }

    override fun attach() {
        // "windows_night" must exist as a DisplayContainer, or the non-null cast fails.
        val c = house.container.getChildByName("windows_night") as DisplayContainer
        (c.getChildByNameOrNull("front") as DisplayContainer?)?.let {
            nightFrontMc = it.getChildByNameOrNull(childName) as DisplayContainer?
        }
        c.getChildByNameOrNull("back")?.let { nightHostBackMc = it as DisplayContainer} ?: run { nightHostBackMc = c }
        // The back child named childName is required, unlike the front and day children.
        nightBackMc = nightHostBackMc.getChildByNameOrNull(childName) as DisplayContainer
        (house.container.getChildByNameOrNull("windows_day") as DisplayContainer?)?.let {
            dayMc = (it.getChildByNameOrNull(childName) as DisplayContainer?)
        }

        // The addon is added to the same host as the back child. It gets the child's position and
        // size, its visibility follows the light and its play state follows isPlay.
        windowAddon?.let {
            nightHostBackMc.addChild(it)
            it.x = nightBackMc.x
            it.y = nightBackMc.y
            val width = DisplayUtils.getWidth(nightBackMc)
            val height = DisplayUtils.getHeight(nightBackMc)
            it.setSize(width, height)
            it.isVisible = room.light.isLit
            it.setPlay(isPlay)
            it.attach()
        }

        room.light.changed.add(roomLightListener)
        // Applies the current light state at once, without waiting for the first change event.
        reflectRoomLight()
    }

    /**
     * The replaced addon is stopped and removed from the host, but it is not detached or disposed.
     * The new addon goes on screen only during the next attach.
     */
    fun setWindowAddon(value: WindowAddon?) {
        windowAddon?.let {
            it.setPlay(false)
            nightHostBackMc.removeChild(it)
        }
        windowAddon = value
    }

    override fun detach() {
        room.light.changed.remove(roomLightListener)
        windowAddon?.let {
            nightHostBackMc.removeChild(it)
            it.detach()
        }
        // Stops any running tap listeners, so a later attach starts them cleanly.
        updateInteractive(false)
    }

    override fun dispose() {
        room.light.changed.remove(roomLightListener)
        windowAddon?.let { it.dispose() }
        // Clearing the field means a later setWindowAddon finds no addon to remove.
        windowAddon = null
    }

    /**
     * When lit, the night parts get airCt; when unlit, only the day child gets ct. Taps are
     * enabled when luminance is 0.7 or less, so 0.5 enables them and 0.9 does not.
     */
    override fun doUpdateLight() {
        if (room.light.isLit) {
            nightFrontMc?.let { it.colorTransform = airCt }
            nightBackMc.colorTransform = airCt
            windowAddon?.let { it.colorTransform = airCt }
        } else {
            dayMc?.let { it.colorTransform=ct }
        }

        updateInteractive(room.house.luminance <= .7f)
    }

    override fun doPlay(play: Boolean) {
        windowAddon?.let { it.setPlay(play) }
    }

    /**
     * If the addon returns true, the tap is consumed and neither the sound nor the light changes.
     * Otherwise setManual receives isDay, which is the opposite of the current lit state.
     */
    private class WindowTapHandler(val room: Room, val window: NightWindow): TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            val isDay = !room.light.isLit
            if (window.windowAddon?.handleWindowTap(isDay) == true) return

            window.makeTapSound(isDay)
            room.light.setManual(isDay)
        }

    }

    companion object {

    }
}
