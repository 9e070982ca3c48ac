/*
 * Builds and dresses a male town figure from dragonBones armatures, choosing its clothes, hair,
 * hat and hand item at random based on the weather's feels-like temperature and the gentleman's
 * role. randomise() fills private appearance fields: first skin, hair and umbrella, then one
 * role-specific outfit routine, then the shared finishing pass. buildArmature() later reads those
 * fields and attaches the matching named displays to the bones. The bear, moroz and claus roles
 * skip randomising and use fixed costume skins instead. The hat, hair and coat choices are small
 * integer indices set up in the companion object, and the weight arrays pHat, pCoat and pShoe are
 * sized from those counts.
 */
package yo.lib.gl.town.man

import color.ColorPicker
import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import app.util.FloatMath
import random.RandomSource
import app.random.RandomUtil
import app.random.WeightedChooser
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import app.tuple.WeightedValue

/**
 * Holds the gentleman's randomised look in private fields and turns it into bone displays, so
 * randomise() has to run before buildArmature() for an ordinary role, because every add* step
 * reads those fields.
 */
class GentlemanBody(private val gentleman: Gentleman, armatureFactory: ArmatureFactory) : ManBody(gentleman, armatureFactory) {

    // body components
    private var buttons = false
    /**
     * Set by randomiseAfter whenever shirtCollar is on, so that addBody draws the open chest in
     * the skin tone under the collar.
     */
    private var bodyChest = false
    /**
     * Turned on when a tie or bow tie is worn; addBody then draws "shirtChest" in shirtColor
     * behind it.
     */
    private var shirtChest = false
    private var shirtCollar = false
    private var stripedTShirt = false
    /**
     * Gives the ManBody fields the companion's front-sitting posture count (9) and newspaper
     * posture index (5).
     */
    init {
        sitFrontPostureCount = Companion.SIT_FRONT_POSTURE_COUNT
        sitFrontPostureNewspaperIndex = Companion.SIT_FRONT_POSTURE_NEWSPAPER_INDEX
    }
    /**
     * The base armature is built first and then dressed. The three costume roles get a whole-body
     * skin. Every other role has the costume skins stripped and gets its head, body, hands and
     * legs added from the randomised fields.
     */
    override fun buildArmature(name: String): Armature {
        val r = super.buildArmature(name)

        val role = gentleman.role
        if (role == Gentleman.Companion.BEAR) {
            addBear(r)
        } else if (role == Gentleman.Companion.MOROZ) {
            addMoroz(r)
        } else if (role == Gentleman.Companion.CLAUS) {
            addClaus(r)
        } else {
            removeSkins(r)
            addHead(r)
            addBody(r)
            // Only the "SitFront" armature has a PelvisFront bone to colour; addBody skips its own
            // pelvis layer for that same armature.
            val isSitFront = r.name == "SitFront"
            if (isSitFront) {
                addPelvisFront(r)
            }
            addHands(r)
            addLegs(r)
        }
        return r
    }

    /**
    * Removes role skins from the bone displays
    */
    private fun removeSkins(r: Armature) {
        // Walks every bone and removes any child named like a costume skin (bear, moroz, claus),
        // so an ordinary gentleman never shows costume art that the armature carries.
        val bones = r.bones
        val n = bones.size
        for (i in 0..n - 1) {
            val bone = bones[i]
            // Bones whose display is not a container cannot hold named children, so there is
            // nothing to remove from them.
            if (bone.getDisplay() !is DisplayContainer) {
                continue
            }

            val c = bone.getDisplay() as DisplayContainer
            var j = 0
            val l = GentlemanBody.Companion.SKINS.size
            while (j < l) {
                // A missing skin child gives null and is skipped. A found one is detached through
                // its own parent, which may be deeper than the bone's container.
                val skinNode = c.getChildByNameOrNull(GentlemanBody.Companion.SKINS[j])
                if (skinNode != null) {
                    var p = skinNode.parent
                    if (p != null) {
                        p.removeChild(skinNode)
                    }
                }
                j++
            }
        }
    }

    /**
     * A moroz gentleman carries the "moroz" display in place of the default umbrella content;
     * every other role uses the inherited umbrella content.
     */
    override fun doCreateUmbrellaContent(bone: Bone, parent: DisplayContainer?) {
        val isMoroz = gentleman.role == Gentleman.Companion.MOROZ
        if (isMoroz) {
            bone.addDob(parent, "moroz")
        }

        if (!isMoroz) {
            super.doCreateUmbrellaContent(bone, parent)
        }
    }

    /**
     * With HAND_DOWN the item hangs from the dedicated "HandDown" bone; otherwise the bone is
     * "Hand" plus the primary side, for example "HandLeft".
     */
    override fun getPrimaryHandName(armature: Armature): String {
        return if (primaryHandBehavior == ManBody.Companion.HAND_DOWN) {
            "HandDown"
        }
        else {
            "Hand" + getPrimaryHandSide(armature)
        }
    }

    override fun getUmbrellaSideHandName(armature: Armature): String {
        // In the Profile and Front armatures the umbrella sits in the primary hand. In any other
        // armature it goes to the opposite side of the current armature's primary hand, so a
        // primary side of "Left" gives "HandRight". checkNotNull throws if currentArmature is
        // null.
        val name = if (armature.name == "Profile" || armature.name == "Front") {
            getPrimaryHandName(armature)
        }
        else {
            "Hand" + (if (getPrimaryHandSide(checkNotNull(currentArmature)) == "Left") "Right" else "Left")
        }
        return name
    }

    /**
     * Stores the feels-like temperature first, because every probability below is mapped from
     * myTemperature.
     */
    override fun randomise() {
        myTemperature = gentleman.getWeather().feelsLikeTemperature.safeValue
        val role = gentleman.role
        // The costume roles return before any clothing is picked; their whole look is set while
        // the armature is built.
        val isBear = role == Gentleman.Companion.BEAR || role == Gentleman.Companion.MOROZ || role == Gentleman.Companion.CLAUS
        if (isBear) {
            return
        }

        // Skin and hair are picked before the outfit; the finishing pass runs after it because it
        // reads coatIndex, pants, shoeIndex, hatColor and coatColor set by the role routine.
        randomiseBefore()

        if (gentleman.role == Gentleman.Companion.CAPITALIST) {
            randomiseCapitalist()
        } else if (gentleman.role == Gentleman.Companion.SOLDIER) {
            randomiseSoldier()
        } else if (gentleman.role == Gentleman.Companion.BUBBA) {
            randomiseBubba()
        } else if (gentleman.role == Gentleman.Companion.SUMMER_COSTUME) {
            randomiseSummerCostume()
        } else if (gentleman.role == Gentleman.Companion.BIKER) {
            randomiseBiker()
        } else if (gentleman.role == Gentleman.Companion.TRAIN_ENGINEER) {
            randomiseTrainEngineer()
        } else {
            randomiseAnyone()
        }

        randomiseAfter()
    }

