/*
 * LighteningBox shows lightning sprites in response to bolt events from the landscape. The first
 * load event starts one atlas load. Flash events then add a sprite from the atlas for each bolt,
 * keyed by the bolt's unique id, and finish events remove it. Listeners are registered only while
 * the content is visible. Layout scales each active sprite to the sky height.
 */
package sky.lightning

import app.common.Log2
import app.util.IntFormat
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import sky.Sky
import yo.lib.mp.gl.landscape.sky.SkyObject
import app.bolt.BoltEvent as ThunderboltEvent

class LighteningBox(sky: Sky) : SkyObject(sky) {
    private lateinit var atlas: TextureAtlas
    private var atlasLoader: TextureAtlasLoadTask? = null
    /**
     * Maps each bolt's unique id to the sprite shown for it, between the flash and finish events.
     */
    private val boltToLightening = HashMap<String, LighteningBolt>()

    /**
     * This index cycles from 1 to 6. The region number used is boltIndex + 1, so regions 2 through
     * 7 are used in turn.
     */
    private var boltIndex = 1

    private val boltLoadListener: EventListener<ThunderboltEvent> = EventListener {
        if (atlasLoader == null) {
            loadTexture()
        }
    }

    private val boltFlashListener: EventListener<ThunderboltEvent> = EventListener {
        if (atlasLoader == null) return@EventListener
        val bolt = (it as ThunderboltEvent).bolt
        val loader = checkNotNull(atlasLoader)
        // Flashes that arrive while the atlas is loading, or after it failed to load, are dropped
        // without a sprite.
        if (loader.isRunning) return@EventListener
        val error = loader.error
        if (error != null) return@EventListener
        val region = atlas.findRegion("lightening_" + IntFormat.format(boltIndex + 1))
        val sprite = TextureSprite(region)
        boltIndex++
        if (boltIndex == 7) boltIndex = 1
        val bolt2 = LighteningBolt(sprite)
        if (boltToLightening[bolt.toString()] != null) {
            Log2.logSevere("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
        }
        boltToLightening[bolt.uniqueId] = bolt2
        addChild(bolt2)
        // The position is mapped from -1..1 to 0..width and the sprite is centered on that point.
        // For example, position 0 centers the sprite in the box.
        bolt2.x = width * (bolt.position + 1) / 2 - bolt2.body.width / 2
        // The invalidate call presumably lets doLayout size the new sprite.
        invalidate()
    }

    private val boltFinishListener: EventListener<ThunderboltEvent> = EventListener {
        if (atlasLoader == null) return@EventListener
        val bolt = (it as ThunderboltEvent).bolt
        val bolt2 = boltToLightening[bolt.uniqueId]
        // A bolt that flashed while its sprite could not be created has no entry, so its finish
        // event is ignored.
        if (bolt2 == null) return@EventListener
        if (bolt2.parent != null) {
            removeChild(bolt2)
        } else {
            Log2.logSevere("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.uniqueId)
        }
        boltToLightening.remove(bolt.uniqueId)
    }

    private val boltIdleListener: EventListener<ThunderboltEvent> = EventListener {
        if (atlasLoader == null) return@EventListener
    }


    private val atlasLoadListener: Task.FinishListener = object : Task.FinishListener {
        override fun onFinish(event: TaskEvent) {
            val atlasLoader = checkNotNull(atlasLoader)
            if (atlasLoader.error == null) {
                // The atlas is assigned only on success. The flash listener checks the loader's
                // error before reading it.
                atlas = atlasLoader.atlas
            } else {
                Log2.logSevere("LighteningBox texture load error...\n" + atlasLoader.error)
            }
        }
    }

    override fun doContentVisible(contentVisible: Boolean) {
        val events = sky.landscape.lightningEvents
        if (contentVisible) {
            events.boltLoad.addListener(boltLoadListener)
            events.boltFlash.addListener(boltFlashListener)
            events.boltFinish.addListener(boltFinishListener)
            events.boltIdle.addListener(boltIdleListener)

            // remove lightening container if found from prev boltFlash event
            for (uid in boltToLightening.keys) {
                val lightening = checkNotNull(boltToLightening[uid])
                lightening.let {
                    if (it.parent != null) removeChild(it)
                }
            }
        } else {
            events.boltLoad.removeListener(boltLoadListener)
            events.boltFlash.removeListener(boltFlashListener)
            events.boltFinish.removeListener(boltFinishListener)
            events.boltIdle.removeListener(boltIdleListener)
        }
    }

    override fun doLayout() {
        for (uid in boltToLightening.keys) {
            val lightening = checkNotNull(boltToLightening[uid])
            // The sprite is scaled to 105% of the box height. For example, height 100 and a body
            // height of 200 give 0.525. When a random draw is below 0.4, up to half of another
            // draw is subtracted from that.
            var s = ((height + height * 0.05f) / lightening.body.height)
            if (RandomSource.nextFloat() < 0.4f) {
                s -= RandomSource.nextFloat() / 2
            }
            lightening.scaleX = s
            lightening.scaleY = s
            // small correction
            lightening.y = -lightening.body.height * 0.1f
        }
    }

    fun createLightening(index: Int): LighteningBolt {
        val region = atlas.findRegion("lightening_" + IntFormat.format(index))
        val sprite = TextureSprite(region)
        return LighteningBolt(sprite)
    }

    fun loadTexture(): TextureAtlasLoadTask {
        // Repeated calls return the same loader, so the atlas is requested only once.
        if (atlasLoader != null) return atlasLoader!!
        // The host must already be on a stage, because its renderer is needed to load the atlas.
        val stage = checkNotNull(host.stage)
        val renderer = stage.renderer
        val atlasLoader = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        this.atlasLoader = atlasLoader
        atlasLoader.onFinishCallback = atlasLoadListener
        atlasLoader.start()
        return atlasLoader
    }

    fun hasAtlas(): Boolean {
        // This is false until a load succeeds, and createLightening must not be called before
        // then.
        return this::atlas.isInitialized
    }

    companion object
}
