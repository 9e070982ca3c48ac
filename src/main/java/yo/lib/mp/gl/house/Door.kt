/*
 * Models a tappable house door whose leaves swing open or shut and whose art follows the room
 * light. attach() picks the host container (a child named after the door, or the house container)
 * and calls reflectRoomLight(), which shows the day or night door and back containers and points
 * both tap listeners at whichever is visible. A tap flips isOpened, whose setter calls
 * updateDoors() to drive the two RotationAnimators, and then plays a panned sound. Room light
 * change events repeat the selection and the recoloring while the door is attached.
 */
package yo.lib.mp.gl.house

import app.common.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureSprite
import random.RandomSource

open class Door @JvmOverloads constructor(room: Room, name: String = "door") : RoomItem(room) {
    @JvmField
    var openSoundName: String? = null
    @JvmField
    var closeSoundName: String? = null
    private var hitArea: Rect2? = null
    val controller: RotationAnimator = RotationAnimator()
    val leftController: RotationAnimator = RotationAnimator()
    private lateinit var hostMc: DisplayContainer
    private var currentBackMc: DisplayObject? = null
    lateinit var currentMc: DisplayContainer
        private set
    /**
     * While true, taps are ignored and isOpened stays as it is.
     */
    var isBusy = false
    /**
     * Must be set before the first tap, because makeTapSound reads its x to pan the sound.
     */
    lateinit var enterScreenPoint: PointF2
    @JvmField
    var enterRadius: Int = 0
    private val tapListener = TapListener()
    private val tapBackListener = TapListener()

