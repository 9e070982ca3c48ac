/*
 * Attaches animated cloud sprites to the host's clouds. spawnCloudAnywhere chooses a cloud through
 * findRandomFreeCloud, falling back to the first cloud, and spawnCloud builds a CloudSprite from
 * an atlas frame and stores it on that cloud. scheduleSpawns instead queues one staggered
 * spawnCloud per bare cloud on the host's thread controller. The atlas must be set before any
 * spawn runs, and a non-null cloudSprite marks a cloud as taken.
 */
package landscape.clouds

import app.random.RandomUtil
import app.random.WaitingPool
import random.RandomSource
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas
import kotlin.math.abs

class CloudSpawner(private val host: CloudHost) {

    companion object {
        private val cloudNames = arrayOf(
            "cat_00",
            "dog_small",
            "sheep_00",
            "teddy_drunk",
            "zyxel"
        )
    }

    /**
     * Assigned by CumulusController once its texture atlas load finishes; reading it earlier
     * throws.
     */
    lateinit var atlas: TextureAtlas

    private fun findRandomFreeCloud(): Cloud? {
        val h = host.height
        val w = host.width
        val free = ArrayList<Cloud>()
        val clouds = host.clouds
        val n = clouds.size
        for (i in 0 until n) {
            val c = clouds.get(i)
            val dx = c.speed
            val sprite = c.sprite
            val x = c.x
            val y = c.y
            val spriteWidth: Float = sprite.width
            val spriteHeight: Float = sprite.height
            val right = x + spriteWidth
            var isFree = true
            // Slow clouds, under 15 in either direction, qualify only while fully inside the view
            // band; faster ones must lie in the half they move out of. With w = 1000 and a
            // 200-wide sprite, a fast right-moving cloud qualifies for x between -200 and 300.
            if (abs(dx) < 15f) {
                if (dx >= 0) {
                    if (!(x > 0 && right < w)) isFree = false
                } else {
                    if (!(x > spriteWidth && right < spriteWidth + w)) isFree = false
                }
            } else {
                if (dx >= 0) {
                    if (!(x > -spriteWidth && right < w / 2)) isFree = false
                } else {
                    if (!(x > w / 2 && right < spriteWidth + w)) isFree = false
                }
            }
            // Clouds with y below -h minus a quarter of their sprite height never qualify.
            if (y < -h - spriteHeight / 4) isFree = false
            if (isFree) {
                if (c.cloudSprite == null) {
                    free.add(c)
                }
            }
        }
        if (free.size != 0) {
            return free[(RandomSource.nextFloat() * free.size).toInt()]
        }
        return null
    }

    fun spawnCloud(cloud: Cloud, textureIndex: Int) {
        if (cloud.cloudSprite != null) {
            return
        }
        var t = textureIndex
        // -1 asks for a random frame index bounded by the number of cloud names.
        if (t == -1) {
            t = RandomUtil.randomInt(0, cloudNames.size - 1)
        }
        val textures = atlas.getTextures("amelie")
        val clipSet = MovieClip(textures)
        clipSet.isVisible = false
        clipSet.frame = t
        val cloudSprite = CloudSprite(cloud, clipSet)
        cloud.addChild(cloudSprite)
        val sprite = cloud.sprite
        val cf = cloudSprite.clipSet.frames[t]
        // Sizes the clip to the cloud's own sprite: a 200-wide sprite over a 100-wide frame gives
        // scaleX 2.
        cloudSprite.scaleX = sprite.width / cf.textureSize.width
        cloudSprite.scaleY = sprite.height / cf.textureSize.height
        if (RandomSource.nextFloat() < 0.5) {
            cloudSprite.flipX = true
        }
        // Set last, so the guard above and findRandomFreeCloud see the cloud as taken only once it
        // is fully built.
        cloud.cloudSprite = cloudSprite
    }

    fun spawnCloudAnywhere() {
        var cloud = findRandomFreeCloud()
        if (cloud == null) {
            val clouds = this.host.clouds
            if (clouds.size == 0) {
                return
            }
            // When no cloud qualifies, the first cloud is used unless it already carries a sprite.
            cloud = clouds.get(0)
            if (cloud.cloudSprite != null) {
                return
            }
        }
        spawnCloud(cloud, -1)
    }

    fun update() {
    }

    fun scheduleSpawns() {
        val clouds = this.host.clouds
        var freeIndex = clouds.size
        val textureCount = cloudNames.size
        val pool = WaitingPool(textureCount, 3)
        val cloudCount = clouds.size

        for (i in 0 until cloudCount) {
            val cloud = clouds.get(i)
            if (cloud.cloudSprite != null) {
                freeIndex += 1
                continue
            }
            if (i == freeIndex) {
                return
            }
            // Each bare cloud starts 400 ms per index later, so cloud 3 spawns after 1200 ms, with
            // its frame taken from the WaitingPool.
            scheduleSpawn(cloud, i * 400L, pool.next())
        }
    }

    private fun scheduleSpawn(cloud: Cloud, dt: Long, textureIndex: Int) {
        // spawnCloud rechecks cloudSprite when the task runs, so a cloud filled in the meantime is
        // skipped.
        host.threadController.schedule({
            this.spawnCloud(cloud, textureIndex)
        }, dt)
    }
}
