/*
 * Builds dog armatures mirrored horizontally, and for the "Profile" armature tints the BodyAll
 * bone and twelve leg bones with color. randomise assigns color once, picking one of two styles at
 * random.
 */
package yo.lib.gl.town.dog

import app.random.RandomUtil
import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.creature.CreatureBody

class DogBody(dog: Dog, armatureFactory: ArmatureFactory) : CreatureBody(dog, armatureFactory) {

	/**
	 * -1 means no color has been chosen yet. randomise fills it only in that case, so a color set
	 * earlier is kept. The Profile tint uses whatever value is here when that armature is built.
	 */
	@JvmField
	var color = -0x1

	private fun updateProfile(armature: Armature) {
		updateProfileJoint(armature, "BodyAll")
		updateProfileJoint(armature, "L11")
		updateProfileJoint(armature, "L12")
		updateProfileJoint(armature, "L13")
		updateProfileJoint(armature, "L21")
		updateProfileJoint(armature, "L22")
		updateProfileJoint(armature, "L23")
		updateProfileJoint(armature, "L31")
		updateProfileJoint(armature, "L32")
		updateProfileJoint(armature, "L33")
		updateProfileJoint(armature, "L41")
		updateProfileJoint(armature, "L42")
		updateProfileJoint(armature, "L43")
	}

	private fun updateProfileJoint(armature: Armature, name: String) {
		val joint = (armature.findBone(name).display as DisplayObject)
		joint.setColor(color)
	}

	override fun buildArmature(name: String): Armature {
		val armature = armatureFactory.buildArmature(name)
		val slotMc = armature.display
		slotMc.scaleX = slotMc.scaleX * -1
		if (name === "Profile") updateProfile(armature)
		return armature
	}

	fun randomise() {
		if (this.color == -0x1) {
			this.color = RandomUtil.randomElement(styles).color
		}
	}


	companion object {
		const val SIT = "Sit"
		/**
		 * WHITE takes 0 and BLACK takes 1, which leaves STYLE_COUNT at 2, the number of entries in
		 * styles.
		 */
		private var STYLE_COUNT = 0
		private val WHITE = STYLE_COUNT++
		private val BLACK = STYLE_COUNT++
		private val styles: Array<DogStyle> by lazy {
			arrayOf(DogStyle(0xeeeeee), DogStyle(0x303030))
		}
	}

}
