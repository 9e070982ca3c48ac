/*
 * Armature controller for a creature that draws into the creature's own container, names that
 * container "body" and builds from the given armature factory. The companion holds animation and
 * view names and a three-valued UNDEF/NO/YES state code.
 */
package yo.lib.gl.creature

import dragonBones.ArmatureFactory
import color.HslColor
import rs.lib.gl.dragonBones.ArmatureController

open class CreatureBody(creature: Creature, armatureFactory: ArmatureFactory) : ArmatureController(creature.container) {
    @JvmField
    protected var tempHsl: HslColor = HslColor()
    var skin: String? = null
    
    init {
        this.armatureFactory = armatureFactory
        // This renames the creature's shared container, not a separate child.
        creature.container.name = "body"
    }

    companion object {
        const val DEFAULT_ANIMATION: String = "default"
        const val WALK_ANIMATION: String = "walk"
        const val PROFILE: String = "Profile"
        const val FRONT: String = "Front"
        const val BACK: String = "Back"
        const val SIT_FRONT: String = "SitFront"

        /**
         * undefined state
         */
        const val UNDEF: Int = -1

        /**
         * no state
         */
        const val NO: Int = 0

        /**
         * yes state
         */
        const val YES: Int = 1
    }
}
