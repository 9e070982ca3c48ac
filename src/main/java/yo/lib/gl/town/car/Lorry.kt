/*
 * Draws a lorry car whose body is topped by one randomly chosen decoration, such as pizza, ice
 * cream, milk or post. randomiseStyle picks a decoration id from the weights in styleProbabilities
 * and a colour style from that decoration's list, then takes the matching symbol from the street
 * sprite tree and attaches it to the car container. doUpdateLight tints the body parts with the
 * style colours times the current light, then tints the decoration. The direction setter mirrors
 * the neon logo, and doTapSound plays a sound chosen by decoration. decorationMc and style are
 * lateinit, so randomiseStyle must run before light updates or direction changes.
 */
package yo.lib.gl.town.car

import color.ColorTransformUtil
import app.util.IntFormat
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.town.street.StreetLife

class Lorry(streetLife: StreetLife): Car(streetLife, "LorrySymbol") {
    /**
     * Counts pizza honks while state is 1, so successive taps alternate sounds: the first makes it
     * 1, which is odd, giving tarantella-02, and the next makes it 2, giving tarantella-03.
     */
    private var pizzaHonkCounter = 0
    private lateinit var decoration: Decoration
    private lateinit var decorationMc: DisplayObject
    private lateinit var style: LorryStyle
    /**
     * Stays -1 until a decoration is chosen; doTapSound then falls through to the base car sound.
     */
    private var decorationId = -1
    @JvmField
    var styleProbabilities: FloatArray

    init {
        setVectorIdentityWidth(160.55f)
        addHeadlight(72f, -27f)
        // Indexed by decoration id, so its size is the companion's final DECORATION_COUNT, which
        // is 7.
        styleProbabilities = FloatArray(DECORATION_COUNT)
        styleProbabilities[PIZZA] = 0.5f
        styleProbabilities[POST] = 0.5f
        styleProbabilities[PIZZA] = 0.5f
        styleProbabilities[MILK] = 0.5f
        styleProbabilities[MEAT] = 0.5f
        styleProbabilities[BREAD] = 0.5f
        styleProbabilities[HOT_DOG] = 0.1f
        honkSoundNames = arrayOf("honk-chrysler")
    }

    /**
     * A visible neonLogo gets airLight, and a visible flag or pizza child gets the plain light.
     * The whole decoration is tinted only when none of these parts was tinted.
     */
    private fun updateDecorationLight() {
        val decoContainer = decorationMc
        var containerColorChanged = false
        if (decoContainer is DisplayContainer) {
            var obj = decoContainer.getChildByNameOrNull("neonLogo")
            if (obj != null && obj.isVisible) {
                obj.colorTransform = airLight
                containerColorChanged = true
            }
            obj = decoContainer.getChildByNameOrNull("flag")
            if (obj != null && obj.isVisible) {
                obj.colorTransform = light
                containerColorChanged = true
            }
            obj = decoContainer.getChildByNameOrNull("pizza")
            if (obj != null && obj.isVisible) {
                obj.colorTransform = light
                containerColorChanged = true
            }
        }
        // Tinting the decoration as a whole here would overwrite the per-part tints set above.
        if (containerColorChanged) return
        decorationMc.colorTransform = light
    }

    /**
     * Mirrors the neonLogo child, when the decoration has one, so it reads correctly in both
     * travel directions.
     */
    private fun updateLogoDirection() {
        var dob: DisplayObject? = null
        val decoratorContainer = decorationMc
        if (decoratorContainer is DisplayContainer) {
            dob = decoratorContainer.getChildByNameOrNull("neonLogo")
        }
        if (dob == null) return
        // Direction 2 keeps the logo's natural orientation, and any other value flips it
        // horizontally.
        dob.scaleX = if (direction == 2) 1f else -1f
    }

