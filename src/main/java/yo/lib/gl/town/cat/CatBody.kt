/*
 * Colors a cat's armatures from a style that holds a fur color and an optional stripe color, where
 * -1 means no stripe. buildArmature mirrors each armature horizontally, then recolors the Profile
 * armature joint by joint or the two sitting poses as a whole. randomise or setStyle must
 * therefore run before an armature is built for the new colors to show on it.
 */
package yo.lib.gl.town.cat

import app.random.RandomUtil
import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.creature.CreatureBody

class CatBody(cat: Cat, armatureFactory: ArmatureFactory) : CreatureBody(cat, armatureFactory) {
    private var color = 0
    private var stripeColor = 0

    /**
     * Tints the head, body and tail, then the leg joints L11 to L43 one by one.
     */
    private fun updateProfile(armature: Armature) {
        updateProfileJoint(armature, "Head")
        updateProfileJoint(armature, "Body")
        updateProfileJoint(armature, "Tail")

        updateProfileJoint(armature, "L11")
        updateProfileJoint(armature, "L12")
        updateProfileJoint(armature, "L13")
        updateProfileJoint(armature, "L14")

        updateProfileJoint(armature, "L21")
        updateProfileJoint(armature, "L22")
        updateProfileJoint(armature, "L23")
        updateProfileJoint(armature, "L24")

        updateProfileJoint(armature, "L31")
        updateProfileJoint(armature, "L32")
        updateProfileJoint(armature, "L33")

        updateProfileJoint(armature, "L41")
        updateProfileJoint(armature, "L42")
        updateProfileJoint(armature, "L43")
    }

    /**
     * If a joint's display is a container, its body child is tinted when present, otherwise the
     * container itself. Its stripe child, if any, is hidden when stripeColor is -1.
     */
    private fun updateProfileJoint(armature: Armature, boneName: String) {
        var dob = armature.findBone(boneName).display as DisplayObject
        if (dob is DisplayContainer) {
            val container = dob
            val body = container.getChildByNameOrNull("body")
            if (body != null) dob = body
            val stripe = container.getChildByNameOrNull("stripe")
            if (stripe != null) {
                stripe.isVisible = stripeColor != -1
                if (stripe.isVisible) {
                    stripe.color = stripeColor
                }
            }
        }
        dob.color = color
    }

    /**
     * The sitting poses have a single body bone and a single stripe bone. Hiding the stripe bone
     * covers styles that have no stripe.
     */
    private fun updateStaticPose(armature: Armature) {
        val body = armature.findBone("body").display as DisplayObject
        val stripeBone = armature.findBone("stripe")
        val stripe = stripeBone.display as DisplayObject
        body.color = color
        stripeBone.isVisible = stripeColor != -1
        if (stripeBone.isVisible) stripe.color = stripeColor
    }

    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        val display = armature.display
        // Mirror the armature horizontally
        display.scaleX = display.scaleX * -1
        // Other armature names get no recoloring and keep the factory's colors.
        when (name) {
            SITDOWN, SITUP -> updateStaticPose(armature)
            "Profile" -> updateProfile(armature)
        }
        return armature
    }

    fun randomise() {
        val style = RandomUtil.randomElement(styles) as CatStyle
        color = style.color
        stripeColor = style.stripeColor
    }

    /**
     * index must be 0 to 4, matching RED to BLACK. Any other value throws.
     */
    fun setStyle(index: Int) {
        val style = styles[index]
        color = style.color
        stripeColor = style.stripeColor
    }

    companion object {
        val RED = 0
        @JvmField
        val GRAY = 1
        private val LIGHT_GRAY = 2
        val WHITE = 3
        @JvmField
        val BLACK = 4
        private var STYLE_COUNT = 5
        const val SITDOWN = "SitDown"
        const val SITUP = "SitUp"
        /**
         * Built once, on first use. The order follows RED, GRAY, LIGHT_GRAY, WHITE, BLACK. The
         * last two take the default stripe of -1, so they have no stripe.
         */
        private val styles: Array<CatStyle> by lazy {
            val result = ArrayList<CatStyle>()
            var style = CatStyle(0xd59a56, 0xc9772d)
            result.add(style)
            style = CatStyle(0x8a8a8a, 0x707070)
            result.add(style)
            style = CatStyle(0xdddddd, 0xaaaaaa)
            result.add(style)
            style = CatStyle(0xeeeeee)
            result.add(style)
            style = CatStyle(0x303030)
            result.add(style)
            result.toTypedArray<CatStyle>()
        }
    }
}
