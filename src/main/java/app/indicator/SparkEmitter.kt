/*
 * Runs a self-refreshing field of spark sprites inside a box, driven by the landscape clock. Each
 * child stores its progress through the lifetime (0..1) in data. Every tick advances that
 * progress, fades the spark in and out, grows it from minScale to maxScale, and re-places it at a
 * random spot once it expires. start hooks the tick listener and seeds one spark, and finish
 * unhooks it and by default detaches the box. A duration of -1 runs without limit; otherwise
 * sparks stop respawning in the final lifetime and the emitter finishes when the time runs out.
 */
package app.indicator

import kotlin.random.Random
import app.sound.ClockController
import observable.LandscapeContext
import app.common.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureSprite
import app.landscape.stage.LandscapeStage
import kotlin.math.abs

class SparkEmitter(private val landscapeContext: LandscapeContext): Box() {
    /**
     * Requires the box to be on a stage and sparkSymbol to be set, since addSpark looks the sprite
     * up by it.
     */
    fun start() {
        running = true
        remainingTime = duration

        if (stage == null) throw IllegalStateException("Required value was null.")

        this.ticker = landscapeContext.timeline.clock
        ticker.tickSignal.addListener(tickListener)
        if (children.size < maxSparks) {
            addSpark()
        }
    }

    fun getLandscapeContext() = landscapeContext
    fun getSpawnInterval() = spawnInterval
    fun getLifetime() = lifetime
    fun getMaxAlpha() = maxAlpha
    fun getMaxSparks() = maxSparks
    fun getMinScale() = minScale
    fun getMaxScale() = maxScale

    fun setMaxScale(scale: Float) {
        this.maxScale = scale
    }

    fun setMaxAlpha(value: Float) {
        maxAlpha = value
    }

    fun setMinScale(minScale: Float) {
        this.minScale = minScale
    }

    fun setMaxSparks(value: Int) {
        this.maxSparks = value
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    lateinit var sparkSymbol: String
    private var running = false
    private var lifetime = 3000L
    private var spawnInterval = 1000L
    private var maxAlpha = .45f
    private var maxSparks = 10
    private var minScale = 3f

    private var maxScale = 7f

    /**
     * Here -1 means no time limit, and remainingTime uses the same sentinel.
     */
    private var duration = -1L

    private lateinit var ticker: ClockController

    private val tickListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Capped at 100 ms so a long stall does not jump every spark far through its cycle.
            var delta = landscapeContext.timeline.clock.deltaMs
            if (delta > 100) delta = 100;
            var toRemove: MutableList<DisplayObject>? = null;
            children.forEachIndexed { index, child ->
                var progress = child.data as Float
                // For example, 50 ms with a 3000 ms lifetime adds about 0.0167.
                progress += delta.toFloat() / lifetime
                val isOutdated = progress > 1
                when {
                    isOutdated -> {
                        // Expired children are collected and removed after the loop, so the list
                        // is not changed while it is being iterated.
                        if (remainingTime != -1L && remainingTime < lifetime) {
                            // near the end, expired sparks are removed instead of respawned
                            if (toRemove == null) toRemove = mutableListOf();
                            toRemove!!.add(child)
                            return@forEachIndexed
                        } else {
                            placeSpark(child as TextureSprite)
                            progress = 0f
                        }
                    }
                }
                child.data = progress
                // fades in during the first half of the lifetime and out during the second
                val alpha = (1 - abs(progress - 0.5f) * 2) * maxAlpha;
                // Growth is linear, e.g. progress 0.25 gives alpha 0.225 with maxAlpha 0.45 and
                // scale 4 with the default range 3..7.
                val scale = minScale + (maxScale - minScale) * progress
                child.scaleX = scale
                child.scaleY = scale
                child.alpha = alpha
            }
            if (toRemove != null) {
                toRemove!!.forEach {
                    removeChild(it)
                }
            }
            // add new spark
            if (children.size < maxSparks && (remainingTime == -1L || lifetime < remainingTime)) {
                if (nextSpawnDelay == -1L) {
                    nextSpawnDelay = spawnInterval / maxSparks
                }
                if (nextSpawnDelay != -1L) {
                    nextSpawnDelay -= delta
                    if (nextSpawnDelay < 0) {
                        nextSpawnDelay = -1L
                        addSpark()
                    }
                }
            }

            if (remainingTime != -1L) {
                remainingTime -= delta
                if (remainingTime <= 0) {
                    finish()
                }
            }
        }
    }

    private fun placeSpark(spark: TextureSprite) {
        val padding = spark.width / 2
        // x falls between padding and padding + width - spark.width, e.g. a 100 px box and a 10 px
        // spark give 5..95, while y ranges over the full height.
        spark.x = padding + (width - spark.width) * Random.nextFloat()
        spark.y = height * Random.nextFloat()
    }

    private fun addSpark() {
        val sprite = checkNotNull(LandscapeStage.accessor.landscape.landscapeTextures.textureSet.spriteTree).findDob(sparkSymbol)
        val spark = sprite as TextureSprite
        spark.color = 0xffffff
        spark.pivotX = spark.width / 2f
        spark.pivotY = spark.width / 2f
        spark.scaleX = scale
        spark.scaleY = scale
        placeSpark(spark)
        // A new spark starts invisible at progress 0, and the next tick sets its scale and alpha
        // from that progress.
        spark.data = 0f
        spark.alpha = 0f
        addChild(spark)
        Log2.debug("spark added, count=${children.size}")
    }

    private var nextSpawnDelay = -1L
    private var remainingTime = -1L

    /**
     * A running emitter is finished on stage removal so its clock listener does not outlive it.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        if (running) finish()
    }

    /**
     * ticker is assigned only in start, so finish needs start to have run first.
     */
    fun finish() {
        running = false
        ticker.tickSignal.removeListener(tickListener)
        if (removeOnFinish) {
            parent?.removeChild(this)
        }
    }

    private var removeOnFinish = true
}