    private fun randomiseBefore() {
        randomiseSkin()
        randomiseHair()
        randomiseUmbrella()
    }

    /**
     * Finishes the outfit. Accessories that are still -1 (hand item, hand behaviour, sleeves,
     * gloves, socks) are picked now. These fields are private and never set back to -1 here, so a
     * later randomise() keeps them.
     */
    private fun randomiseAfter() {
        randomiseGlasses()
        randomiseMedMask()
        // With the chooser's weights 0.8, 0.1, 0.02 and 0.02, most gentlemen carry nothing (index
        // 0).
        if (handItem == -1) {
            handItem = handItemRandomiser.pick()
        }
        // An empty hand is drawn in motion; any carried item forces the hand down so the item
        // hangs from the HandDown bone.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = ManBody.Companion.HAND_MOTION
            if (handItem != 0) {
                primaryHandBehavior = ManBody.Companion.HAND_DOWN
            }
        }

        // Only the long coat can show buttons, with a 50% chance.
        if (coatIndex == GentlemanBody.Companion.COAT) {
            buttons = RandomSource.nextFloat() < 0.5
        }
        // Sleeves are picked before gloves because randomiseGloves gives no gloves to bare arms
        // (sleeves 0).
        if (sleeves == -1) {
            this.randomiseSleeves()
        }
        if (gloves == -1) {
            this.randomiseGloves()
        }
        // A collar shows the skin under it, so the chest layer is switched on with it.
        if (shirtCollar) {
            bodyChest = true
        }

        if (tie || bowTie) {
            shirtChest = true
        }

