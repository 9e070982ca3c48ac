/*
 * Dresses a woman figure in two steps: randomise() picks hair, hat, glasses, mask, clothing, bag,
 * shoes, hand pose and umbrella colours, and buildArmature() later attaches matching coloured
 * pieces to the skeleton's head, body, hand and leg bones. Most choices are weighted by the
 * weather's feels-like temperature, so cold raises the odds of coats, scarves, gloves and boots.
 * The choices live in fields shared by the two steps, and the weight arrays are buffers refilled
 * on each randomise call. randomise must run before buildArmature, because the build makes no
 * random choices and only reads the current fields.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import app.util.FloatMath
import random.RandomSource
import math.MathUtils
import color.ColorConverter
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import app.tuple.WeightedValue
import app.random.RandomUtil
import app.random.WeightedChooser

open class WomanBody(private val woman: Woman, armatureFactory: ArmatureFactory) : ManBody(woman, armatureFactory) {
    /**
     * Index into HAIR_INDEX_TO_ID; the default SHORT is index 0.
     */
    private var hairIndex = SHORT
    /**
     * Weight buffer reused by randomise, with one slot per hair style.
     */
    private val pHair = FloatArray(HAIR_COUNT)
    private val pShoe = FloatArray(SHOE_COUNT)
    private var shoeIndex = SHOE
    private var blouse = false
    private var coat = false
    private var jacket = false
    private var jacketColor = 0xffffff
    private var blouseColor = 0xffffff
    private var strap = false
    private var strapColor = 0xffffff
    /**
     * 0 means no skirt; otherwise SKIRT or MINI_SKIRT.
     */
    private var skirt = 0
    private val pSkirt = FloatArray(SKIRT_COUNT)
    private var skirtColor = 0x303030
    private var sleeves = false
    private var collar = false
    private var scarf = false


    private var gloves = false
    private var glovesColor = 0xffffff
    /**
     * 0 means no bag; otherwise HAND_BAG or BIG_BAG.
     */
    private var bag = 0
    /**
     * Weights 0.8, 0.1 and 0.1 give no bag 80% of the time and each bag 10%.
     */
    var bagRandomiser = WeightedChooser(
        arrayOf(
            WeightedValue(0.8f, 0),
            WeightedValue(0.1f, HAND_BAG),
            WeightedValue(0.1f, BIG_BAG),
        )
    )
    private var bagColor = 0xffffff
    private val pNeckGarments = FloatArray(NECK_GARMENT_COUNT)

    /**
     * Replaces the parent's sitting-front posture count with this body's count of 9.
     */
    init {
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
    }

    /**
     * Each enabled garment is added to the CoatBody bone in the order written here, so reordering
     * these calls changes the order of the pieces.
     */
    private fun addBody(armature: Armature) {
        val coatBody = armature.findBone("CoatBody")


        if (collar) {
            coatBody.addWithLight("collar", coatColor)
        }
        if (scarf) {
            coatBody.addWithLight("scarf", coatColor)
        }
        if (jacket) {
            coatBody.addWithLight("jacket", jacketColor)
        }

        if (coat) {
            coatBody.addWithLight("coat", coatColor)
        }

        if (blouse) {
            coatBody.addWithLight("blouse", blouseColor)
        }

        if (skirt == SKIRT) {
            coatBody.addWithLight("skirt", skirtColor)
        }

        if (skirt == MINI_SKIRT) {
            coatBody.addWithLight("miniSkirt", skirtColor)
        }

        if (strap) {
            coatBody.addWithLight("strap", strapColor)
        }

        // Buttons are shared by coat and jacket, so one check covers both.
        if (coat || jacket) {
            coatBody.addDobOrNull("buttons")
        }
    }

    /**
     * The face pieces take the skin tone and the brow takes the hair colour; glasses and
     * sunglasses exclude each other.
     */
    private fun addFace(head: Bone) {
        val options = this
        head.addWithLight("face", options.skinTone)
        head.addWithLight("skin", options.skinTone)
        head.addWithColor("brow", options.hairColor)
        if (glasses == GLASSES) {
            head.addDobOrNull("glasses")
        } else if (glasses == SUN_GLASSES) {
            head.addDobOrNull("sunglasses")
        }

        if (medMask) {
            head.addDobOrNull("medMask")
        }
    }

    private fun addHair(head: Bone) {
        // Returns without adding anything when the index has no entry; all five hair indices are
        // mapped.
        val name = HAIR_INDEX_TO_ID[hairIndex] ?: return
        head.addDob(name).setColor(hairColor)
    }

    /**
     * Dresses one limb, either as a single Hand bone or, when that is missing, as a Shoulder and
     * Forearm pair. Skin is drawn unless both sleeves and gloves cover the limb.
     */
    private fun addHand(
        armature: Armature,
        side: String
    ) {
        var coatColor = this.coatColor
        // A jacket's colour wins over the coat's for sleeves.
        if (jacket) {
            coatColor = this.jacketColor
        }
        var hand = armature.findBoneOrNull("Hand$side")
        var shoulder: Bone? = null
        var forearm: Bone? = null
        if (hand != null) {
            // Hides this hand when the pose draws it elsewhere. For example, with HAND_DOWN and
            // primary side "Left", HandLeft is hidden because HandDown is shown instead; the baby
            // carriage pose also hides the right hand.
            if ((primaryHandBehavior != HAND_MOTION && primaryHandSide == side) || (primaryHandBehavior == HAND_BABY_CARRIAGE && side == "Right")) {
                hand.setVisible(false)
                return
            }
            // The bag goes on every Hand bone that reaches this point, whatever its side.
            if (bag == HAND_BAG) {
                hand.addWithLight("handBag", bagColor)
            }
            if (bag == BIG_BAG) {
                hand.addWithLight("bigBag", bagColor)
            }
        } else {
            // Fallback rig: the shoulder bone plays the role of the hand and needs a matching
            // forearm.
            hand = armature.findBoneOrNull("Shoulder$side")
            if (hand != null) {
                forearm = armature.findBoneOrNull("Forearm$side")
                shoulder = hand
            }
        }
        if (hand == null) return
        if (shoulder != null) {
            if (sleeves) {
                shoulder.addWithLight("sleeve", coatColor)
            } else {
                shoulder.addWithLight("skin", skinTone)
            }

            // A Shoulder bone without its Forearm stops the build here.
            if (forearm == null) throw IllegalStateException("Required value was null.".toString())
            if (sleeves) {
                forearm.addWithLight("sleeve", coatColor)
            }

            if (gloves) {
                forearm.addWithLight("glove", glovesColor)
            }

            // Skin is skipped only when both sleeves and gloves are on.
            if (!gloves || !sleeves) {
                forearm.addWithLight("skin", skinTone)
            }
        } else {
            // A hand whose display has a "shoulder" child gets shallow shoulder and forearm
            // containers, so the pieces split the same way as in the two-bone rig.
            if (hand.getFbChildByName("shoulder") != null) {
                val shoulder = hand.addShallowDob("shoulder") as DisplayContainer
                val forearm = hand.addShallowDob("forearm") as DisplayContainer
                if (sleeves) {
                    hand.addWithLight(shoulder, "sleeve", coatColor)
                } else {
                    hand.addWithLight(shoulder, "skin", skinTone)
                }

                if (sleeves) {
                    hand.addWithLight(forearm, "sleeve", coatColor)
                }

                if (gloves) {
                    hand.addWithLight(forearm, "glove", glovesColor)
                }

                if (!sleeves || !gloves) {
                    hand.addWithLight(forearm, "skin", skinTone)
                }
            } else {
                if (sleeves) {
                    hand.addWithLight("sleeve", coatColor)
                }

                if (gloves) {
                    hand.addWithLight("glove", glovesColor)
                }

                if (!gloves || !sleeves) {
                    hand.addWithLight("skin", skinTone)
                }
            }
        }
    }

    /**
     * HandDown and HandBabyCarriage are shown only in their own pose and dressed only when shown;
     * sides without bones are skipped inside addHand.
     */
    private fun addHands(armature: Armature) {
        val down: Bone? = armature.findBoneOrNull("HandDown")
        if (down != null) {
            down.setVisible(primaryHandBehavior == HAND_DOWN)

            if (down.isVisible()) {
                addHand(armature, "Down")
            }
        }

        val babyCarriage: Bone? = armature.findBoneOrNull("HandBabyCarriage")
        if (babyCarriage != null) {
            babyCarriage.setVisible(primaryHandBehavior == HAND_BABY_CARRIAGE)

            if (babyCarriage.isVisible()) {
                addHand(armature, "BabyCarriage")
            }
        }

        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * hatIndex 0 draws no hat; only the full hat also gets an optional back piece in the same
     * colour.
     */
    private fun addHat(head: Bone) {
        if (hatIndex == HAT) {
            head.addDob("hat").setColor(hatColor)
            val hatBack: DisplayObject? = head.addDobOrNull("hatBack")
            hatBack?.setColor(hatColor)
        } else if (hatIndex == CAP) {
            head.addDob("cap").setColor(hatColor)
        } else if (hatIndex == BERET) {
            head.addDob("beret").setColor(hatColor)
        }
    }

    /**
     * Face first, then hair, hat and an optional helmet, layered in that order on the Head bone.
     */
    private fun addHead(armature: Armature) {
        val head = armature.findBone("Head")
        addFace(head)
        addHair(head)
        addHat(head)
        if (hasHelmet) {
            addHelmet(head)
        }
    }

    private fun addLeg(
        armature: Armature,
        side: String
    ) {
        // Uses findBone, unlike the hand lookups, which use findBoneOrNull.
        val leg = armature.findBone("Leg$side")
        leg.addWithLight("skin", skinTone)
        if (shoeIndex == BOOT) {
            leg.addWithLight("boot", shoeColor)
        }
        if (shoeIndex == SHOE) {
            leg.addWithLight("shoe", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addThigh(armature, "Left")
        addThigh(armature, "Right")
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    private fun addThigh(
        armature: Armature,
        side: String
    ) {
        val thigh = armature.findBone("Thigh$side")
        thigh.addWithLight("skin", skinTone)
    }

    /**
     * Picks hat style and, if none is set yet, a hat colour.
     */
    private fun randomiseHat() {
        val temperature = woman.getWeather().feelsLikeTemperature.safeValue
        // This is the chance of no hat, and it rises with warmth. At 4° it is 0.1 (the midpoint of
        // -2..10), and at 20° it is 0.5.
        val probability =
            if (temperature < 15) {
                FloatMath.mapRange(temperature, -2f, 10f, 0f, 0.2f)
            } else {
                FloatMath.mapRange(temperature, 15f, 25f, 0.2f, 0.8f)
            }
        val r = RandomSource.random
        hatIndex =
            if (r.nextDouble() < probability) {
                0
            } else {
                // Spreads the rest evenly over 1..HAT_COUNT-1, that is HAT, CAP or BERET.
                1 + (r.nextDouble() * (HAT_COUNT - 1)).toInt()
            }
        // -1 marks an unset colour, so a colour given earlier is kept.
        if (this.hatColor == -1) {
            this.hatColor = RandomUtil.randomElement(WomanColor.DRESS)
        }
    }

    /**
     * The parent builds the base skeleton first, and the dressing steps then attach to its bones.
     */
    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    /**
     * Names the bone that carries the primary hand; posed hands have their own bones, and other
     * poses use the side-specific Hand bone.
     */
    override fun getPrimaryHandName(armature: Armature): String {
        return when (primaryHandBehavior) {
            HAND_DOWN -> "HandDown"
            HAND_BABY_CARRIAGE -> "HandBabyCarriage"
            else -> "Hand" + getPrimaryHandSide(armature)
        }
    }

    /**
     * Fields are set in dependency order: hat and coat colours come first because gloves, shoes
     * and bags copy them later.
     */
    override fun randomise() {
        super.randomise()
        val temperature = woman.getWeather().feelsLikeTemperature.safeValue

        randomiseHat()
        hairColor = RandomUtil.randomElement(ManColor.HAIR)
        // Black skin always gets black hair, overriding the random pick.
        if (skinTone == ManColor.SKIN_BLACK) {
            hairColor = 0x0
        }
        var p = pHair
        // Because SHORT is index 0, the later write sets p[0] to 0.5, so all five styles end up
        // weighted equally.
        p[0] = 0f
        p[LONG] = 0.5f
        p[SHORT] = 0.5f
        p[HAIR1] = 0.5f
        p[HAIR2] = 0.5f
        p[HAIR3] = 0.5f
        hairIndex = RandomUtil.weightedIndex(pHair)

        randomiseGlasses()

        randomiseMedMask()

        // Coat chance falls from 1 at 0° to 0 at 20°, so at 10° it is 0.5; from 20° up, 0.3 is
        // added.
        val coatProbability = FloatMath.mapRange(temperature, 0f, 20f, 1f, 0f) + (if (temperature < 20f) 0f else 0.3f)
        val r = RandomSource.random
        coat = r.nextDouble() < coatProbability
        coatColor = RandomUtil.randomElement(WomanColor.DRESS)
        // Without a coat, anything below 20° forces a jacket.
        jacket = r.nextDouble() < 0.5 || (!coat && temperature < 20f)
        jacketColor = RandomUtil.randomElement(WomanColor.DRESS)
        // The strap only appears on a coat without a jacket, and its colour is the coat colour
        // with saturation cut to 85%.
        strap = coat && !jacket && r.nextDouble() < 0.5f
        if (strap) {
            ColorConverter.rgbToHsl(coatColor, this.tempHsl)
            tempHsl.saturation = tempHsl.saturation * 0.85f
            strapColor = ColorConverter.hslToRgb(tempHsl)
        }

        // The blouse is the top layer used when there is neither coat nor jacket.
        if (!coat && !jacket) {
            blouse = true
            blouseColor = RandomUtil.randomElement(WomanColor.DRESS)
        }
        // Reset first so a coat always clears any skirt left from a previous call.
        skirt = 0
        if (!coat) {
            p = pSkirt
            p[0] = 0f
            p[SKIRT] = 0.8f
            p[MINI_SKIRT] = 0.2f
            skirt = RandomUtil.weightedIndex(pSkirt)
            skirtColor = RandomUtil.randomElement(WomanColor.SKIRT)
        }
        // At 20° the sleeve chance is 0.6; sleeves also need a coat or jacket.
        val sleeveProbability: Float = FloatMath.mapRange(temperature, 15f, 25f, 1f, 0.2f)
        sleeves = ((coat || jacket) && r.nextDouble() < sleeveProbability)
        p = pNeckGarments
        // Collar, scarf and none compete in one weighted pick, so at most one neck garment is
        // chosen. At 0° with sleeves, the weights are collar 1, scarf 0.5 and none 0.5.
        p[COLLAR] = FloatMath.mapRange(temperature, 0f, 10f, 1f, 0f)

        // A collar needs sleeves, so its weight is zeroed without them.
        if (sleeves.not()) {
            p[COLLAR] = 0f
        }
        p[SCARF] = FloatMath.mapRange(temperature, -10f, 10f, 1f, 0f)
        p[0] = FloatMath.mapRange(temperature, -10f, 10f, 0f, 1f)
        val neckGarment: Int = RandomUtil.weightedIndex(pNeckGarments)
        collar = (neckGarment == COLLAR)
        scarf = (neckGarment == SCARF)
        // At 5° the glove chance is 0.6.
        val glovesProbability: Float = FloatMath.mapRange(temperature, -5f, 15f, 1f, 0.2f)
        gloves = r.nextDouble() < glovesProbability
        if (gloves) {
            val rnd = r.nextDouble()
            // 20% dark grey, 30% hat colour, 20% coat colour and 30% jacket colour.
            glovesColor = when {
                rnd < 0.2 -> 0x222222
                rnd < 0.5 -> hatColor
                rnd < 0.7 -> coatColor
                else -> jacketColor
            }
        }
        bag = bagRandomiser.pick()
        // The hand pose is only chosen here when still unset (-1). A big bag always lowers the
        // hand, and a hand bag lowers it 20% of the time.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = HAND_MOTION
            if (bag == BIG_BAG || (bag != 0 && r.nextDouble() < 0.2)) {
                primaryHandBehavior = HAND_DOWN
            }
        }

        p = pShoe
        // At 10° the shoe weight is 0.505 and the boot weight is 0.7, so colder weather favours
        // boots.
        p[SHOE] = FloatMath.mapRange(temperature, 5f, 15f, 0.01f, 1f)
        p[BOOT] = FloatMath.mapRange(temperature, 5f, 20f, 1f, 0.1f)
        shoeIndex = RandomUtil.weightedIndex(pShoe)
        if (shoeIndex == BOOT) {
            shoeColor = RandomUtil.randomElement(WomanColor.BOOT)
        } else {
            // Non-boot shoes copy an outfit colour: 10% black, 30% hat, 30% gloves and 30% coat.
            val rnd = r.nextDouble()
            shoeColor = when {
                rnd < 0.1 -> 0x0
                rnd < 0.4 -> hatColor
                rnd < 0.7 -> glovesColor
                else -> coatColor
            }
            // Caps saturation at 0.4 and lightness at 0.5, so the copied colour turns muted and
            // dark.
            val color = ColorConverter.rgbToHsl(shoeColor, tempHsl)
            color.saturation = MathUtils.min(color.saturation, 0.4f)
            color.lightness = MathUtils.min(color.lightness, 0.5f)
            shoeColor = ColorConverter.hslToRgb(color)
        }
        // The bag matches either the hat or the final shoe colour, so this must follow the shoe
        // step.
        if (bag != 0) {
            bagColor = if (r.nextDouble() < 0.5) hatColor else shoeColor
        }
        // The foreground is a strongly saturated, dark shade of the background: saturation at
        // least 0.9 and lightness at most 0.25.
        umbrellaBackground = RandomUtil.randomElement(WomanColor.UMBRELLA)
        val ubp = ColorConverter.rgbToHsl(umbrellaBackground, tempHsl)
        ubp.saturation = MathUtils.max(ubp.saturation, 0.9f)
        ubp.lightness = MathUtils.min(ubp.lightness, 0.25f)

        umbrellaForeground = ColorConverter.hslToRgb(ubp)
        umbrellaStyle = "plain"
    }

    companion object {
        /**
         * Each counter hands out consecutive indices through post-increment and ends as the array
         * size. Hair runs SHORT=0 to HAIR3=4 with a count of 5, and shoes are BOOT=0 and SHOE=1.
         */
        private var HAIR_COUNT = 0
        private val SHORT = HAIR_COUNT++
        private val LONG = HAIR_COUNT++
        private val HAIR1 = HAIR_COUNT++
        private val HAIR2 = HAIR_COUNT++
        private val HAIR3 = HAIR_COUNT++
        // index 0 stands for "none" in the counters starting at 1
        private var HAT_COUNT = 1
        /**
         * Counters starting at 1 leave index 0 free, so HAT..BERET are 1..3 and HAT_COUNT ends at
         * 4.
         */
        private val HAT = HAT_COUNT++
        private val CAP = HAT_COUNT++
        private val BERET = HAT_COUNT++
        private var SHOE_COUNT = 0
        private val BOOT = SHOE_COUNT++
        private val SHOE = SHOE_COUNT++
        private var NECK_GARMENT_COUNT = 1
        private val COLLAR = NECK_GARMENT_COUNT++
        private val SCARF = NECK_GARMENT_COUNT++
        private var SKIRT_COUNT = 1
        private val SKIRT = SKIRT_COUNT++
        private val MINI_SKIRT = SKIRT_COUNT++
        private var BAG_COUNT = 1
        val HAND_BAG = BAG_COUNT++
        val BIG_BAG = BAG_COUNT++

        private val HAIR_INDEX_TO_ID: Map<Int, String> =
            object : HashMap<Int, String>() {
                // Maps every hair index to its display name for addHair.
                init {
                    put(SHORT, "hairShort")
                    put(LONG, "hairLong")
                    put(HAIR1, "hair1")
                    put(HAIR2, "hair2")
                    put(HAIR3, "hair3")
                }
            }
        const val HAND_BABY_CARRIAGE = 2
        const val SIT_FRONT_POSTURE_COUNT = 9

    }
}
