/*
 * Picks a girl's hair, hat, clothing, shoes and colours by weighted random draws that follow the
 * feels-like temperature, then attaches matching parts to the armature bones. randomise stores
 * every choice in fields, and the add* methods called from buildArmature only read those fields.
 * The parts therefore show the most recent randomise, or the defaults if none has run. The
 * companion numbers the hat, hair and shoe kinds from 0, and the counts size the weight arrays and
 * the hair draw.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import dragonBones.objects.DBTransform

import app.util.FloatMath

import app.random.RandomUtil

import color.ColorConverter
import color.ColorPicker
import color.HslColor

import random.RandomSource

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

open class GirlBody(girl: Girl, armatureFactory: ArmatureFactory) : ManBody(girl, armatureFactory) {
  /**
   * Kept for its age and its weather, which drive the head scale and every probability below.
   */
  private val girl: Girl
  private var hairBangs = false
  private var hairBangsRight = false
  private var jacket = false
  private var zipper = false
  private var pants = false
  private var coat = false
  private var shirt = false
  private var sleeves = false
  private var collar = false
  private var gloves = false
  private var socks = false
  private var pelvis = false
  private var backpackColor = 0
  private var pompomColor = 0xffffff
  private var hatEdgeColor = 0xffffff
  private var jacketColor = 0xffffff
  private var zipperColor = 0xffffff
  private var pantsColor = 0xffffff
  private var glovesColor = 0xffffff
  private var legColor = 0xffffff
  private var socksColor = 0xffffff
  /**
   * The weight arrays are sized once and overwritten on each randomise, with two shoe entries and
   * five hat entries.
   */
  private val pShoe: FloatArray
  private var shoeIndex = BOOT
  private var hairIndex = SHORT
  private val pHat: FloatArray

  init {
    this.girl = girl
    pHat = FloatArray(HAT_COUNT)
    pShoe = FloatArray(SHOE_COUNT)
  }

  /**
   * Parts are added after the parent builds the armature, in the order head, body, hands, legs.
   */
  override fun buildArmature(name: String): Armature {
    val armature: Armature = super.buildArmature(name)
    addHead(armature)
    addBody(armature)
    addHands(armature)
    addLegs(armature)
    return armature
  }

  override fun randomise() {
    var value: Float
    randomiseSkin()
    val rand = RandomSource
    hairBangs = rand.nextFloat() < 0.5
    hairBangsRight = rand.nextFloat() < 0.5
    val pick = ColorPicker
    hairColor = pick.pick(ChildColor.HAIR)
    // Dark skin forces hairColor to 0. The check at 224 runs afterwards and can replace even that.
    if (skinTone == ManColor.SKIN_BLACK) {
      hairColor = 0
    }
    if (girl.age > 7 && rand.nextFloat() < 0.1) {
      hairColor = RandomUtil.randomElement(intArrayOf(0xffb3b3, 0x4fcafe))
    }
    value = girl.getWeather().feelsLikeTemperature.safeValue
    randomiseHat()
    // Each of the five hair styles is drawn with equal chance.
    hairIndex = (rand.nextFloat() * HAIR_COUNT).toInt()
    val pantsProbability: Float = FloatMath.interpolateAcrossRange(value, 0f, 15f, 15f, 30f, 0f, 0.1f)
    pants = rand.nextFloat() < pantsProbability
    pantsColor = pick.pick(ChildColor.PANTS)
    // Coat and pants exclude each other. Shirt and pelvis follow pants, and a jacket needs no
    // coat, so a jacket comes only with pants.
    coat = !pants
    coatColor = pick.pick(ChildColor.COAT)
    shirt = pants
    jacket = rand.nextFloat() < 0.5 && !coat
    jacketColor = pick.pick(ChildColor.COAT)
    if (jacket) {
      zipper = rand.nextFloat() < 0.5
    }
    pelvis = pants
    backpack = rand.nextFloat() < 0.1
    backpackColor = pick.pick(BACKPACK_COLORS)
    // The chance of sleeves is 1 at 15 and 0.2 at 25. A collar needs sleeves, with a chance of 1
    // at 0 and 0 at 10.
    var shortSleevesPr: Float = FloatMath.mapRange(value, 15f, 25f, 1f, 0.2f)
    sleeves = rand.nextFloat() < shortSleevesPr
    if (sleeves) {
      val collarProbability = FloatMath.mapRange(value, 0f, 10f, 1f, 0f)
      collar = rand.nextFloat() < collarProbability
    }
    // gloves is reset here because it is set only inside the sleeves branch. Its chance is 1 at -5
    // and 0 at 15. The colour split is 20% the fixed 0xeeeeee, 30% hat, 20% coat and 30% jacket.
    gloves = false
    if (sleeves) {
      val glovesPr = FloatMath.mapRange(value, -5f, 15f, 1f, 0f)
      gloves = rand.nextFloat() < glovesPr
      if (gloves) {
        var pickFloat = rand.nextFloat()
        if (pickFloat < 0.2) {
          glovesColor = 0xeeeeee
        } else if (pickFloat < 0.5) {
          glovesColor = hatColor
        } else if (pickFloat < 0.7) {
          glovesColor = coatColor
        } else {
          glovesColor = jacketColor
        }
      }
    }
    skinColor = ColorPicker.multiply(ManColor.DEFAULT_SKIN_COLOR, skinTone)
    var stockings = false
    if (pants) {
      legColor = pantsColor
    } else {
      // Without pants, the chance of stockings is 0.8 at 5 and 0.1 at 20. Otherwise the legs take
      // the skin colour.
      val socksPr = FloatMath.mapRange(value, 5f, 20f, 0.8f, 0.1f)
      stockings = rand.nextFloat() < socksPr
      legColor = if (stockings) pick.pick(STOCKING_COLORS) else ColorPicker.multiply(ManColor.DEFAULT_SKIN_COLOR, skinTone)
    }
    // At 5 the weights are shoe 0.01 and boot 1. At 20 they are shoe 1 and boot 0.1.
    pShoe[SHOE] = FloatMath.mapRange(value, 5f, 15f, 0.01f, 1f)
    pShoe[BOOT] = FloatMath.mapRange(value, 5f, 20f, 1f, 0.1f)
    shoeIndex = RandomUtil.weightedIndex(pShoe)
    shoeColor = pick.pick(BOOT_COLORS)
    // Socks are possible only with shoes on bare legs, with a 30% chance.
    if (shoeIndex == SHOE && !pants && !stockings) {
      socks = rand.nextFloat() < 0.3
      socksColor = pick.pick(ChildColor.SOCKS)
    }
    // This runs after the jacket and coat colours are set, because the hat edge can copy them.
    randomiseHatColor()
    umbrellaBackground = pick.pick(WomanColor.UMBRELLA)
  }

  private fun randomiseHat() {
    var temperature: Float = girl.getWeather().feelsLikeTemperature.safeValue
    // At 0 the weights are no hat 0, pompom, cup and beanie 1 each, and fur hat 0.5. At 16 only no
    // hat keeps a weight, which is 1.
    pHat[NO_HAT] = FloatMath.mapRange(temperature, 0f, 16f, 0f, 1f)
    pHat[POMPOM] = FloatMath.mapRange(temperature, 5f, 16f, 1f, 0f)
    pHat[CUP] = pHat[POMPOM]
    pHat[BEANIE] = pHat[POMPOM]
    pHat[FUR_HAT] = FloatMath.mapRange(temperature, -5f, 5f, 1f, 0f)
    hatIndex = RandomUtil.weightedIndex(pHat)
  }

  private fun randomiseHatColor() {
    val pick = ColorPicker
    val rand = RandomSource
    hatColor = pick.pick(ChildColor.COAT)
    val edgeColorProbability = rand.nextFloat()
    // The edge colour is white 20% of the time, the hat colour shifted 0.1 in lightness toward the
    // middle 40%, the jacket colour 20% and the coat colour 20%. The pompom always shares the edge
    // colour.
    if (edgeColorProbability < 0.2) {
      hatEdgeColor = 0xffffff
    } else if (edgeColorProbability < 0.6) {
      val hsl: HslColor = ColorConverter.toHsl(hatColor, tempHsl)
      // For example, a lightness of 0.7 becomes 0.6, and 0.3 becomes 0.4.
      hsl.lightness = if (hsl.lightness > 0.5) hsl.lightness - 0.1f else hsl.lightness + 0.1f
      hatEdgeColor = ColorConverter.toRgb(hsl)
    } else if (edgeColorProbability < 0.8) {
      hatEdgeColor = jacketColor
    } else {
      hatEdgeColor = coatColor
    }
    pompomColor = hatEdgeColor
  }

  private fun addHead(armature: Armature) {
    val head: Bone = armature.findBone("Head")
    val origin: DBTransform = checkNotNull(head.origin)
    // The head's own scale is the age head factor divided by the age body factor, and that body
    // factor is the one Girl.randomise multiplies into identityScale.
    val scale: Float = AnthropoUtil.getInfantHeadScaleForAge(girl.age) / AnthropoUtil.getInfantScaleForAge(girl.age)
    origin.scaleX = scale
    origin.scaleY = scale
    addFace(head)
    addHair(armature, head)
    addHat(head)
  }

  private fun addFace(head: Bone) {
    head.addWithLight("skin", skinTone)
    head.addWithLight("face", skinTone)
  }

  private fun addHair(armature: Armature, head: Bone) {
    val hasHat = hatIndex != NO_HAT
    // Base hair is drawn only without a hat. Pony tail, pig tails and short all share the
    // "hairShort" piece.
    if (!hasHat && (hairIndex == PONY_TAIL || hairIndex == PIG_TAILS || hairIndex == SHORT)) {
      head.addWithColor("hairShort", hairColor)
    }
    if (!hasHat && hairIndex == CARE) {
      head.addWithColor("hair3", hairColor)
    }
    if (!hasHat && hairIndex == LONG) {
      head.addWithColor("hair4", hairColor)
    }
    var ponyTail: DisplayContainer? = null
    var headPonytail: Bone? = armature.findBoneOrNull("HeadPonytail")
    // Without a HeadPonytail bone, a shallow "ponyTail" container is created on the head even if
    // no pony tail is drawn. Otherwise ponyTail stays null and the pieces go on the HeadPonytail
    // bone.
    if (headPonytail == null) {
      headPonytail = head
      ponyTail = head.addShallowDob("ponyTail") as DisplayContainer?
    }
    if (!hasHat && hairIndex == PONY_TAIL) {
      headPonytail.addWithColor(ponyTail, "elastic", hatColor)
      headPonytail.addWithColor(ponyTail, "hair", hairColor)
    }
    if (!hasHat && hairIndex == PIG_TAILS) {
      // The children are found by name and cast, so a missing "elastic" or "hair" child makes the
      // cast fail.
      val pigTails: DisplayContainer = head.addDob("pigTails") as DisplayContainer
      val elastic: DisplayObject = pigTails.getChildByNameOrNull("elastic") as DisplayObject
      elastic.setColor(hatColor)
      val hair: DisplayObject = pigTails.getChildByNameOrNull("hair") as DisplayObject
      hair.setColor(hairColor)
    }
    // Bangs ignore the hat and are left out only for pig tails. A scaleX of -1 mirrors them.
    if (hairBangs && (hairIndex == PONY_TAIL || hairIndex == SHORT || hairIndex == LONG || hairIndex == CARE)) {
      val hairDob: DisplayObject? = head.addWithColor("hairBangs", hairColor)
      if (hairDob != null) {
        hairDob.setScaleX(if (hairBangsRight) -1f else 1f)
      }
    }
  }

  private fun addBody(armature: Armature) {
    val rope: Bone = armature.findBone("Body")
    val dob: DisplayContainer = rope.display as DisplayContainer
    if (collar) {
      rope.addWithLight("collar", coatColor)
    }
    if (jacket) {
      rope.addWithLight("jacket", jacketColor)
    }
    if (coat) {
      rope.addWithLight("coat", coatColor)
    }
    if (shirt) {
      rope.addWithLight("shirt", coatColor)
    }
    // The pelvis is gated by shirt, which equals pants, and takes legColor, which is the pants
    // colour in that case.
    if (shirt) {
      rope.addWithColor("pelvis", legColor)
    }
    if (zipper) {
      rope.addWithColor("zipper", zipperColor)
    }
    if (backpack) {
      rope.addWithLight("backpack", backpackColor)
    }
  }

  private fun addHands(armature: Armature) {
    addHand(armature, "Left")
    addHand(armature, "Right")
    addHand(armature, "Umbrella")
  }

  /**
   * Runs for the Left, Right and Umbrella hands. gloves can be true only with sleeves, so bare
   * skin is hidden exactly when gloves are worn.
   */
  private fun addHand(armature: Armature, s: String) {
    val hand: Bone = armature.findBone("Hand" + s)
    if (sleeves) {
      hand.addWithLight("sleeve", coatColor)
    }
    if (!gloves || !sleeves) {
      hand.addWithLight("skin", skinTone)
    }
    if (gloves) {
      hand.addWithLight("glove", glovesColor)
    }
  }

  private fun addHat(head: Bone) {
    // All four hat kinds share one "beanie" container with a "cup" piece, and a pompom, edge or
    // white collar is added by kind. NO_HAT adds nothing.
    if (hatIndex == POMPOM || hatIndex == CUP || hatIndex == BEANIE || hatIndex == FUR_HAT) {
      val dob: DisplayContainer = head.addShallowDob("beanie") as DisplayContainer
      head.addWithColor(dob, "cup", hatColor)
      if (hatIndex == POMPOM) {
        head.addWithColor(dob, "pompom", pompomColor)
      }
      if (hatIndex == BEANIE) {
        head.addWithColor(dob, "edge", hatEdgeColor)
      }
      if (hatIndex == FUR_HAT) {
        head.addWithColor(dob, "collar", 0xffffff)
      }
    }
  }

  private fun addLegs(armature: Armature) {
    addLeg(armature, "Left")
    addLeg(armature, "Right")
  }

  private fun addLeg(armature: Armature, s: String) {
    val leg: Bone = armature.findBone("Leg" + s)
    // The thigh piece goes on a Thigh bone when the armature has one, and on the leg bone
    // otherwise.
    val thigh: Bone? = armature.findBoneOrNull("Thigh" + s)
    if (thigh != null) {
      thigh.addWithLight("thigh", legColor)
    } else {
      leg.addWithLight("thigh", legColor)
    }
    leg.addWithLight("leg", legColor)
    if (shoeIndex == BOOT) {
      leg.addWithColor("boot", shoeColor)
    }
    // Shoes expose a foot coloured by the socks or by the skin, while boots cover the foot.
    if (shoeIndex == SHOE) {
      leg.addWithColor("foot", if (socks) socksColor else skinColor)
    }
    if (shoeIndex == SHOE) {
      leg.addWithColor("shoe", shoeColor)
    }
  }

  /**
   * The indices run upward from 0 in each group: hats 0 to 4 with count 5, hair 0 to 4 with count
   * 5, and boot 0 and shoe 1 with count 2.
   */
  companion object {
    private val STOCKING_COLORS: IntArray = intArrayOf(0x525252, 0xb0b0b0, 0xeedecb)
    val BOOT_COLORS: IntArray = intArrayOf(0x19788e, 0x0a4185, 0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x57390e)
    val BACKPACK_COLORS: IntArray = intArrayOf(0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x7aa4be, 0x2c5e7c, 0xffeb67, 0x601520, 0xd38a56)
    private val NO_HAT: Int
    private val POMPOM: Int
    private val CUP: Int
    private val BEANIE: Int
    private val FUR_HAT: Int
    private var HAT_COUNT: Int
    private val SHORT: Int
    private val LONG: Int
    private val CARE: Int
    private val PIG_TAILS: Int
    private val PONY_TAIL: Int
    private var HAIR_COUNT: Int
    private val BOOT: Int
    private val SHOE: Int
    private var SHOE_COUNT: Int

    init {
      NO_HAT = 0
      POMPOM = NO_HAT + 1
      CUP = POMPOM + 1
      BEANIE = CUP + 1
      FUR_HAT = BEANIE + 1
      HAT_COUNT = FUR_HAT + 1
      SHORT = 0
      LONG = SHORT + 1
      CARE = LONG + 1
      PIG_TAILS = CARE + 1
      PONY_TAIL = PIG_TAILS + 1
      HAIR_COUNT = PONY_TAIL + 1
      BOOT = 0
      SHOE = BOOT + 1
      SHOE_COUNT = SHOE + 1
    }
  }
}