    override fun doTapSound() {
        when (decorationId) {
            PIZZA -> {
                var name: String
                if (state == 1) {
                    pizzaHonkCounter++
                    name = if (pizzaHonkCounter%2 == 0) "tarantella-03" else "tarantella-02"
                } else {
                    name = "tarantella-01"
                }
                honk(name)
                return
            }

            ICE_CREAM -> {
                val name = if (state == 1) "entertainer-03" else "entertainer-01"
                // There is a 20% chance that entertainer-02 replaces the state-based choice.
                val definedName = if (RandomSource.nextDouble() < 0.2) "entertainer-02" else name
                honk(definedName)
                return
            }

            MILK -> {
                val index = RandomUtil.randomInt(1, 4)
                val name = "moo-" + IntFormat.format(index)
                honk(name)
                return
            }

            else -> {
                // HOT_DOG, BREAD, MEAT and POST decorations, and the unset -1, use the base car's
                // tap sound.
                super.doTapSound()
                return
            }
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()

        var dob = container.getChildByNameOrNull("color1")
        if (dob != null) {
            // v is shared, so each part is rebuilt from its style colour before the
            // light is multiplied in.
            ColorTransformUtil.setColor(v, style.color1)
            ColorTransformUtil.multiply(v, light)
            dob.colorTransform = v
        }

        dob = container.getChildByNameOrNull("color2")
        if (dob != null) {
            ColorTransformUtil.setColor(v, style.color2)
            ColorTransformUtil.multiply(v, light)
            dob.colorTransform = v
        }

        dob = container.getChildByNameOrNull("color3")
        if (dob != null) {
            ColorTransformUtil.setColor(v, style.color3)
            ColorTransformUtil.multiply(v, light)
            dob.colorTransform = v
        }

        // The decoration is tinted last, after the body colour parts.
        updateDecorationLight()
    }

    override fun randomise() {
        randomiseStyle()
        super.randomise()
    }

    /**
     * Decoration offsets are stored unscaled and multiplied by the landscape vector scale times
     * 0.85. At scale 1, for example, the pizza offset -65.75 becomes about -55.89.
     */
    fun randomiseStyle() {
        val landscapeVectorScale = getLandscapeVectorScale()
        val widthFactor = 0.85f
        val factor = landscapeVectorScale * widthFactor
        val templateRoot = streetLife.actorsSpriteTree
        val decorationId = RandomUtil.weightedIndex(styleProbabilities)
        this.decorationId = decorationId
        // The !! throws if the weighted pick returns an id that is not in ourDecorations.
        val decoration = ourDecorations[decorationId]!!
        this.decoration = decoration
        val style = RandomUtil.randomElement(decoration.styles)
        this.style = style
        // The symbol name is Lorry plus the decoration name with its first letter capitalised, so
        // iceCream gives LorryIceCream.
        decorationMc = templateRoot.requireDob("Lorry" + decoration.name.replaceFirstChar { it.uppercase() })
        decorationMc.x = decoration.x * factor
        decorationMc.y = decoration.y * factor
        var container = container
        container.addChild(decorationMc)
        // Only the pizza decoration is treated as a container with a neon logo and a flag. Each is
        // shown with an independent 50% chance.
        if (decorationId == PIZZA) {
            container = decorationMc as DisplayContainer
            val neonLogo = container.getChildByName("neonLogo")
            neonLogo.isVisible = RandomSource.nextDouble() < .5
            val flag = container.getChildByName("flag")
            flag.isVisible = RandomSource.nextDouble() < .5
            // Without the flag, the logo moves by 8 * factor, which is 6.8 at factor 0.85.
            if (!flag.isVisible) {
                neonLogo.y += 8 * factor
            }
        }
    }

    /**
     * @param decorationId is Lorry.PIZZA, Lorry.ICE_CREAM, Lorry.HOT_DOG, Lorry.BREAD, Lorry.MILK, Lorry.MEAT, Lorry.POST
     * @param style if null, a random style of the decoration is used.
     */
    fun setDecorationAndStyle(decorationId: Int, style: LorryStyle?) {
        // Sets only the id, the decoration and the style. The decoration display object is created
        // and attached only by randomiseStyle.
        this.decorationId = decorationId

        val decoration = ourDecorations[decorationId]!!
        this.decoration = decoration
        this.style = style ?: RandomUtil.randomElement(decoration.styles)
    }

    override var direction: Int
        get() = super.direction
        set(value) {
        // Returns early on an unchanged value, so the logo is not flipped again.
        if (direction == value) return
        super.direction = value
        updateLogoDirection()
    }

    companion object {
        /**
         * Colours are 0xRRGGBB values passed to LorryStyle.
         */
        const val beigeLight = 0xECD6AF
        const val blue = 0x84B8D1
        const val pink = 0xFFB4BF
        const val niceBlue = 0x4E7EAF

        private const val beigeDark = 0xC7B390
        private const val milk = 0xF2E8CD
        const val brown = 0xBF8055

        const val salad = 0xA4D2A8
        const val ice = 0xDBE3EA

        /**
         * Default styles for any decoration created without its own list; here that is bread.
         */
        private val STYLES = arrayOf(
                LorryStyle(beigeLight, beigeLight, blue),
                LorryStyle(milk, beigeLight, blue),
                LorryStyle(brown),
                LorryStyle(milk),
                LorryStyle(beigeDark)
        )


        private val MILK_STYLES = arrayOf(
                LorryStyle(ice)
        )

        private val MEAT_STYLES = arrayOf(
                LorryStyle(0xB5595E),
                LorryStyle(beigeLight),
                LorryStyle(beigeDark)
        )

        private val PIZZA_STYLES = createPizzaStyles()

        private fun createPizzaStyles(): Array<LorryStyle> {
            return arrayOf(
                    LorryStyle(0xF2E8CD, 0x927D58, 0x927D58),
                    LorryStyle(0xF2E8CD),
                    LorryStyle(0xECD6AF),
                    LorryStyle(0xC7B390),
                    LorryStyle(0xF2E8CD, 0x84B8D1, 0x84B8D1),
                    LorryStyle(0xECD6AF, 0xD96446, 0x388D38)
            )
        }

        private val ICE_CREAM_STYLES = arrayOf(
                LorryStyle(milk, pink, pink),
                LorryStyle(milk, salad, salad),
                LorryStyle(milk, blue, blue)
        )

        private val HOT_DOG_STYLES = arrayOf(
                LorryStyle(beigeDark)
        )

        private val POST_STYLES = arrayOf(
                LorryStyle(niceBlue, blue, blue)
        )

        /**
         * Each id takes the current count and then increments it, giving PIZZA=0 through POST=6
         * and leaving the count at 7. These must be declared before ourDecorations, because
         * companion initialisers run in order.
         */
        private var DECORATION_COUNT = 0
        val PIZZA = DECORATION_COUNT++
        val ICE_CREAM = DECORATION_COUNT++
        @JvmField
        val HOT_DOG = DECORATION_COUNT++
        @JvmField
        val BREAD = DECORATION_COUNT++
        val MILK = DECORATION_COUNT++
        val MEAT = DECORATION_COUNT++
        val POST = DECORATION_COUNT++

        private val ourDecorations = createDecorations()

        /**
         * Maps each decoration id to its name, its unscaled x/y offset and its style list.
         */
        private fun createDecorations(): HashMap<Int, Decoration> {
            val map = HashMap<Int, Decoration>()
            map.put(PIZZA, Decoration("pizza", -65.75f, -128.05f, PIZZA_STYLES))
            map.put(ICE_CREAM, Decoration("iceCream", -70.30f, -113.65f, ICE_CREAM_STYLES))
            map.put(HOT_DOG, Decoration("hotDog", -109.60f, -138.05f, HOT_DOG_STYLES))
            map.put(BREAD, Decoration("bread", -66.20f, -91.90f))
            map.put(MILK, Decoration("milk", -69.45f, -96.60f, MILK_STYLES))
            map.put(MEAT, Decoration("meat", -75.25f, -96.90f, MEAT_STYLES))
            map.put(POST, Decoration("post", -31.80f, -79.00f, POST_STYLES))
            return map
        }
    }

    /**
     * name forms the symbol name, and x and y are offsets that randomiseStyle scales.
     */
    private class Decoration @JvmOverloads constructor(var name: String, var x: Float, var y: Float, var styles: Array<LorryStyle> = STYLES)

}
