/*
 * A bus that picks its colors at construction. In 80% of cases it gets a beige top with a random
 * body color; otherwise both colors are the same. When hippie is set before the stage add, the
 * first add builds random flower, peace and heart decorations on five fixed plates. doUpdateLight
 * then tints these decorations with each light update. A hippie bus also plays its own tap sounds.
 */
package yo.lib.gl.town.car

import app.util.IntFormat
import random.RandomSource
import app.random.RandomUtil
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.street.StreetLife

class Hippobus(streetLife: StreetLife) : Car(streetLife, "HippobusSymbol") {
    /**
     * Stays null for non-hippie buses. Once it is set, later stage adds do not rebuild the
     * decorations, and doUpdateLight tints each entry.
     */
    private var decorations: ArrayList<DisplayObject>? = null

    @JvmField
    var hippie = false

    init {
        setVectorIdentityWidth(183f)
        addHeadlight(87f, -33f)
        // 80% chance of the two-tone scheme.
        if (RandomSource.random() < .8) {
            color1 = BIEGE
            color2 = RandomUtil.randomElement(BODY_ONLY_COLORS)
        } else {
            color1 = RandomUtil.randomElement(DOUBLE_COLORS)
            color2 = color1
        }
        honkSoundNames = CarSound.CUTE
    }


    override fun doStageAddedBeforeLight() {
        if (!hippie) return
        // Decorations built on an earlier stage add are still children; keep them.
        if (this.decorations != null) return
        val vectorScale = getLandscapeVectorScale() * 0.85f
        // add hippy decorations
        val decorations = ArrayList<DisplayObject>()
        this.decorations = decorations
        for (i in DECORATION_PLATES.indices) {
            // The last plate is left empty in 20% of builds.
            if (i == 4 && RandomSource.random() < 0.2) continue
            val plate = DECORATION_PLATES[i]
            // This index selects the symbol and also drives the when below, so DECORATION_SYMBOLS,
            // DECORATION_PROBABILITIES, PACIFIC_INDEX and HEART_INDEX must stay aligned.
            val index = RandomUtil.weightedIndex(DECORATION_PROBABILITIES)
            val name = DECORATION_SYMBOLS[index]
            val data: DisplayObject = streetLife.actorsSpriteTree.requireDob(name)
            // Only the position scales with the vector scale; the plate scale is used as is. E.g.
            // plate 1 at a vector scale of 1 lands at (-10.2, -29.75).
            data.x = plate.x * vectorScale
            data.y = plate.y * vectorScale
            data.scaleX = plate.scale
            data.scaleY = plate.scale

            when (index) {
                // Peace and heart signs tilt by up to π/3 (60 degrees) either way.
                PACIFIC_INDEX -> data.rotation = RandomUtil.randomBetween(-Math.PI.toFloat() / 3, Math.PI.toFloat() / 3)
                HEART_INDEX -> data.rotation = RandomUtil.randomBetween(-Math.PI.toFloat() / 3, Math.PI.toFloat() / 3)
                else -> {
                    val colors = HIPPIE_FLOWER_COLORS
                    // Any other index is treated as a flower, which must be a container with
                    // color1 to color3 children.
                    val container = data as DisplayContainer
                    container.getChildByName("color1").setColor(RandomUtil.randomElement(PRIMARY_HIPPIE_FLOWER_COLORS))
                    container.getChildByName("color2").setColor(RandomUtil.randomElement(colors))
                    // Half of the flowers get a white third layer.
                    container.getChildByName("color3").setColor(if (RandomSource.random() < 0.5) RandomUtil.randomElement(colors) else 0xffffff)
                    // random * 360 * π / 180 is a full-circle rotation in radians, from 0 to 2π.
                    data.rotation = ((RandomSource.random() * 360 * Math.PI / 180f).toFloat())
                }
            }

            decorations.add(data)
            addChild(data)
        }
    }

    override fun doTapSound() {
        if (hippie) {
            // The sound name is "hippi-" followed by the formatted random number.
            startSound("hippi-" + IntFormat.format(RandomUtil.randomInt(1, 4)), 1f)
        } else {
            super.doTapSound()
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        // Non-hippie buses have no decoration list, so only the base lighting applies.
        val decorations = decorations ?: return
        val n = decorations.size
        for (i in 0 until n) {
            val o = decorations[i]
            o.setColorTransform(light)
        }
    }

    companion object {
        private const val BIEGE = 0xe4d9c8
        private const val PACIFIC_INDEX = 1
        private const val HEART_INDEX = 2

        private val DOUBLE_COLORS = intArrayOf(
            0xe3d1c0, 0xd3bfa1, 0x98cce7, 0x98cdb2
        )

        private val BODY_ONLY_COLORS = intArrayOf(
            0x5ae3fc, 0x6991be, 0x98cce7, 0xfc8482, 0xe95c5c, 0x95cd69, 0xf5ce92
        )

        /**
         * Listing a color twice, as 0xa0dbee here and white below, makes it more likely when
         * entries are drawn uniformly.
         */
        private val PRIMARY_HIPPIE_FLOWER_COLORS = intArrayOf(
            0xa0dbee,
            0xa0dbee, 0xc0bfdf,
            0xfcc825, 0xf0c3c3, 0xfce025
        )

        private val HIPPIE_FLOWER_COLORS = intArrayOf(
            0xc0bfdf, 0xfff9c6, 0xfcc825, 0xa0dbee, 0xf0c3c3, 0xffe92c,
            0xceeae7,
            0xffffff, 0xffffff // white
        )

        private val DECORATION_PLATES = arrayOf(
            HippoDecorationPlate(-44f, -37f, 0.75f),
            HippoDecorationPlate(-12f, -35f, 1f),
            HippoDecorationPlate(19f, -34f, 0.65f),
            HippoDecorationPlate(48f, -41f, 0.65f),
            HippoDecorationPlate(72f, -31f, 0.57f)
        )

        private val DECORATION_SYMBOLS = arrayOf("HippoFlower", "HippoPacific", "HippoHeart")
        private val DECORATION_PROBABILITIES = floatArrayOf(1f, 0.1f, 0.1f)
    }
}
