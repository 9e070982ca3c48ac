package geometry

import app.sound.DelayTimer
import app.task.SoundManager
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureSprite

/**
 * A flock of birds flapping across a flight area: each bird flies right at [xSpeed] pixels a
 * second, its wings beating through the frames of [frames], and comes back from the left once it
 * has left the area. The flock's own x and y are the top left of the area.
 */
class Bird(private val frames: Array<RenderTextureDrawer>, private val soundManager: SoundManager) : DisplayContainer() {
    var sizeX = 20f
    var sizeY = 20f

    /**
     * Flight speed in pixels a second.
     */
    var xSpeed = 0f

    var species = "crow"
        private set

    private var count = 0
    private var areaWidth = 0f
    private var areaHeight = 0f
    private var isStarted = false
    private val birds = ArrayList<Flier>()
    private val timer = DelayTimer(FRAME_MS)

    private class Flier(val sprite: TextureSprite, var frame: Float)

    private val tick = EventListener<Event> { step(FRAME_MS / 1000f) }

    init {
        name = "bird"
        requestColorTransform()
        timer.onTick.add(tick)
    }

    fun setSpecies(value: String) {
        species = value
    }

    fun setFlightArea(width: Int, height: Float) {
        areaWidth = width.toFloat()
        areaHeight = height
    }

    /**
     * Sets how many birds fly; birds are added or taken away to match, once the flock started.
     */
    fun setCount(value: Int) {
        count = value
        if (isStarted) fillFlock()
    }

    fun start() {
        isStarted = true
        fillFlock()
    }

    fun setPlay(play: Boolean) {
        if (play) timer.start() else timer.stop()
    }

    /**
     * Applies the flock's colour transform, which every bird takes on.
     */
    fun ctvUpdated() {
        applyColorTransform()
    }

    private fun fillFlock() {
        while (birds.size > count) {
            val bird = birds.removeAt(birds.size - 1)
            removeChild(bird.sprite)
            bird.sprite.dispose()
        }
        while (birds.size < count) {
            val sprite = TextureSprite(frames[0])
            sprite.setSize(sizeX, sizeY)
            sprite.x = RandomSource.random.nextFloat() * areaWidth
            sprite.y = RandomSource.random.nextFloat() * areaHeight
            addChild(sprite)
            birds.add(Flier(sprite, RandomSource.random.nextFloat() * frames.size))
        }
    }

    private fun step(dt: Float) {
        for (bird in birds) {
            val sprite = bird.sprite
            sprite.x = sprite.x + xSpeed * dt
            if (sprite.x > areaWidth) sprite.x = -sizeX
            bird.frame = (bird.frame + FLAPS_PER_SECOND * frames.size * dt) % frames.size
            sprite.setTexture(frames[bird.frame.toInt()])
            sprite.setSize(sizeX, sizeY)
        }
    }

    override fun doDispose() {
        timer.onTick.remove(tick)
        timer.dispose()
        birds.clear()
        super.doDispose()
    }

    companion object {
        private const val FRAME_MS = 33L
        private const val FLAPS_PER_SECOND = 3f
    }
}