    var isOpened: Boolean = false
        set(value) {
            // Changing the state requires attach() to have run, because updateDoors() reads
            // currentMc, which updateCurrent() sets.
            if (isDisposed) return
            if (!isAttached) throw IllegalStateException("Door is not attached")
            if (field == value) return
            field = value
            updateDoors()
        }
    var isAttached: Boolean = false
        private set
    private val name = name
    protected val tempPoint = PointF2()
    /**
     * Registered on the room light in init and removed in dispose(); events that arrive while
     * detached are dropped.
     */
    private val onRoomLightSwitch: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (!isAttached) return
            reflectRoomLight()
            doUpdateLight()
        }
    }

    init {
        // Side 1 is set on the animator that drives the left leaf, so it turns the opposite way
        // from the other leaf.
        leftController.setSide(1)
        room.light.changed.add(onRoomLightSwitch)
    }

    private fun makeTapSound(isOpen: Boolean) {
        // Without a sound player the tap stays silent, and the door state has already been toggled
        // by then.
        val host = room.house.context.soundPlayer ?: return
        // The volume is a random value in [0, 0.1).
        val v = RandomSource.random.nextFloat() * 0.1f
        val soundName = if (isOpen) openSoundName else closeSoundName
        val x = enterScreenPoint.x
        val width = room.house.view.width
        // Maps the door's x across the view width to a pan in [-1, 1]; with width 800 and x 200,
        // 2*200/800 - 1 = -0.5, which leans left.
        val panning = 2 * x / width - 1
        host.playSound("yolib/" + soundName, v, panning)
    }

    private val onTap: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            if (isBusy) return
            val b = !isOpened
            isOpened = b
            makeTapSound(b)
        }
    }

    private fun reflectRoomLight() {
        // The room light's isLit flag selects the night variants of both the door and its back.
        val night = room.light.isLit
        updateCurrent(night)
        updateCurrentBack(night)
    }

    private fun updateCurrent(night: Boolean) {
        // The "door_day" child is required; "door_night" is optional, and without it the day
        // container is used at every light level.
        var mc: DisplayContainer = hostMc.getChildByName("door_day") as DisplayContainer
        val nightMc: DisplayContainer? = hostMc.getChildByNameOrNull("door_night") as DisplayContainer?
        if (nightMc != null) {
            mc.isVisible = !night
            nightMc.isVisible = night
            if (night) {
                mc = nightMc
            }
        }
        // The listener is restarted only when the visible container changed or the listener was
        // stopped, as detach() does, so a re-attach always re-arms taps.
        if (this::currentMc.isInitialized && currentMc === mc && tapListener.isStarted()) return
        if (tapListener.isStarted()) {
            tapListener.stop()
        }
        currentMc = mc
        if (hitArea == null) {
            val size = PointF2()
            DisplayUtils.getSize(hostMc, size)
            hitArea = Rect2(0f, 0f, size.x, size.y)
        }
        mc.setInteractive(true)
        // The old container's listener is stopped above, so only the visible variant answers taps.
        tapListener.start(mc, onTap)
        // The open or closed pose is reapplied to the leaves of the newly selected container.
        updateDoors()
    }

    private fun updateCurrentBack(night: Boolean) {
        val viewport = room.house.container
        // The back containers are looked up on the house container by the door name plus "_back"
        // and "_back_night"; if either is missing, an exception is thrown.
        val background = viewport.getChildByName(name + "_back") as DisplayContainer?
        checkNotNull(background) { "door back not found, name=$name" }
        val backgroundNight = checkNotNull(viewport.getChildByName(name + "_back_night") as DisplayContainer?)
        background.isVisible = !night
        backgroundNight.isVisible = night
        val backMc = if (night) backgroundNight else background
        if (this.currentBackMc === backMc) {
            return
        }
        // A null currentBackMc means the back listener is not running, so no stop is needed.
        if (this.currentBackMc != null) {
            tapBackListener.stop()
        }
        this.currentBackMc = backMc
        backMc.setInteractive(true)
        tapBackListener.start(backMc, onTap)
    }

    private fun updateDoors() {
        var door1: DisplayObject? = null
        var door2: DisplayObject? = null

        val frontDoor = currentMc.getChildByNameOrNull("door")
        val leftDoor = currentMc.getChildByNameOrNull("door_left")
        val rightDoor = currentMc.getChildByNameOrNull("door_right")
        // With a "door_right" leaf, the pair is left and right; otherwise a single "door" leaf
        // takes the main controller, and "door_left" (if present) takes leftController.
        if (rightDoor != null) {
            door1 = leftDoor
            door2 = rightDoor
        } else {
            door1 = leftDoor
            door2 = frontDoor
        }

        if (door2 != null) {
            controller.setTarget(door2)
            // Opening rotates each leaf to its animator's maximum and closing rotates it to the
            // minimum.
            if (isOpened) {
                controller.rotateToMax()
            } else {
                controller.rotateToMin()
            }
        }

        if (door1 != null) {
            leftController.setTarget(door1)
            if (isOpened) {
                leftController.rotateToMax()
            } else {
                leftController.rotateToMin()
            }
        }

    }

    open override fun attach() {
        isAttached = true
        var mc = room.house.container
        hostMc = mc
        // A door with its own named child is scoped to that child; otherwise the door parts are
        // searched directly in the house container.
        var child = mc.getChildByNameOrNull(this.name) as DisplayContainer?
        if (child != null) {
            mc = child
            hostMc = mc
        }
        reflectRoomLight()
    }


    open override fun detach() {
        isAttached = false
        if (tapListener.isStarted()) {
            tapListener.stop()
        }
        // currentBackMc is cleared below so that the next updateCurrentBack() starts the back
        // listener again.
        if (currentBackMc != null) {
            tapBackListener.stop()
        }
        currentBackMc = null
    }

    override fun dispose() {
        room.light.changed.remove(onRoomLightSwitch)
        controller.dispose()
        leftController.dispose()
        super.dispose()
    }

    override fun doPlay(isPlay: Boolean) {
        // Play state only enables or disables the two animators.
        controller.setEnabled(isPlay)
        leftController.setEnabled(isPlay)
    }

    override fun doUpdateLight() {
        val isNight = room.light.isLit
        var body: DisplayObject? = null
        var glass: DisplayObject? = null
        val mc = checkNotNull(currentMc)
        val door = mc.getChildByNameOrNull("door")
        val leftDoor = mc.getChildByNameOrNull("door_left")
        val rightDoor = mc.getChildByNameOrNull("door_right")
        val topDoor = mc.getChildByNameOrNull("door_top")
        // Each leaf gets ct on its body, and its glass gets airCt at night and ct in daylight.
        if (door != null) {
            // A plain sprite is its own body, a container holds "body" and "glass"
            body = door
            glass = null
            if (door !is TextureSprite) {
                val bmc = door as DisplayContainer
                body = bmc.getChildByNameOrNull("body")
                if (body != null) {
                    glass = bmc.getChildByNameOrNull("glass")
                }
            }
            checkNotNull(body) { "Required value was null." }
            body.setColorTransform(ct)
            if (glass != null) {
                glass!!.setColorTransform(if (isNight) airCt else ct)
            }
        }
        // The frame is looked up first as "door_frame" on the host and then as "frame" in the
        // current container; it is set non-interactive.
        var frame: TextureSprite? = hostMc.getChildByNameOrNull("door_frame") as TextureSprite?
        if (frame == null) {
            frame = mc.getChildByNameOrNull("frame") as TextureSprite?
        }
        if (frame != null) {
            frame.setInteractive(false)
        }

        if (leftDoor != null) {
            body = leftDoor
            glass = null
            if (leftDoor !is TextureSprite) {
                val bmc = (leftDoor as DisplayContainer)
                body = bmc.getChildByNameOrNull("body")
                if (body != null) {
                    glass = bmc.getChildByNameOrNull("glass")
                }
            }
            // Unlike the other leaves, a left leaf without a body only logs a warning and returns,
            // which leaves the right and top leaves, the frame and the back uncolored.
            if (body == null) {
                Log2.warn("Door, body is null")
                return
            }
            body.setColorTransform(ct)
            if (glass != null) {
                glass!!.setColorTransform(if (isNight) airCt else ct)
            }
        }
        if (rightDoor != null) {
            body = rightDoor
            glass = null
            if (rightDoor !is TextureSprite) {
                val bmc = (rightDoor as DisplayContainer)
                body = bmc.getChildByNameOrNull("body")
                if (body != null) {
                    glass = bmc.getChildByNameOrNull("glass")
                }
            }
            checkNotNull(body) { "Required value was null." }
            body.setColorTransform(ct)
            if (glass != null) {
                glass!!.setColorTransform(if (isNight) airCt else ct)
            }
        }


        if (topDoor != null) {
            body = topDoor
            glass = null
            if (topDoor !is TextureSprite) {
                val bmc = (topDoor as DisplayContainer)
                body = bmc.getChildByNameOrNull("body")
                if (body != null) {
                    glass = bmc.getChildByNameOrNull("glass")
                }
            }
            checkNotNull(body) { "Required value was null." }
            body.setColorTransform(ct)
            if (glass != null) {
                glass!!.setColorTransform(if (isNight) airCt else ct)
            }
        }
        frame?.setColorTransform(ct)
        // The back uses the same day and night rule as glass.
        currentBackMc?.let{ it.setColorTransform(if (isNight) airCt else ct)}

    }
}
