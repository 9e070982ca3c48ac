/*
 * Keeps armatures keyed by name and shows one at a time inside a DisplayContainer. requestArmature
 * returns a cached armature or builds one through armatureFactory, which must be assigned before
 * the first build. selectArmature swaps the shown armature, moves it to the stored animation name
 * (playing or stopped according to isRunning) and fires onArmatureChange. startAnimation and
 * stopAnimation toggle isRunning, while advanceTime moves the current armature only when isPlay is
 * true. The time scale is copied to every stored armature and to any added later.
 */
package rs.lib.gl.dragonBones

import dragonBones.Armature
import dragonBones.ArmatureFactory

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer

import app.common.Log2

open class ArmatureController {
    @JvmField
    var display: DisplayContainer
    var currentArmature: Armature? = null
        protected set

    var onArmatureChange: Signal<Any?> = Signal()
    private var isRunning = false

    /**
     * Is set when dispose() called.
     */
    var isDisposed = false
        private set

    var isPlay = false
    private var animationName: String? = null

    fun setAnimationName(name: String) {
        // Only stores the name; the shown armature picks it up on the next select or start.
        if (animationName == name) return
        animationName = name
    }

    /**
     * NaN means no time scale has been set, so addArmature leaves each armature's own scale
     * untouched.
     */
    private var timeScale = Float.NaN
    protected lateinit var armatureFactory: ArmatureFactory
    protected var armatureMap: HashMap<String, Armature> = HashMap()

    constructor(display: DisplayContainer) {
        this.display = display
    }

    fun advanceTime(time: Long) {
        if (!isPlay) return
        // Throws if isPlay is true while no armature is selected.
        val currentArmature = checkNotNull(this.currentArmature)
        currentArmature.advanceTime(time)
    }

    open fun buildArmature(name: String): Armature =
        armatureFactory.buildArmature(name)

    fun dispose() {
        // Deselecting first takes the current armature's display out of the container, and then
        // every cached armature is disposed.
        selectArmature(null)
        armatureMap.forEach { entry ->
            entry.value.dispose()
        }
        isDisposed = true
    }

    fun addArmature(armature: Armature) {
        val name: String = checkNotNull(armature.name)
        armatureMap[name] = armature
        // An armature without a name throws. A time scale set earlier is applied to the armature
        // as it is added.
        if (!timeScale.isNaN()) armature.animation.timeScale = timeScale
    }

    fun removeArmature(name: String) {
        // Only the map entry is dropped; the armature is neither disposed nor taken off the
        // display.
        armatureMap.remove(name)
    }

    fun requestArmature(name: String): Armature {
        return armatureMap[name] ?: buildArmature(name)
            .also { addArmature(it) }
    }

    fun requireCurrentArmature(): Armature = checkNotNull(currentArmature)

    fun selectArmature(name: String?): Armature? {
        // Selecting the name already shown returns it without firing the signal. Selecting null
        // while nothing is shown also returns null here.
        if (currentArmature?.name == name) return currentArmature
        currentArmature?.let { armature ->
            val armatureDisplay = armature.display
            if (armatureDisplay.parent != null) display.removeChild(armatureDisplay)
            if (isRunning) {
                armature.animation.stop()
                currentArmature = null
            }
        }
        // A null name stops here after the old display has been removed, without firing
        // onArmatureChange.
        name ?: return null
        val armature = requestArmature(name)
        display.addChild(armature.display)
        currentArmature = armature
        if (isRunning) {
            armature.animation.gotoAndPlay(animationName)
        } else {
            armature.animation.gotoAndStop(animationName)
        }
        doAfterArmatureChange()
        onArmatureChange.dispatch()
        return armature
    }

    fun setTimeScale(value: Float) {
        // The same value again does nothing. NaN never equals itself, so passing NaN is always
        // reapplied.
        if (timeScale == value) return
        timeScale = value
        armatureMap.forEach { entry ->
            entry.value.animation.timeScale = value
        }
    }

    fun startAnimation() {
        if (isRunning) return
        isRunning = true
        val armature = currentArmature
        // Without an armature or an animation name, isRunning still becomes true and only an error
        // is logged.
        if (armature != null && animationName != null) {
            val animation = armature.animation
            // gotoAndPlay is skipped when the animation is already playing. The animation state
            // must be non-null before it is resumed.
            if (!animation.isPlaying) {
                animation.gotoAndPlay(animationName)
            }
            val state = checkNotNull(animation.state)
            state.play()
            return
        }
        Log2.logSevere("no armature selected or track name is not set, skipped")
    }

    fun stopAnimation() {
        if (!isRunning) return
        isRunning = false
        // Does nothing more if no armature is selected.
        val currentArmature = this.currentArmature ?: return
        if (currentArmature.animation.isPlaying)  currentArmature.animation.stop()
    }

    protected open fun doAfterArmatureChange() {}
}