        // A pelvis is worn for the T-shirt, long shirt and jacket, whose hems do not reach down to
        // the legs.
        pelvis = (coatIndex == GentlemanBody.Companion.TSHIRT || coatIndex == GentlemanBody.Companion.SHIRT_LONG || coatIndex == GentlemanBody.Companion.JACKET)
        // Socks come last because randomiseSocks depends on shoeIndex and pants, which the role
        // routine has just set.
        if (socks == -1) {
            this.randomiseSocks()
        }
    }

    /**
     * Picks a businessman's outfit. The hat and cylinder weights fall from 1 at 5° to 0 at 25°,
     * and the cap weight rises from 0 at -5° to 1 at 10°. So at 15° the hat and cylinder weigh 0.5
     * each against a cap near 1.
     */
    private fun randomiseCapitalist() {
        pHat.fill(0f)
        pHat[GentlemanBody.Companion.HAT] = FloatMath.mapRange(myTemperature, 5f, 25f, 1f, 0f)
        pHat[GentlemanBody.Companion.CYLINDER] = FloatMath.mapRange(myTemperature, 5f, 25f, 1f, 0f)
        pHat[GentlemanBody.Companion.CAP] = FloatMath.mapRange(myTemperature, -5f, 10f, 0f, 1f)
        hatIndex = RandomUtil.weightedIndex(pHat)

        if (hatColor == -1) {
            hatColor = ColorPicker.pickColor(ManColor.BUSINESS_HAT)
        }

        pCoat.fill(0f)
        pCoat[GentlemanBody.Companion.COAT] = getCoatP(GentlemanBody.Companion.COAT)
        // Only the COAT slot gets a weight, so the coat is the only garment with a non-zero chance
        // here.
        coatIndex = RandomUtil.weightedIndex(pCoat)

        coatColor = ColorPicker.pickColor(ManColor.COAT)

        if (coatIndex == GentlemanBody.Companion.TSHIRT) {
            shirtCollar = RandomSource.nextFloat() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < RandomSource.nextFloat()
            }
        }
        // Half the time there is a tie; otherwise a bow tie with a 90% chance. shirtChest is then
        // derived from the result.
        if (RandomSource.nextFloat() < 0.5) {
            tie = true
        } else {
            bowTie = 0.1 < RandomSource.nextFloat()
        }
        shirtChest = tie || bowTie

        pants = true
        pantsColor = ColorPicker.pickColor(ManColor.PANTS)
        shoeIndex = GentlemanBody.Companion.SHOE

        shoeColor = ColorPicker.pickColor(ManColor.BUSINESS_SHOES)
    }

    /**
     * One colour from the military palette is shared by the hat (unless one is already set), the
     * coat and the trousers, so the uniform matches.
     */
    private fun randomiseSoldier() {
        val softColor = ColorPicker.pickColor(ManColor.MILITARY)


        // A military hat 90% of the time, otherwise hat index 0, which is no hat.
        val isMilitaryHat = !(RandomSource.nextFloat() < 0.1)
        hatIndex = if (isMilitaryHat) GentlemanBody.Companion.MILITARY_HAT else 0
        if (hatColor == -1) {
            hatColor = softColor
        }

        pCoat.fill(0f)
        pCoat[GentlemanBody.Companion.COAT] = getCoatP(GentlemanBody.Companion.COAT)
        pCoat[GentlemanBody.Companion.SHIRT_LONG] = getCoatP(GentlemanBody.Companion.SHIRT_LONG)
        // The T-shirt weight is quadrupled. At 22° it is 4/7 ≈ 0.57 from getCoatP, which becomes ≈
        // 2.29, well above the long shirt's 0.3.
        pCoat[GentlemanBody.Companion.TSHIRT] = getCoatP(GentlemanBody.Companion.TSHIRT) * 4
        coatIndex = RandomUtil.weightedIndex(pCoat)

        coatColor = softColor

        if (coatIndex == GentlemanBody.Companion.TSHIRT) {
            shirtCollar = RandomSource.nextFloat() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < RandomSource.nextFloat()
            }
        }

        pants = true
        pantsColor = softColor
        shoeIndex = GentlemanBody.Companion.SHOE

        shoeColor = ColorPicker.pickColor(ManColor.BUSINESS_SHOES)
    }

    /**
     * A fixed striped, collared T-shirt with shorts (pants false) in 0xeeeeee and sneakers; a
     * summer hat 90% of the time.
     */
    private fun randomiseBubba() {
        hatIndex = if (RandomSource.nextFloat() < 0.1) 0 else GentlemanBody.Companion.SUMMER_HAT
        coatIndex = GentlemanBody.Companion.TSHIRT
        coatColor = ColorPicker.pickColor(ManColor.BUBBA_TSHIRT)
        shirtCollar = true
        stripedTShirt = true
        stripeColor = ColorPicker.pickColor(ManColor.BUBBA_STRIPES)
        pants = false
        pantsColor = 0xeeeeee
        shoeIndex = GentlemanBody.Companion.SHOE

        shoeColor = ColorPicker.pickColor(ManColor.SNEAKERS)
    }

    /**
     * One colour m is used for the hat (unless already set), jacket, trousers and shoes. Four hats
     * share equal weight before the temperature-based no-hat roll.
     */
    private fun randomiseSummerCostume() {
        val m = ColorPicker.pickColor(ManColor.SUMMER_COSTUME)
        pHat.fill(0f)
        pHat[GentlemanBody.Companion.HAT] = 1f
        pHat[GentlemanBody.Companion.PANAMA] = 1f
        pHat[GentlemanBody.Companion.CAP] = 1f
        pHat[GentlemanBody.Companion.SUMMER_HAT] = 1f
        hatIndex = RandomUtil.weightedIndex(pHat)
        // noHatP can replace the picked hat with no hat; at 15° that chance is 0.4.
        if (RandomSource.nextFloat() < noHatP) {
            hatIndex = 0
        }
        if (hatColor == -1) {
            hatColor = m
        }

        coatIndex = GentlemanBody.Companion.JACKET
        coatColor = m

        // A bow tie in 20% of cases; without it an open collar is shown instead.
        bowTie = 0.8 < RandomSource.nextFloat()
        bowTieColor = ColorPicker.pickColor(ManColor.BOW_TIE)
        if (!bowTie) {
            shirtCollar = true
        }

        pants = true
        pantsColor = m

        shoeIndex = GentlemanBody.Companion.SHOE

        shoeColor = m
    }

    /**
     * Picks a biker's outfit. The no-hat weight in slot 0 rises from 0 at 5° to 1 at 25°, against
     * fixed weights of 1 for the cup and 0.5 for the military hat. At 25° the relative weights 1 :
     * 1 : 0.5 give no hat, cup and military hat 40%, 40% and 20%.
     */
    private fun randomiseBiker() {
        pHat.fill(0f)
        pHat[0] = FloatMath.mapRange(myTemperature, 5f, 25f, 0f, 1f)
        pHat[GentlemanBody.Companion.CUP] = 1f
        pHat[GentlemanBody.Companion.MILITARY_HAT] = 0.5f
        hatIndex = RandomUtil.weightedIndex(pHat)

        if (hatColor == -1) {
            hatColor = 0x303030
        }

        pCoat.fill(0f)
        pCoat[GentlemanBody.Companion.SHIRT_LONG] = getCoatP(GentlemanBody.Companion.SHIRT_LONG)
        pCoat[GentlemanBody.Companion.TSHIRT] = getCoatP(GentlemanBody.Companion.TSHIRT)
        coatIndex = RandomUtil.weightedIndex(pCoat)

        coatColor = 0x303030

        pants = randomisePants()
        pantsColor = 0x303030

        shoeIndex = GentlemanBody.Companion.SHOE2
        shoeColor = ColorPicker.pickColor(ManColor.BUSINESS_SHOES)
    }

    /**
     * Always a military hat, with a dark 0x303030 hat (unless already set), shirt, trousers and
     * SHOE2 shoes. Only the shirt length and the pants length are random.
     */
    private fun randomiseTrainEngineer() {
        hatIndex = GentlemanBody.Companion.MILITARY_HAT
        if (hatColor == -1) {
            hatColor = 0x303030
        }

        pCoat.fill(0f)
        pCoat[GentlemanBody.Companion.SHIRT_LONG] = getCoatP(GentlemanBody.Companion.SHIRT_LONG)
        pCoat[GentlemanBody.Companion.TSHIRT] = getCoatP(GentlemanBody.Companion.TSHIRT)
        coatIndex = RandomUtil.weightedIndex(pCoat)

        coatColor = 0x303030

        pants = randomisePants()
        pantsColor = 0x303030

        shoeIndex = GentlemanBody.Companion.SHOE2
        shoeColor = 0x303030
    }


    /**
     * The default outfit for any other role. A hat is chosen first because canWearHatWithTie below
     * depends on hatIndex.
     */
    private fun randomiseAnyone() {
        randomiseHat()

        pCoat.fill(0f)
        pCoat[GentlemanBody.Companion.WINTER_JACKET] = this.getCoatP(GentlemanBody.Companion.WINTER_JACKET)
        pCoat[GentlemanBody.Companion.SHIRT_LONG] = this.getCoatP(GentlemanBody.Companion.SHIRT_LONG)
        pCoat[GentlemanBody.Companion.JACKET] = this.getCoatP(GentlemanBody.Companion.JACKET)
        pCoat[GentlemanBody.Companion.TSHIRT] = this.getCoatP(GentlemanBody.Companion.TSHIRT) * 4
        coatIndex = RandomUtil.weightedIndex(pCoat)
        // T-shirts take their colours from the ChildColor coat palette, and other garments from
        // the ManColor coat palette.
        val coatPalette = if (coatIndex == GentlemanBody.Companion.TSHIRT) ChildColor.COAT else ManColor.COAT
        coatColor = ColorPicker.pickColor(coatPalette)
        if (coatIndex == GentlemanBody.Companion.COAT) {
            // coat
            tie = true
        }
        else if (coatIndex == GentlemanBody.Companion.JACKET) {
            // jacket
            if (canWearHatWithTie()) {
                // With a compatible hat: a tie 50% of the time, else a bow tie with a 90% chance.
                // That is 0.5 tie, 0.45 bow tie and 0.05 neither.
                tie = 0.5 < RandomSource.nextFloat()
                if (!tie) {
                    bowTie = 0.1 < RandomSource.nextFloat()
                    bowTieColor = ColorPicker.pickColor(ManColor.BOW_TIE)
                }
            }

            // A jacket with neither tie nor bow tie shows an open collar instead.
            if (!tie && !bowTie) {
                shirtCollar = true
            }
        }
        else if (coatIndex == GentlemanBody.Companion.TSHIRT) {
            // T-shirt
            shirtCollar = RandomSource.nextFloat() < 0.5
            // One T-shirt in ten is striped. The stripe colour is picked either way but only drawn
            // when striped.
            stripedTShirt = RandomSource.nextFloat() < 0.1
            stripeColor = ColorPicker.pickColor(ChildColor.COAT)
        }
        else if (coatIndex == GentlemanBody.Companion.SHIRT_LONG) {
            // long shirt
            shirtCollar = RandomSource.nextFloat() < 0.5
        }

        // The scarf weight falls from 1 at 0° to 0 at 8° and is halved, so at 4° the scarf chance
        // is 0.25. Half of scarves reuse the hat colour.
        val scarfP = FloatMath.mapRange(myTemperature, 0f, 8f, 1f, 0f)
        scarf = RandomSource.nextFloat() < scarfP * 0.5
        scarfColor = if (RandomSource.nextFloat() < 0.5) ColorPicker.pickColor(ManColor.SCARF) else hatColor

        pants = true
        // Only T-shirt wearers can get shorts; every other garment keeps long trousers.
        if (coatIndex == GentlemanBody.Companion.TSHIRT) {
            pants = randomisePants()
        }

        
        // Shorts take their colour from the child coat palette rather than the trouser palette.
        pantsColor = if (pants) ColorPicker.pickColor(ManColor.PANTS) else ColorPicker.pickColor(ChildColor.COAT)
        
        // The SHOE weight goes from 0.01 at 5° to 1 at 15°. This class writes no other pShoe slot.
        pShoe[GentlemanBody.Companion.SHOE] = FloatMath.mapRange(myTemperature, 5f, 15f, 0.01f, 1f)
        shoeIndex = RandomUtil.weightedIndex(pShoe)

        // Above 10° the shoes take sneaker colours, otherwise business-shoe colours.
        val shoePalette = if (myTemperature > 10) ManColor.SNEAKERS else ManColor.BUSINESS_SHOES
        shoeColor = ColorPicker.pickColor(shoePalette)
    }

    /**
     * True only for no hat, HAT, USHANKA, CYLINDER and SUMMER_HAT; every sporty or peaked hat
     * rules out a tie.
     */
    private fun canWearHatWithTie(): Boolean {
        return hatIndex != CAP
            && hatIndex != CUP
            && hatIndex != BASEBALL_CAP
            && hatIndex != PANAMA
            && hatIndex != MILITARY_HAT
            && hatIndex != PEAKED_HAT
    }

    /**
     * The chance of long trousers falls from 1 at 10° to 0 at 30°, so at 20° it is a coin flip.
     */
    private fun randomisePants(): Boolean {
        val p = FloatMath.mapRange(myTemperature, 10f, 30f, 1f, 0f)
        return RandomSource.nextFloat() < p
    }

    private fun randomiseUmbrella() {
        umbrellaBackground = ColorPicker.pickColor(ManColor.UMBRELLA)
    }

    private fun randomiseSocks() {
        // Socks are only considered for SHOE, or for SHOE2 with bare legs. Otherwise socks stays
        // -1, which addLeg treats as no sock.
        if (shoeIndex != GentlemanBody.Companion.SHOE && !(shoeIndex == GentlemanBody.Companion.SHOE2 && !pants)) {
            return
        }


        socks = if (RandomSource.nextFloat() < 0.3) 1 else 0

        socksColor = ColorPicker.pickColor(ManColor.SOCKS)
    }

    /**
     * Long sleeves by default. A T-shirt gets short sleeves 80% of the time and bare arms (0)
     * otherwise.
     */
    private fun randomiseSleeves() {
        sleeves = GentlemanBody.Companion.SLEEVE_LONG
        if (coatIndex == GentlemanBody.Companion.TSHIRT) {
            sleeves = if (RandomSource.nextFloat() < 0.2) 0 else GentlemanBody.Companion.SLEEVE_SHORT
        }
    }

    /**
     * Bare arms never get gloves. Otherwise the chance falls from 1 at -5° to 0 at 15°, so at 5°
     * it is 0.5. Glove colour copies the hat or the coat, 50/50.
     */
    private fun randomiseGloves() {
        gloves = 0
        if (sleeves != 0) {
            val p = FloatMath.mapRange(myTemperature, -5f, 15f, 1f, 0f)
            gloves = if (RandomSource.nextFloat() < p) 1 else 0
        }

        if (gloves != 0) {
            glovesColor = if (RandomSource.nextFloat() < 0.5) hatColor else coatColor
        }
    }

    /**
     * A SKIN_BLACK skin tone always gets black hair (0).
     */
    private fun randomiseHair() {
        hairColor = RandomUtil.randomElement(ManColor.HAIR)
        if (skinTone == ManColor.SKIN_BLACK) {
            hairColor = 0
        }

        // hair indices share the hat weights array
        pHat.fill(0f)
        // Weight 0.9 for HAIR (0) and 0.1 for BALD (1); the other slots were zeroed just above.
        pHat[GentlemanBody.Companion.HAIR] = 0.9f
        pHat[GentlemanBody.Companion.BALD] = 0.1f
        hairIndex = RandomUtil.weightedIndex(pHat)
        if (hairIndex == GentlemanBody.Companion.BALD) {
            // Half of bald heads keep a fringe of "baldHair".
            baldHair = RandomSource.nextFloat() < 0.5
        }

        // Beard and moustache are independent 10% rolls, so about 1% of men get both.
        haveBeard = RandomSource.nextFloat() < 0.1
        haveMoustache = RandomSource.nextFloat() < 0.1

        // This second pick overwrites the hairColor chosen at the top of the method, so the
        // bald-skin override is repeated below to keep a SKIN_BLACK skin tone with black hair.
        hairColor = ColorPicker.pickColor(ManColor.HAIR)
        if (skinTone == ManColor.SKIN_BLACK) {
            hairColor = 0
        }
    }

    /**
     * The chance of dropping the hat rises from 0 at 0° to 0.8 at 30°; at 15° it is 0.4.
     */
    private val noHatP: Float
        get() = FloatMath.mapRange(myTemperature, 0f, 30f, 0f, 1f) * 0.8f

    /**
     * Picks a hat index only while hatIndex is -1, but always picks a fresh colour for whatever
     * hat is set. That is why addBear can preset the index and still call this.
     */
    private fun randomiseHat() {
        var h = hatIndex
        if (h == -1) {
            pHat.fill(0f)

            // Only role 0 gets hat weights. For any other role pHat stays all zero before
            // weightedIndex.
            if (gentleman.role == 0) {
                pHat[GentlemanBody.Companion.MILITARY_HAT] = 0.5f
                pHat[GentlemanBody.Companion.HAT] = FloatMath.mapRange(myTemperature, 5f, 16f, 1f, 0f)
                pHat[GentlemanBody.Companion.CAP] = FloatMath.mapRange(myTemperature, -5f, 10f, 0f, 1f)
                val k = FloatMath.mapRange(myTemperature, 10f, 25f, 0f, 1f)
                pHat[GentlemanBody.Companion.BASEBALL_CAP] = k
                pHat[GentlemanBody.Companion.PANAMA] = k
                pHat[GentlemanBody.Companion.PEAKED_HAT] = k
                pHat[GentlemanBody.Companion.SUMMER_HAT] = FloatMath.mapRange(myTemperature, 20f, 25f, 0f, 1f)
                pHat[GentlemanBody.Companion.CUP] = FloatMath.mapRange(myTemperature, 5f, 16f, 1f, 0f)
                pHat[GentlemanBody.Companion.USHANKA] = FloatMath.mapRange(myTemperature, -5f, 0f, 1f, 0f)
            }
            h = RandomUtil.weightedIndex(pHat)

            // Applied after the weighted pick, so warm weather can turn any chosen hat into no
            // hat.
            if (RandomSource.nextFloat() < noHatP) h = 0

            hatIndex = h
        }
        // Formal hats use the business palette; the military hat uses it 80% of the time and the
        // military palette otherwise. Ushankas and cups share a palette, and every other index,
        // including 0, uses the baseball-cap palette.
        val hatPalette = if (h == GentlemanBody.Companion.CYLINDER || h == GentlemanBody.Companion.HAT || h == GentlemanBody.Companion.CAP) {
            ManColor.BUSINESS_HAT
        } else if (h == GentlemanBody.Companion.MILITARY_HAT) {
            if (RandomSource.nextFloat() < 0.2) ManColor.MILITARY else ManColor.BUSINESS_HAT
        } else if (h == GentlemanBody.Companion.USHANKA || h == GentlemanBody.Companion.CUP) {
            ManColor.USHANKA
        } else ManColor.BASEBALL_CAP
        hatColor = ColorPicker.pickColor(hatPalette)
    }

    /**
     * Stacks the torso layers in a fixed order: garment, stripes, long-shirt overlay, collar,
     * chest pieces, tie or bow tie, scarf, buttons, and last the pelvis in the trouser colour.
     */
    private fun addBody(r: Armature) {
        val b = r.findBone("Body")
        val c = b.getDisplay() as DisplayContainer
        if (coatIndex == GentlemanBody.Companion.COAT) {
            b.addWithLight("coat", coatColor)
        }

        if (coatIndex == GentlemanBody.Companion.WINTER_JACKET) {
            b.addWithLight("winterJacket", coatColor)
        }

        if (coatIndex == GentlemanBody.Companion.JACKET) {
            b.addWithLight("jacket", coatColor)
        }

        // The long shirt is drawn as a T-shirt base plus the "shirtLong" overlay, so the stripes
        // can also appear on it.
        val isTShirt = coatIndex == GentlemanBody.Companion.TSHIRT || coatIndex == GentlemanBody.Companion.SHIRT_LONG
        if (isTShirt) {
            b.addWithLight("tshirt", coatColor)
        }

        if (isTShirt && stripedTShirt) {
            b.addWithLight("tShirtStripes", stripeColor)
        }
        if (coatIndex == GentlemanBody.Companion.SHIRT_LONG) {
            b.addWithLight("shirtLong", coatColor)
        }

        if (shirtCollar) {
            b.addWithLight("shirtCollar", coatColor)
        }
        if (shirtChest) {
            b.addWithColor("shirtChest", shirtColor)
        }
        if (bodyChest) {
            b.addWithLight("bodyChest", skinTone)
        }
        if (tie) {
            b.addDobOrNull("tie")
        }
        if (bowTie) {
            b.addWithColor("bowTie", bowTieColor)
        }
        if (scarf) {
            addScarf(r)
        }

        if (buttons) {
            b.addDobOrNull("buttons")
        }

        val isInside = r.name == "SitFront"
        // Same garments as the pelvis flag in randomiseAfter, but skipped in SitFront, where
        // addPelvisFront colours the separate PelvisFront bone.
        val needPelvis = !isInside && (coatIndex == GentlemanBody.Companion.TSHIRT || coatIndex == GentlemanBody.Companion.SHIRT_LONG || coatIndex == GentlemanBody.Companion.JACKET)
        if (needPelvis) {
            b.addWithLight("pelvis", pantsColor)
        }
    }

    /**
     * In the Front, Back and SitFront armatures the scarf hangs from the Head bone; in any other
     * armature (for example Profile) it goes on Body.
     */
    private fun addScarf(r: Armature) {
        val name = when (r.name) {
            "Front", "Back", "SitFront" -> "Head"
            else -> "Body"
        }
        val b = r.findBone(name)
        b.addWithLight("scarf", scarfColor)
    }

    /**
     * PelvisFront is shown only when coatIndex is 0 (TSHIRT), and only then tinted with the
     * trouser colour.
     */
    private fun addPelvisFront(r: Armature) {
        val b = r.findBone("PelvisFront")
        val c = b.getDisplay() as DisplayObject
        val v = coatIndex == 0
        b.setVisible(v)
        if (v) {
            c.setColor(pantsColor)
        }
    }

    /**
     * HandDown exists only in some armatures. It is shown only for HAND_DOWN and then dressed like
     * any other hand; the left, right and umbrella hands are dressed in every case.
     */
    private fun addHands(r: Armature) {
        val hd = r.findBoneOrNull("HandDown")
        if (hd != null) {
            hd.setVisible(primaryHandBehavior == ManBody.Companion.HAND_DOWN)
            if (hd.isVisible) {
                addHand(r, "Down")
            }
        }

        addHand(r, "Left")
        addHand(r, "Right")

        addHand(r, "Umbrella")
    }

    /**
     * Finds the "Hand" plus side bone. Failing that, it uses separate Shoulder and Forearm bones.
     * Nothing is done when neither exists.
     */
    private fun addHand(r: Armature, side: String) {
        var shoulder: Bone? = null
        var forearm: Bone? = null
        var hand: Bone? = r.findBoneOrNull("Hand" + side)
        if (hand != null) {
            // first we consider hand/no hand object completely
            val isPrimary = side == primaryHandSide
            val isMotion = primaryHandBehavior == ManBody.Companion.HAND_MOTION
            // When the hand hangs down, the primary hand is hidden because HandDown stands in for
            // it.
            if (!isMotion && isPrimary) {
                hand.setVisible(false)
                return
            }
            // The carried item is added to each visible hand bone that reaches this point;
            // handItemColor is always white.
            if (handItem == GentlemanBody.Companion.DIPLOMAT) {
                hand.addWithLight("diplomat", handItemColor)
            }
            if (handItem == GentlemanBody.Companion.PORTFEL) {
                hand.addWithLight("portfel", handItemColor)
            }
            if (handItem == GentlemanBody.Companion.VIOLIN) {
                hand.addWithLight("violin", handItemColor)
            }
        } else {
            // Armatures that split the arm into bones have no "Hand" bone; findBone is used for
            // the forearm once the shoulder is known to exist.
            hand = r.findBoneOrNull("Shoulder" + side)
            if (hand != null) {
                shoulder = hand
                forearm = r.findBone("Forearm" + side)
            }
        }

        if (hand == null) {
            return
        }

        // hand exists
        skinColor = skinTone
        // Gloves replace the skin colour, but only the shoulder-bone branch below uses skinColor;
        // the other branches draw skinTone.
        if (gloves == 1) {
            skinColor = glovesColor
        }

        // The shoulder skin shows for bare or short sleeves, and the forearm skin is always drawn,
        // with the long sleeve added over it when worn.
        if (shoulder != null) {
            if (sleeves == GentlemanBody.Companion.SLEEVE_LONG) {
                shoulder.addWithLight("sleeve", coatColor)
            }
            if (sleeves == GentlemanBody.Companion.SLEEVE_SHORT) {
                shoulder.addWithLight("shortSleeve", coatColor)
            }
            if (sleeves == 0 || sleeves == GentlemanBody.Companion.SLEEVE_SHORT) {
                shoulder.addWithLight("skin", skinColor)
            }
            if (sleeves == GentlemanBody.Companion.SLEEVE_LONG && forearm != null) {
                forearm.addWithLight("sleeve", coatColor)
            }
            forearm?.addWithLight("skin", skinColor)

            return
        }

        // no shoulder bone
        val hasShoulder = hand.getFbChildByName("shoulder") != null
        // Some hand displays nest a "shoulder" and "forearm" part. Sleeve and skin go into those
        // sub-containers; otherwise they go straight onto the hand display.
        if (hasShoulder) {

            var shoulderC = hand.addShallowDob("shoulder") as DisplayContainer
            var forearmC = hand.addShallowDob("forearm") as DisplayContainer
            if (sleeves == GentlemanBody.Companion.SLEEVE_LONG) {
                hand.addWithLight(shoulderC, "sleeve", coatColor)
            } else
            if (sleeves == GentlemanBody.Companion.SLEEVE_SHORT) {
                hand.addWithLight(shoulderC, "shortSleeve", coatColor)
            }
            hand.addWithLight(shoulderC, "skin", skinTone)
            if (sleeves == GentlemanBody.Companion.SLEEVE_LONG) {
                hand.addWithLight(forearmC, "sleeve", coatColor)
            }
            hand.addWithLight(forearmC, "skin", skinTone)
        } else {
            // no shoulder element - we work straight with hand dob
            if (sleeves == GentlemanBody.Companion.SLEEVE_LONG) {
                hand.addWithLight("sleeve", coatColor)
            } else if (sleeves == GentlemanBody.Companion.SLEEVE_SHORT) {
                hand.addWithLight("shortSleeve", coatColor)
            }
            hand.addWithLight("skin", skinTone)
        }
    }

    /**
     * The bear and claus costumes drop the hanging hand and both umbrella bones; moroz keeps them
     * and shows its own umbrella content.
     */
    private fun hideExtraBones(r: Armature) {
        r.findBone("HandDown").setVisible(false)
        r.findBone("HandUmbrella").setVisible(false)
        r.findBone("Umbrella").setVisible(false)
    }

    /**
     * Adds the named costume display to every bone, using addDobOrNull so that bones without that
     * display can be passed over.
     */
    private fun addSkin(r: Armature, skinName: String) {
        val bones = r.getBones()
        val n = bones.size
        var i = 0
        while (i < n) {
            val b = bones.get(i)
            b.addDobOrNull(skinName)
            i++
        }
    }

    /**
     * A bear wears a hat only 25% of the time: an ushanka, or above 15° also a cap or summer hat,
     * chosen uniformly.
     */
    private fun addBear(r: Armature) {
        val hatPalette = arrayListOf<Int>(GentlemanBody.Companion.USHANKA)

        if (myTemperature > 15) {
            hatPalette.add(GentlemanBody.Companion.CAP)
            hatPalette.add(GentlemanBody.Companion.SUMMER_HAT)
        }

        hatIndex = 0
        if (RandomSource.nextFloat() < 0.25) {
            hatIndex = RandomUtil.randomElement(hatPalette.toTypedArray())
        }
        // hatIndex is no longer -1 here, so randomiseHat keeps the index and only chooses its
        // colour.
        randomiseHat()
        hideExtraBones(r)
        val skinName = GentlemanBody.Companion.BEAR_SKIN
        addSkin(r, skinName)
        val head = r.findBone("Head")
        val hatDob = addHat(head)
        if (hatDob != null) {
            // The hat is enlarged to fit the bear head, by 1.3 for an ushanka and 1.5 otherwise.
            val scale = if (hatIndex == GentlemanBody.Companion.USHANKA) 1.3f else 1.5f
            hatDob.scaleX = scale
            hatDob.scaleY = scale

            // The shift is scaled by vectorScale, so at scale 2 the hat moves by (-10.5, -7.175).
            val s = gentleman.vectorScale
            hatDob.x += GentlemanBody.Companion.BEAR_HAT_SHIFT.x * s
            hatDob.y += GentlemanBody.Companion.BEAR_HAT_SHIFT.y * s
        }
    }

    /**
     * Moroz has fixed white skin and 0xeeeeee beard, moustache and brows over the moroz skin; no
     * hat, hair or clothing is added.
     */
    private fun addMoroz(r: Armature) {
        skinTone = ManColor.SKIN_WHITE
        hairColor = 0xeeeeee
        val skinName =GentlemanBody.Companion. MOROZ_SKIN
        addSkin(r, skinName)
        val head = r.findBone("Head")
        addFace(head)
        head.addWithColor("beard", hairColor)
        head.addWithColor("moustache", hairColor)
    }

    /**
     * Same fixed face as moroz, but the extra hand and umbrella bones are hidden before the claus
     * skin goes on.
     */
    private fun addClaus(r: Armature) {
        skinTone = ManColor.SKIN_WHITE
        hairColor = 0xeeeeee
        hideExtraBones(r)
        val skinName =GentlemanBody.Companion. CLAUS_SKIN
        addSkin(r, skinName)
        val head = r.findBone("Head")
        addFace(head)
        head.addWithColor("beard", hairColor)
        head.addWithColor("moustache", hairColor)
    }

    /**
     * The face goes first, then the hair and the hat, so the hat is added after the hair.
     */
    private fun addHead(r: Armature) {
        val head = r.findBone("Head")
        addFace(head)
        addHair(head)
        addHat(head)
    }



    /**
     * Brows always take the hair colour; at most one pair of glasses is drawn, depending on the
     * ManBody glasses value.
     */
    private fun addFace(head: Bone) {
        head.addWithLight("skin", skinTone)
        head.addWithColor("brow", hairColor)
        if (glasses == ManBody.Companion.GLASSES) {
            head.addDobOrNull("glasses")
        }
        else if (glasses == ManBody.Companion.SUN_GLASSES) {
            head.addDobOrNull("sunglasses")
        }

        if (medMask) {
            head.addDobOrNull("medMask")
        }
    }

    /**
     * Scans HAT_NAMES from 1, because index 0 is no hat, and returns the display added for
     * hatIndex. With no hat, a helmet may be added instead, and null is still returned.
     */
    private fun addHat(head: Bone): DisplayObject? {
        val n = GentlemanBody.Companion.HAT_NAMES.size
        var i = 1
        while (i < n) {
            val name = GentlemanBody.Companion.HAT_NAMES[i]
            if (hatIndex == i) {
                if (i == GentlemanBody.Companion.SUMMER_HAT) {
                    // the summer hat is added without the hat color
                    return head.addDobOrNull(name)
                }

                return head.addWithColor(name, hatColor)
            }
            i++
        }

        if (hasHelmet) {
            // add helmet
            addHelmet(head)
        }

        return null
    }

    /**
     * Each hair piece is a separate display in the same hair colour; a bald head still gets a
     * beard or moustache if rolled.
     */
    private fun addHair(head: Bone) {
        if (hairIndex == GentlemanBody.Companion.HAIR) {
            head.addWithColor("hair", hairColor)
        }
        if (baldHair) {
            head.addWithColor("baldHair", hairColor)
        }
        if (haveBeard) {
            head.addWithColor("beard", hairColor)
        }
        if (haveMoustache) {
            head.addWithColor("moustache", hairColor)
        }
    }

    private fun addLegs(r: Armature) {
        addLeg(r, "Left")
        addLeg(r, "Right")
    }

    /**
     * Legs come in two layouts. With a Thigh bone, its own display gets the trousers and the leg
     * layers go to the leg display (legC null). Without one, the thigh and a "leg" sub-container
     * are created inside the Leg bone.
     */
    private fun addLeg(r: Armature, side: String) {
        val leg = r.findBone("Leg" + side)
        val thighBone = r.findBoneOrNull("Thigh" + side)
        val legC: DisplayContainer?
        if (thighBone != null) {
            legC = null
            thighBone.addWithLight(null, "pants", pantsColor)
        } else {
            // The leg-bone layout always tints its thigh with pantsColor, so shorts still colour
            // the upper leg.
            val thigh = leg.addDob("thigh")
            thigh.setColor(pantsColor)
            legC = leg.addShallowDob("leg") as DisplayContainer
        }

        if (pants) {
            leg.addWithLight(legC, "pants", pantsColor)
        }

        // Skin shows under both low shoes and under shorts; boots with long trousers cover the leg
        // entirely.
        if (shoeIndex == GentlemanBody.Companion.SHOE || shoeIndex == GentlemanBody.Companion.SHOE2 || !pants) {
            leg.addWithLight(legC, "skin", skinTone)
        }

        // Only socks == 1 draws a sock; both 0 and the unpicked -1 draw none.
        if (socks == 1) {
            leg.addWithColor(legC, "sock", socksColor)
        }

        if (shoeIndex == GentlemanBody.Companion.SHOE) {
            leg.addWithColor(legC, "shoe", shoeColor)
        }
        if (shoeIndex == GentlemanBody.Companion.SHOE2) {
            leg.addWithColor(legC, "shoe2", shoeColor)
        }
    }

    /**
     * Weights for the garment at index, from myTemperature. Coat and winter jacket fall from 1 at
     * 5° to 0 at 16°. The T-shirt rises from 0 at 18° to 1 at 25°, and the long shirt falls from 1
     * at 15° to 0 at 25°. The jacket rises from 0 at 8° to 1 at 15°. Any other index gets 0. At
     * 10° the coat weighs 6/11 ≈ 0.55.
     */
    private fun getCoatP(index: Int): Float {
        // coat
        val coatP = FloatMath.mapRange(myTemperature, 5f, 16f, 1f, 0f)
        if (index == GentlemanBody.Companion.COAT) {
            return coatP
        }
        if (index == GentlemanBody.Companion.WINTER_JACKET) {
            return coatP
        }
        if (index == GentlemanBody.Companion.TSHIRT) {
            return FloatMath.mapRange(myTemperature, 18f, 25f, 0f, 1f)
        }
        if (index == GentlemanBody.Companion.SHIRT_LONG) {
            return FloatMath.mapRange(myTemperature, 15f, 25f, 1f, 0f)
        }
        if (index == GentlemanBody.Companion.JACKET) {
            return FloatMath.mapRange(myTemperature, 8f, 15f, 0f, 1f)
        }
        return 0f
    }

    companion object {

        const val CLAUS_SKIN = "claus"
        const val MOROZ_SKIN = "moroz"
        const val BEAR_SKIN = "bear"

        const val SIT_FRONT_POSTURE_COUNT = 9
        const val SIT_FRONT_POSTURE_NEWSPAPER_INDEX = 5

        /**
         * The costume skin names that removeSkins strips from ordinary armatures.
         */
        private val SKINS = arrayOf(BEAR_SKIN, MOROZ_SKIN, CLAUS_SKIN)
        /**
         * Offset for a bear's hat, multiplied by the gentleman's vectorScale in addBear.
         */
        private val BEAR_HAT_SHIFT = PointF2(-5.25f, -3.5875f)
        /**
         * Indices are handed out in declaration order: hair HAIR 0 and BALD 1. Hats run CUP 1, CAP
         * 2, HAT 3, USHANKA 4, BASEBALL_CAP 5, CYLINDER 6, PANAMA 7, MILITARY_HAT 8, PEAKED_HAT 9
         * and SUMMER_HAT 10, leaving HAT_COUNT at 11 to match the 11 HAT_NAMES entries. Reordering
         * either list breaks addHat's name lookup.
         */
        private var HAIR_COUNT = 0
        /* hair indices */
        private val HAIR = HAIR_COUNT++
        private  val BALD = HAIR_COUNT++
        // hat index 0 means no hat
        private var HAT_COUNT = 1
        /* hat palettes */
        private  val CUP = HAT_COUNT++
        private  val CAP = HAT_COUNT++
        private  val HAT = HAT_COUNT++
        private  val USHANKA = HAT_COUNT++
        private  val BASEBALL_CAP = HAT_COUNT++
        private  val CYLINDER = HAT_COUNT++
        private  val PANAMA = HAT_COUNT++
        private  val MILITARY_HAT = HAT_COUNT++
        private  val PEAKED_HAT = HAT_COUNT++
        val SUMMER_HAT = HAT_COUNT++
        private val HAT_NAMES = arrayOf("no", "cup", "cap", "hat", "ushanka", "baseballHat", "cylinder", "panama", "militaryHat", "peakedHat", "summerHat")

        /**
         * Coat indices: TSHIRT 0, SHIRT_LONG 1, JACKET 2, COAT 3 and WINTER_JACKET 4, so
         * COAT_COUNT ends at 5; addPelvisFront relies on TSHIRT being 0.
         */
        private var COAT_COUNT = 0
        /* coat palettes */
        private  val TSHIRT = COAT_COUNT++
        private  val SHIRT_LONG = COAT_COUNT++
        private  val JACKET = COAT_COUNT++
        private  val COAT = COAT_COUNT++
        private  val WINTER_JACKET = COAT_COUNT++
        var SLEEVE_LONG = 1
        /**
         * Values for sleeves; 0 means bare arms.
         */
        var SLEEVE_SHORT = 2
        // hand item index 0 means no item
        private var HAND_ITEM_COUNT = 1
        /**
         * Hand items DIPLOMAT 1, PORTFEL 2 and VIOLIN 3 match the values in handItemRandomiser.
         */
        val DIPLOMAT = HAND_ITEM_COUNT++
        val PORTFEL = HAND_ITEM_COUNT++
        val VIOLIN = HAND_ITEM_COUNT++
        private var SHOE_COUNT = 0
        /**
         * Shoe indices BOOT 0, SHOE 1 and SHOE2 2, so pShoe has three slots.
         */
        private  val BOOT = SHOE_COUNT++
        private  val SHOE = SHOE_COUNT++
        private  val SHOE2 = SHOE_COUNT++
    }

    /**
     * Reused as scratch weights: refilled for each hat pick and also for the hair pick in
     * randomiseHair.
     */
    private val pHat = FloatArray(GentlemanBody.Companion.HAT_COUNT)
    private val pCoat = FloatArray(GentlemanBody.Companion.COAT_COUNT)
    /**
     * Feels-like temperature in the units of the weather value, stored at the start of
     * randomise().
     */
    private var myTemperature = 0f
    private var coatIndex = 0
    private var tie = false
    private var bowTie = false
    private var scarf = false
    private var pants = false
    private var pelvis = false
    private val pShoe = FloatArray(GentlemanBody.Companion.SHOE_COUNT)
    private var baldHair = false
    private var haveBeard = false
    private var haveMoustache = false
    /**
     * The default is HAIR, so a figure that never ran randomiseHair has ordinary hair.
     */
    private var hairIndex = GentlemanBody.Companion.HAIR

    // individual appearance parameters
    private var scarfColor = 0xffffff
    private var bowTieColor = 0x555555
    private var stripeColor = 0xffffff
    /**
     * -1 means not yet chosen; randomiseAfter fills it only in that case.
     */
    private var sleeves: Int = -1                                 // 0 - no, 1 - long, 2 - short
    private var gloves: Int = -1                                 // 0 - no, 1 - yes
    private var glovesColor = 0xffffff
    /**
     * Relative weights give no item 80%, diplomat 10%, and portfel and violin 2% each, out of a
     * total of 0.94.
     */
    var handItemRandomiser = WeightedChooser(arrayOf(WeightedValue(0.8f, 0),               // 0 - no, > 0 - hand item index
                                                     WeightedValue(0.1f, GentlemanBody.Companion.DIPLOMAT),
                                                     WeightedValue(0.02f, GentlemanBody.Companion.PORTFEL),
                                                     WeightedValue(0.02f, GentlemanBody.Companion.VIOLIN)))
    private var handItem = -1                      // 0 - no, > 0 - hand item index
    private val handItemColor = 0xffffff

    private var pantsColor = 0xffffff

    /**
     * -1 stays when randomiseSocks returns early; addLeg draws a sock only for 1.
     */
    private var socks: Int = -1                                 // 0 - no, 1 - yes
    private var socksColor = 0xffffff
    /**
     * Boots by default, until a role routine or randomiseAnyone picks a shoe.
     */
    private var shoeIndex = GentlemanBody.Companion.BOOT
}
