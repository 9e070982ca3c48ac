/*
 * Picks a boy's hat, hair, coat, pants, shoes and accessories at random, weighted by the
 * feels-like temperature, and then attaches the matching named displays to the armature bones.
 * Each choice among options fills one of the weight arrays pHat, pCoat or pShoe and passes it to
 * RandomUtil.weightedIndex. Colours come from ColorPicker palettes, and some are shifted in HSL
 * through tempHsl. buildArmature reads only the fields that randomise fills, so the choices in
 * force when it runs decide what is drawn. It adds the head, body, hands and legs in that order.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import color.ColorConverter
import color.ColorPicker
import app.util.FloatMath
import random.RandomSource
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import app.random.RandomUtil

open class BoyBody(boy: Boy, armatureFactory: ArmatureFactory) : ManBody(boy, armatureFactory) {
    private var backpackColor = 0
    private var coatIndex = 0
    private var collar: Boolean = false
    private var gloves: Boolean = false
    private var hatEdge: Boolean = false
    private var hoodOff: Boolean = false
    private var hoodOn: Boolean = false
    private var pants: Boolean = false
    private var scarf: Boolean = false
    private var shortSleeves: Boolean = false
    private var sleeves: Boolean = false
    private val head = 1
    private var hairIndex = SHORT
    /**
     * Weights by hat index, where slot 0 means no hat. randomiseHat never writes the EDGE and
     * SUMMER_HAT slots, so they keep weight 0.
     */
    private val pHat = FloatArray(HAT_COUNT)
    private var hatEdgeColor = 0xffffff
    private var cupColor = 0xffffff
    private val body = 1
    private var scarfColor = 0xffffff
    /**
     * Weights by coat index, rewritten on every randomiseAnyone call.
     */
    private val pCoat = FloatArray(COAT_COUNT)
    private var glovesColor = 0xffffff
    private var pantsColor = 0xffffff
    /**
     * Weights indexed by BOOT and SHOE.
     */
    private val pShoe = FloatArray(SHOE_COUNT)
    private var shoeIndex = BOOT

    private fun addBody(armature: Armature) {
        val boneBody = armature.findBone("Body")
        // Displays go onto the Body bone in this order: the collar, then the scarf, then the one
        // coat variant coatIndex selects.
        if (collar) {
            boneBody.addWithLight("collar", coatColor)
        }
        addScarf(armature)
        if (coatIndex == JACKET_LONG) {
            boneBody.addWithLight("jacketLong", coatColor)
        }
        if (coatIndex == JACKET_SHORT) {
            boneBody.addWithLight("jacketShort", coatColor)
        }
        if (coatIndex == SHIRT) {
            boneBody.addWithLight("shirt", coatColor)
        }
        if (coatIndex == SHIRT_LONG) {
            boneBody.addWithLight("shirtLong", coatColor)
        }
        // Shirts and the short jacket show a pelvis in the pants colour, while a long jacket
        // covers it.
        if (coatIndex == SHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET_SHORT) {
            boneBody.addWithLight("pelvis", pantsColor)
        }
        if (backpack) {
            boneBody.addWithLight("backpack", backpackColor)
        }
    }

    private fun addFace(bone: Bone) {
        bone.addWithLight("skin", skinTone)
        bone.addWithLight("face", skinTone)
    }

    private fun addHair(bone: Bone) {
        // hairIndex is one of SHORT, HAIR2 or HAIR3. Hair is tinted without lighting, unlike the
        // face.
        if (hairIndex == SHORT) {
            bone.addWithColor("hairShort", hairColor)
        }
        if (hairIndex == HAIR2) {
            bone.addWithColor("hair2", hairColor)
        }
        if (hairIndex == HAIR3) {
            bone.addWithColor("hair3", hairColor)
        }
    }

    private fun addHand(armature: Armature, side: String) {
        // side forms the bone name, e.g. "HandLeft". The umbrella hand is dressed like the other
        // two.
        val boneHand = armature.findBone("Hand" + side)
        if (sleeves) {
            boneHand.addWithLight("sleeve", coatColor)
        }

        if (shortSleeves) {
            boneHand.addWithLight("shortSleeve", coatColor)
        }

        var skinColor = skinTone
        // With gloves on, the hand's skin display takes the glove colour, so no separate glove
        // sprite is needed.
        if (gloves) {
            skinColor = glovesColor
        }
        boneHand.addWithColor("skin", skinColor)
    }

    private fun addHands(armature: Armature) {
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    private fun addHat(bone: Bone) {

        // HATS holds distinct values, so at most one entry matches. hatIndex 0 (no hat) matches
        // none, and only the hood displays can then be added.
        for (i in HATS.indices) {
            val hatIndex = HATS[i]
            val hatName = HAT_NAMES[i]
            if (this.hatIndex == hatIndex) {
                if (hatIndex == SUMMER_HAT) {
                    bone.addDobOrNull(hatName)
                }
                var color = hatColor
                if (this.hatIndex == USHANKA && hatIndex == CUP) {
                    color = cupColor
                }
                if (hatIndex == EDGE && hatEdge) {
                    color = hatEdgeColor
                }
                bone.addWithColor(hatName, color)
            }
        }
        // randomiseHat never sets hoodOn and hoodOff together, and hoodOn forces hatIndex to 0.
        if (hoodOn) {
            bone.addWithColor("hoodOn", coatColor)
        }
        if (hoodOff) {
            bone.addWithColor("hoodOff", coatColor)
        }
    }

    private fun addHead(armature: Armature) {
        val boneHead = armature.findBone("Head")
        // The head bone must have an origin, because its scale is set directly.
        val origin = boneHead.origin ?: throw IllegalStateException("Required value was null.")
        val armatureScale = AnthropoUtil.getInfantHeadScaleForAge(man.age)
        val bodyScale = AnthropoUtil.getInfantScaleForAge(man.age)

        // head scale relative to the body scale for the age
        val scale = armatureScale / bodyScale
        origin.scaleX = scale
        origin.scaleY = scale

        addFace(boneHead)
        addHair(boneHead)
        addHat(boneHead)
    }

    private fun addLeg(armature: Armature, side: String) {
        val boneLeg = armature.findBone("Leg$side")
        // Armatures either have a separate thigh bone or draw the thigh on the leg bone. When a
        // thigh bone exists, displayLeg stays null and the later adds get null as their container.
        val boneThigh = armature.findBoneOrNull("Thigh$side")
        var displayLeg: DisplayContainer? = null
        if (boneThigh != null) {
            boneThigh.addWithLight(null, "pants", pantsColor)
        } else {
            boneLeg.addDob("thigh").setColor(pantsColor)
            // Without a thigh bone, the pants, skin and shoe displays go into this shallow "leg"
            // container.
            displayLeg = boneLeg.addShallowDob("leg") as DisplayContainer
        }
        // pants false means short pants, so the lower leg shows bare skin in skinTone.
        if (pants) {
            boneLeg.addWithLight(displayLeg, "pants", pantsColor)
        } else {
            boneLeg.addWithLight(displayLeg, "skin", skinTone)
        }
        if (shoeIndex == BOOT) {
            boneLeg.addWithColor(displayLeg, "boot", shoeColor)
        }
        if (shoeIndex == SHOE) {
            boneLeg.addWithColor(displayLeg, "shoe", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    private fun addScarf(armature: Armature) {
        // If the Body bone has a "scarf" child, a lit scarf is added only when scarf is chosen.
        // Otherwise a separate Scarf bone is shown or hidden and tinted. If neither exists,
        // nothing happens.
        val boneBody = armature.findBoneOrNull("Body")
        if (boneBody?.getFbChildByName("scarf") != null) {
            if (scarf) {
                boneBody.addWithLight("scarf", scarfColor)
            }
        }
        else {
            val boneScarf = armature.findBoneOrNull("Scarf")
            if (boneScarf != null) {
                boneScarf.setVisible(scarf)
                if (scarf) {
                    val scarfObject = boneScarf.getDisplay() as DisplayObject
                    scarfObject.setColor(scarfColor)
                }
            }
        }
    }

    private fun randomiseAnyone() {
        randomiseSkin()
        hairColor = ColorPicker.pick(ChildColor.HAIR)
        // Black skin always gets hair colour 0, overriding the palette pick.
        if (skinTone == ManColor.SKIN_BLACK) {
            hairColor = 0
        }
        val temperature = man.getWeather().feelsLikeTemperature.safeValue

        randomiseHat()
        // HAIR_COUNT is 3, so the index covers SHORT, HAIR2 and HAIR3. Any hat or a raised hood
        // then forces SHORT.
        hairIndex = (HAIR_COUNT * RandomSource.Default.random()).toInt()
        if (hatIndex != 0 || hoodOn) {
            hairIndex = SHORT
        }
        // The scarf chance falls from 0.9 at 0 degrees to 0 at 8, e.g. 0.45 at 4 degrees.
        scarf = RandomSource.Default.random() < FloatMath.mapRange(temperature, 0f, 8f, 0.9f, 0f)

        val coatWeights = pCoat
        coatWeights[JACKET_SHORT] = FloatMath.interpolateAcrossRange(temperature, -10f, 0f, 15f, 20f, 0f, 1f)
        // At 10.5 degrees the weights are 0.5 for the long jacket, 0.5 for the long shirt and 0.1
        // for the short shirt.
        coatWeights[JACKET_LONG] = FloatMath.mapRange(temperature, 5f, 16f, 1f, 0.0f)

        var clothingFactor = FloatMath.mapRange(temperature, 5f, 16f, 0f, 1f)
        coatWeights[SHIRT] = 0.2f * clothingFactor
        coatWeights[SHIRT_LONG] = clothingFactor

        coatIndex = RandomUtil.weightedIndex(coatWeights)

        var coatList = ChildColor.COAT
        if (coatIndex == JACKET_LONG) {
            // Long jackets draw from their own palette, while the other coats use the child coat
            // palette.
            coatList = LONG_COAT_COLORS
        }
        coatColor = ColorPicker.pick(coatList)

        // shortPants are worn in summer
        val summerFactor = FloatMath.mapRange(temperature, 10f, 30f, 0f, 1f)
        // Long pants are worn with chance 1 - summerFactor, e.g. half the time at 20 degrees.
        pants = !(RandomSource.Default.random() < summerFactor)
        backpack = RandomSource.Default.random() < 0.1
        // The backpack colour is picked even when there is no backpack.
        backpackColor = ColorPicker.pick(BACKPACK_COLORS)

        // jackets always have sleeves
        clothingFactor = FloatMath.mapRange(temperature, 15f, 25f, 1f, 0.2f)
        // Without a jacket, the chance of sleeves falls from 1 at 15 degrees to 0.2 at 25. When
        // there are no sleeves, short sleeves appear 70% of the time.
        sleeves = coatIndex == JACKET_LONG || coatIndex == JACKET_SHORT || RandomSource.Default.random() < clothingFactor
        if (!sleeves) {
            shortSleeves = RandomSource.Default.random() < 0.7
        }

        // collar is less likely when it is warm
        if (sleeves) {
            clothingFactor = FloatMath.mapRange(temperature, 0f, 10f, 1f, 0f)
            collar = RandomSource.Default.random() < clothingFactor
        }
        // gloves is cleared first, so a body without sleeves never gets gloves from this call.
        gloves = false
        if (sleeves) {
            clothingFactor = FloatMath.mapRange(temperature, -5f, 15f, 1f, 0f)
            gloves = RandomSource.Default.random() < clothingFactor
        }

        // Short pants take their colour from the coat palette.
        val pantsColors = if (pants) ChildColor.PANTS else ChildColor.COAT
        pantsColor = ColorPicker.pick(pantsColors)

        val shoeWeights = pShoe
        // Boots always weigh 1 and shoes rise from 0.01 at 5 degrees to 1 at 15, so both are
        // equally likely at 15 degrees.
        shoeWeights[SHOE] = FloatMath.mapRange(temperature, 5f, 15f, 0.01f, 1f)
        shoeWeights[BOOT] = 1f
        shoeIndex = RandomUtil.weightedIndex(shoeWeights)

        var shoeColors = BOOT_COLORS
        // Above 10 degrees, the footwear colour comes from the sneaker palette.
        if (temperature > 10f) {
            shoeColors = ManColor.SNEAKERS
        }
        shoeColor = ColorPicker.pick(shoeColors)

        // scarf either takes one of the sneaker colors or matches the hat (with chance 0.5)
        val colors = ManColor.SNEAKERS
        scarfColor = if (RandomSource.Default.random() < 0.5) colors[(RandomSource.Default.random() * colors.size).toInt()] else hatColor

        var color = coatColor
        // 60% of the time the hat edge gets the hat colour moved 0.1 toward mid lightness (0.7
        // becomes 0.6, 0.3 becomes 0.4). Otherwise it gets the coat colour.
        if (RandomSource.Default.random() < 0.6) {
            val hsl = ColorConverter.rgbToHsl(hatColor, tempHsl)
            val brightness = hsl.lightness
            hsl.lightness = if (brightness > 0.5f) brightness - 0.1f else brightness + 0.1f
            color = ColorConverter.hslToRgb(hsl)
        }

        hatEdgeColor = color
        if (gloves) {
            // Gloves match the coat or, half the time, the hat.
            glovesColor = coatColor
            if (RandomSource.Default.random() < 0.5) {
                glovesColor = hatColor
            }
        }
        umbrellaBackground = ColorPicker.pick(WomanColor.UMBRELLA)
    }

    private fun randomiseHat() {
        val temperature = man.getWeather().feelsLikeTemperature.safeValue
        // no hat gets more likely when it is warm
        val hatWeights = pHat
        // The no-hat weight rises from 0 at 0.01 degrees to 2 at 10, so bare heads grow more
        // common as it warms.
        hatWeights[0] = FloatMath.mapRange(temperature, 0.01f, 10f, 0f, 2f)

        val warmHatFactor = FloatMath.mapRange(temperature, 0f, 10f, 0f, 1f)
        val coldHatFactor =  FloatMath.mapRange(temperature, 5f, 16f, 1f, 0f)
        hatWeights[PEAKED_CAP] = warmHatFactor
        hatWeights[BASEBALL_CAP] = warmHatFactor
        hatWeights[CUP] = coldHatFactor
        hatWeights[BEANIE] = coldHatFactor
        // The ushanka weight goes from 1 at -5 degrees to 0 at 0.
        hatWeights[USHANKA] = FloatMath.mapRange(temperature, -5f, 0f, 1f, 0f)

        val index = RandomUtil.weightedIndex(hatWeights)
        hatIndex = index

        // A raised hood needs a temperature above -10. At 25 degrees its chance is 0.2 × 0.5 =
        // 0.1.
        hoodOn = (temperature > -10f && RandomSource.Default.random() < FloatMath.mapRange(temperature, 20f, 30f, 1f, 0f) * 0.2)
        if (hoodOn) {
            hatIndex = 0
        }

        hoodOff = !hoodOn && hatIndex != USHANKA && RandomSource.Default.random() < 0.2
        // hatEdge tests the weighted pick (index), not hatIndex, so a raised hood does not clear
        // it.
        hatEdge = (index == CUP || index == BEANIE) && RandomSource.Default.random() < 0.5

        randomiseHatColors()
    }

    private fun randomiseHatColors() {
        // An ushanka's cupColor is the hat colour with lightness lowered by 0.1. Every other hat
        // takes a plain palette colour.
        if (hatIndex == USHANKA) {
            hatColor = ColorPicker.pick(ManColor.USHANKA)
            val hsl = ColorConverter.rgbToHsl(hatColor, tempHsl)
            hsl.lightness = hsl.lightness - 0.1f
            cupColor = ColorConverter.hslToRgb(hsl)
            return
        }

        hatColor = ColorPicker.pick(HAT_COLORS)
    }

    override fun buildArmature(name: String):Armature {
        // The base armature is built first, and the head, body, hands and legs are then dressed in
        // that order.
        val armature = super.buildArmature( name)

        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    override fun randomise() {
        // This runs only randomiseAnyone, not the base randomise.
        randomiseAnyone()
    }

    companion object {
        val LONG_COAT_COLORS = intArrayOf(0xD0D0D0, 0x505050, 0x505050, 0x818080, 0x705943, 0x725232, 0x364935,
                0x363D70, 0x283459, 0x8E7A57, 0x83461B)
        val HAT_COLORS = intArrayOf(0xEEEEEE, 0x505050, 0x818080, 0x705943, 0x4F874C, 0x6B8E47, 0x2F3E70, 0x4369A2,
                0x920A10, 0xC4A56F, 0xE4D361, 0xD38A56)
        val BOOT_COLORS = intArrayOf(0x505050, 0x7B6E56, 0x57390E, 0x3B5188, 0x4F6C4E)
        val BACKPACK_COLORS = intArrayOf(0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x3B5188,
                0x3B5188, 0x4F6C4E, 0x4F6C4E, 0xD5BC91, 0x7AA4BE, 0x601520, 0xD38A56)
        private val SHORT = 0
        private val HAIR2 = 1
        private var HAIR_COUNT = 3
        private val HAIR3 = 2
        private val BEANIE = 1
        private val CUP = 2
        private val PEAKED_CAP = 3
        private val USHANKA = 4
        private val BASEBALL_CAP =5
        private val EDGE = 6
        private var HAT_COUNT = 8
        private val SUMMER_HAT = 7

        /**
         * HATS and HAT_NAMES are parallel arrays, matched by position in addHat. Index 0 (no hat)
         * is not in them.
         */
        private val HATS = intArrayOf(CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE, SUMMER_HAT)

        private val HAT_NAMES = arrayOf("cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat")
        private val SHIRT = 0
        private val SHIRT_LONG = 1
        private val JACKET_SHORT = 2
        private val JACKET_LONG = 3
        private var COAT_COUNT = 4
        private val BOOT = 0
        private val SHOE = 1
        private var SHOE_COUNT = 2
    }
}
