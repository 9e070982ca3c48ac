/*
 * Holds the appearance settings of a town man (skin, hair, clothes, hat or helmet, glasses, mask,
 * umbrella and sitting posture) and applies the umbrella and posture settings to the current
 * dragonBones armature. The randomise methods fill these settings. Skin tone comes from location
 * info and glasses from the sky's cloud state. Each time an armature is built, buildArmature
 * records the primary hand side and mirrors the side armatures. After each armature change,
 * doAfterArmatureChange calls reflectUmbrellaState, which toggles the hand, arm and umbrella bones
 * and creates the umbrella graphics the first time they are needed.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import app.random.RandomUtil
import color.ColorTransformUtil
import color.createColorTransform
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import random.RandomSource
import yo.lib.gl.creature.CreatureBody

open class ManBody(man: Man, armatureFactory: ArmatureFactory) : CreatureBody(man, armatureFactory) {
    @JvmField var backpack: Boolean = false
    @JvmField protected var hasHelmet: Boolean = false
    @JvmField var helmetGlass: Boolean = false
    @JvmField var helmetVisor: Boolean = false
    private var invisibleMan: Boolean = false
    @JvmField protected val man: Man
    @JvmField protected var medMask: Boolean = false
    @JvmField var newspaper: Boolean = false
    @JvmField protected var primaryHandSide: String? = null
    @JvmField var sitFrontPostureCount: Int = 0
    var v: FloatArray = createColorTransform()

    /**
     * -1 means no tone has been chosen yet, and randomiseSkin only picks a tone while the value is
     * still -1.
     */
    @JvmField var skinTone = -1
    @JvmField var skinColor = 0xffffff
    @JvmField var hairColor = 0xffffff
    @JvmField var hatIndex = -1
    @JvmField var hatColor = -1
    @JvmField var coatColor = 0xffffff
    @JvmField var shirtColor = 0xffffff
    @JvmField var shoeColor = 0xffffff
    @JvmField var umbrellaBackground = 0xFFFFFF
    @JvmField var umbrellaForeground = 0xFFFFFF
    @JvmField var umbrellaStyle = "plain"
    /**
     * -1 in these indices means nothing is fixed, so randomiseSitPosture picks a posture at
     * random; a sitFrontPostureNewspaperIndex of -1 turns off newspaper requests.
     */
    @JvmField var primaryHandBehavior: Int = -1
    @JvmField var sitFrontPostureIndex: Int = -1
    @JvmField var sitFrontPostureNewspaperIndex: Int = -1
    /**
     * Stays -1 until randomiseGlasses stores GLASSES or SUN_GLASSES.
     */
    @JvmField protected var glasses: Int = -1

    init {
        this.man = man
    }

    /**
     * Switches to the SitFront armature and stops its animation on the frame named by the index in
     * decimal, so index 2 shows animation "2". The umbrella state is applied again because the
     * armature has changed.
     */
    private fun enterSitPosture(index: Int) {
        selectArmature("SitFront")
        val subIndex = index
        val armature = requireCurrentArmature()
        armature.animation.gotoAndStop("" + subIndex)
        this.reflectUmbrellaState()
    }

    /**
     * The chance of the dark tone equals blmPercent: 0 or below never, 1 or above always. Without
     * location info the tone is always SKIN_WHITE.
     */
    private fun randomiseSkinToneColor(): Int {
        val location = man.landscapeView.landscape.context.getLocation()
        val temp = location.info
        if (temp == null) return ManColor.SKIN_WHITE
        val percent = temp.blmPercent
        return if (RandomSource.random.nextFloat() < percent) ManColor.SKIN_BLACK else ManColor.SKIN_WHITE
    }

    /**
     * Shows the "plain" child only for the "plain" style and tints it with umbrellaBackground; any
     * other style leaves it hidden and untinted.
     */
    private fun updateUmbrellaBody(body: DisplayContainer) {
        val plain = this.umbrellaStyle == "plain"
        val plainSprite = body.getChildByNameOrNull("plain") as DisplayObject
        plainSprite.setVisible(plain)
        if (plain) {
            val umbrella = plainSprite
            val mat = umbrella.requestColorTransform()
            ColorTransformUtil.setColor(mat, this.umbrellaBackground)
            umbrella.applyColorTransform()
        }
    }

    /**
     * Adds a helmet container to the head bone with a "color" part tinted by hatColor, then adds
     * the optional visor and glass parts after it.
     */
    protected fun addHelmet(head: Bone) {
        val helmet = head.addShallowDob("helmet") as DisplayContainer
        head.addWithLight(helmet, "color", this.hatColor)

        if (this.helmetVisor) {
            head.addDob(helmet, "visor")
        }

        if (this.helmetGlass) {
            head.addDob(helmet, "glass")
        }
    }

    /**
     * Every build refreshes primaryHandSide. Armatures other than Front, Back and SitFront, such
     * as Profile, are mirrored by negating scaleX, so 1 becomes -1.
     */
    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        this.primaryHandSide = this.getPrimaryHandSide(armature)
        if (name != "Front" && name != "Back" && name != "SitFront") {
            val display = armature.display
            display.scaleX = (display.scaleX * -1)
        }

        return armature
    }

    /**
     * Throws when no armature is current, because the umbrella bones can only be looked up on one.
     */
    override fun doAfterArmatureChange() {
        if (this.currentArmature == null) {
            throw RuntimeException("Armature is null")
        }

        this.reflectUmbrellaState()
    }

    /**
     * The default adds a body and a handle into the container and then tints the body according to
     * the umbrella style.
     */
    protected open fun doCreateUmbrellaContent(bone: Bone, container: DisplayContainer?) {
        val body = bone.addDob(container, "body") as DisplayContainer
        bone.addDob(container, "handle")
        this.updateUmbrellaBody(body)
    }

    protected open fun getPrimaryHandName(armature: Armature): String {
        return "Hand" + getPrimaryHandSide(armature)
    }

    /**
     * Only Front has the right hand as its primary hand; Profile, Back, SitFront and any other
     * name use the left.
     */
    protected fun getPrimaryHandSide(armature: Armature): String {
        return if (armature.name == "Front") "Right" else "Left"
    }

    /**
     * For Profile the umbrella hand is the primary hand, HandLeft. Otherwise it is the hand
     * opposite the current armature's primary side, so Front gives HandLeft and Back or SitFront
     * give HandRight.
     */
    protected open fun getUmbrellaSideHandName(armature: Armature): String {
        if (armature.name == "Profile") {
            return this.getPrimaryHandName(armature)
        }
        var name = "Left"
        if (this.getPrimaryHandSide(this.requireCurrentArmature()) == "Left") {
            name = "Right"
        }

        return "Hand$name"
    }

    open fun randomise() {
        // About one man in 200 is marked invisible.
        this.invisibleMan = RandomSource.random.nextFloat().toDouble() < 0.005
        this.randomiseSkin()
    }

    /**
     * A 20% roll gives ordinary glasses and returns. Otherwise sunglasses get a chance set by the
     * clouds: 0.3 for clear, 0.2 for fair, 0.1 for partlyCloudy and 0.05 for any other value. A
     * failed roll leaves glasses unchanged, which is -1 if they were never set.
     */
    protected fun randomiseGlasses() {
        var f = 0.0f
        var glasses: Int
        var rand = RandomSource.random

        if (rand.nextFloat().toDouble() < 0.2) {
            glasses = GLASSES
            this.glasses = glasses
            return
        }
        f = 0.05f

        val sky = man.getWeather().sky
        if (sky.clouds.value == "clear") {
            f = 0.3f
        }


        if (sky.clouds.value == "fair") {
            f = 0.2f
        }


        if (sky.clouds.value == "partlyCloudy") {
            f = 0.1f
        }
        if (rand.nextFloat() < f) {
            this.glasses = SUN_GLASSES
        } else {
            return
        }
    }

    /**
     * True only when masks are enabled in the context and a roll falls below medMaskChance.
     */
    protected fun randomiseMedMask() {
        val context = man.landscapeView.context
        this.medMask = context.isMedMaskEnabled() && RandomSource.random.nextFloat() < context.medMaskChance
    }

    /**
     * A newspaper is used only when one is requested and a newspaper posture index is set. The
     * posture index is then the newspaper index; otherwise it is the fixed sitFrontPostureIndex,
     * or, if that is -1, a random index between 0 and sitFrontPostureCount.
     */
    fun randomiseSitPosture(newspaper: Boolean = false) {
        var newspaper = newspaper
        if (newspaper && this.sitFrontPostureNewspaperIndex != -1) {
            newspaper = true
        } else {
            newspaper = false
        }

        this.newspaper = newspaper
        var index = if (this.newspaper) {
            this.sitFrontPostureNewspaperIndex
        } else {
            if (this.sitFrontPostureIndex != -1) this.sitFrontPostureIndex else RandomUtil.randomInt(
                0,
                this.sitFrontPostureCount
            )
        }

        this.enterSitPosture(index)
        // If the armature has a Newspaper bone, it is visible only in a newspaper posture.
        val bone = this.requireCurrentArmature().findBoneOrNull("Newspaper")
        bone?.visible = this.newspaper
    }

    protected fun randomiseSkin() {
        if (this.skinTone != -1) {
            return
        }
        this.skinTone = this.randomiseSkinToneColor()
    }

    /**
     * Does nothing before an armature exists. The umbrella shows only when the man has it selected
     * and is able to hold it.
     */
    fun reflectUmbrellaState() {
        var bone3: Bone
        if (this.currentArmature == null) {
            return
        }

        val showUmbrella = man.isUmbrellaSelected && man.canHoldUmbrella
        val armature = requireCurrentArmature()
        var isSit = false
        if (this.currentArmature != null) {
            if (armature.name == "SitFront") {
                isSit = true
            }
        }

        // Hide the hand that would hold the umbrella; sitting armatures hide the whole right arm instead
        val umbrellaSideHand = armature.findBoneOrNull(getUmbrellaSideHandName(armature))
        if (umbrellaSideHand != null) {
            umbrellaSideHand.isVisible = !showUmbrella
        } else if (isSit) {
            armature.findBone("ForearmRight").visible = !showUmbrella
            armature.findBone("ShoulderRight").visible = !showUmbrella
        }

        // An armature without a HandUmbrella bone gets no umbrella graphics.
        var bone2 = armature.findBoneOrNull("HandUmbrella") ?: return
        bone2.visible = showUmbrella
        // The umbrella graphics go on the Umbrella bone when the armature has one, and on
        // HandUmbrella otherwise.
        val bone = armature.findBoneOrNull("Umbrella")
        if (bone != null) {
            bone.isVisible = showUmbrella
            bone3 = bone
        } else {
            bone3 = bone2
        }

        // An "umbrella" child container is used only when the bone's frame data names one; an
        // existing container in the display is reused, and otherwise a new one is added.
        val fbChild = bone3.getFbChildByName("umbrella")
        var umbrellaContainer: DisplayContainer? = null
        if (fbChild != null) {
            val display = bone3.display as DisplayContainer
            var displayContainer = display.getChildByNameOrNull("umbrella") as DisplayContainer?
            if (displayContainer == null) {
                displayContainer = bone3.addShallowDob("umbrella") as DisplayContainer
            }

            umbrellaContainer = displayContainer
        }
        // Umbrella content is created only once
        if (umbrellaContainer?.getChildByNameOrNull("body") != null) {
            return
        }
        // Covers content that was created without an umbrella container.
        if ((bone3.display as DisplayContainer).getChildByNameOrNull("body") != null) {
            return
        }

        this.doCreateUmbrellaContent(bone3, umbrellaContainer)
    }

    /**
     * Marks the man as wearing a helmet and sets hatIndex to 0.
     */
    fun selectHelmet() {
        this.hatIndex = 0
        this.hasHelmet = true
    }

    fun hasHelmet(): Boolean {
        return this.hasHelmet
    }

    companion object {
        val ADULT_ARMATURE_NAMES = arrayOf("Profile", "Front", "Back", "SitFront")
        const val BIKE_ARMATURE = "Bike"
        const val SIT_ARMATURE = "Sit"
        @JvmField protected var HAND_BEHAVIOR_COUNT = 0
        private var GLASSES_COUNT = 0

        // Each constant takes the next index; the counters end up holding how many there are
        @JvmField val HAND_MOTION = HAND_BEHAVIOR_COUNT++
        @JvmField val HAND_DOWN = HAND_BEHAVIOR_COUNT++

        val GLASSES = GLASSES_COUNT++
        val SUN_GLASSES = GLASSES_COUNT++
    }
}
