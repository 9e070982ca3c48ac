/*
 * Floats heart sprites up from above a man's head. Once the body has an armature, one heart spawns
 * at once and another each time a 1500-unit timer runs out. Each tick moves the hearts up,
 * enlarges them and fades them out above a top line. A heart is removed from the man's container
 * when its alpha drops below zero. Calling start begins this, and tick does nothing until the
 * armature is ready.
 */
package yo.lib.gl.town.man

import app.landscape.stage.LandscapeStage
import app.random.RandomUtil
import java.util.ArrayList
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureSprite

class ManHeartsController(private val man: Man) {
    private var baseY = 0f
    private var isRunning = false
    private val hearts = ArrayList<DisplayObject>()
    private var spawnTimer = -1f
    private var ySpeed = 1f
    private var scaleSpeed = 1f

    private val onArmatureChange: EventListener<Any?>

    /**
     * Speeds scale with the landscape vector scale; at scale 1 a heart rises 0.015 units per dt
     * unit and grows by 0.00005 scale per unit.
     */
    init {
        this.ySpeed = man.getLandscapeVectorScale() * 0.01f * 1.5f;
        this.scaleSpeed = .00005f;
        onArmatureChange = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                this@ManHeartsController.onArmatureReady()
            }
        }
    }

    /**
     * Hearts start from 30 scaled units above the man's origin.
     */
    private fun onArmatureReady() {
        this.baseY = -30 * man.getLandscapeVectorScale()
        this.isRunning = true
        scheduleNextSpawn()
        spawn()
    }

    /**
     * Each heart is centred on its pivot, drawn at 0.8 of the scale, placed up to 4 scaled units
     * left or right and set 4 units above baseY.
     */
    private fun spawn() {
        val s = man.getLandscapeVectorScale()
        val textures = LandscapeStage.stage.landscapeTextures
        val heart = checkNotNull(textures.landscapeShareTask.spriteTree).findDob("Heart") as TextureSprite
        heart.pivotX = heart.width / 2.0f
        val scale = .8f * s
        heart.scaleX = scale
        heart.scaleY = scale
        man.container.addChild(heart)
        hearts.add(heart)
        heart.alpha = RandomUtil.randomBetween(.5f, 1f)
        heart.x = RandomUtil.randomBetween(-4f, 4f) * s
        heart.y = baseY - 4 * s
    }

    fun start() {
        val body = man.body
        if (body.currentArmature != null) {
            onArmatureReady()
        } else {
            body.onArmatureChange.add(onArmatureChange)
        }
    }

    /**
     * At scale 1, baseY is -30, heartFadeOut is 20 and top is -70. A heart starts at -34, stays at
     * alpha 1 until -70, reaches 0.5 at -80 and is removed below -90, about 3700 dt units after it
     * spawned.
     */
    fun tick(dt: Long) {
        if (!isRunning) {
            return
        }
        val s = man.getLandscapeVectorScale()
        val heartFadeOut = 20f * s
        val top = baseY - 2 * heartFadeOut
        var heart: DisplayObject
        var n = hearts.size
        var i = 0
        while (i < n) {
            heart = hearts[i]
            heart.y = heart.y - ySpeed * dt
            val scale = heart.scaleX + scaleSpeed * dt
            heart.scaleX = scale
            heart.scaleY = scale
            var alpha = 1.0f
            // Hearts fade out while rising through the last stretch above the top line
            if (heart.y < top) {
                alpha = (heartFadeOut - (top - heart.y)) / heartFadeOut
            }
            // Stepping i and n back after the removal means the next heart, which now sits at
            // index i, is still visited.
            if (alpha < 0) {
                hearts.removeAt(i)
                i--
                n--
                man.container.removeChild(heart)
                alpha = 0f
            }
            heart.alpha = alpha
            i++
        }
        // -1 means no spawn is pending; the timer is rescheduled right after each spawn so that
        // hearts keep coming.
        if (spawnTimer != -1f) {
            spawnTimer -= dt
            if (spawnTimer < 0) {
                spawn()
                spawnTimer = -1f
                scheduleNextSpawn()
            }
        }
    }

    private fun scheduleNextSpawn() {
        spawnTimer = 1500f
    }

    fun dispose() {

    }

}
