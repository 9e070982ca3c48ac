/*
 * Runs an endless loop of small animations inside a lit town window. A timer waits a random delay,
 * then one of three action scripts plays: a figure walking past in profile, a front-facing figure,
 * or a cat shadow. When that action finishes, the timer starts again. The field script holds
 * whichever of these was started last until detach clears it, so doContentPlay can pause or resume
 * it and detach can cancel it. Each script is created once on first use and then reused, and the
 * cancelled check in both finish listeners is what lets detach end the loop.
 */
package yo.lib.gl.town.house.window

import app.common.FloatRange
import app.random.RandomUtil
import kotlin.random.Random
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.WindowAddon

class TownWindowBox(window: NightWindow) : WindowAddon(window) {
  private var delayScript: TimerScript? = null
  /**
   * The script currently driving the loop. It is null before the first start and after detach,
   * which is what lets doContentPlay(true) begin the loop again.
   */
  private var script: Script? = null
  private var comeOutScript: ComeOutScript? = null
  private var catSillScript: CatSillScript? = null
  private var passThroughScript: PassThroughScript? = null
  private val tempPoint = PointF2()

  init {
    window.setWindowAddon(this)
    isInvalidateOnContentVisible = false
  }

  override fun attach() {
  }

  /**
   * Removing the delay listener keeps a finishing timer from starting a new action; the current
   * script is then cancelled, and the action finish listener ignores cancelled scripts.
   */
  override fun detach() {
    delayScript?.let {
      it.onFinishSignal.remove(onDelayFinish)
      delayScript = null
    }
    script?.let {
      if (it.isRunning) it.cancel()
      script = null
    }
  }

  /**
   * Second half of the loop: a timer that ran out on its own starts the next action, while a
   * cancelled one stops the loop here.
   */
  private val onDelayFinish = EventListener<Script.ScriptEvent> { value ->
    val e = value as Script.ScriptEvent
    val script = e.script
    if (script.isCancelled) return@EventListener
    startNextAction()
  }

  private val onActionFinish = EventListener<Script.ScriptEvent> { value ->
    val e = value as Script.ScriptEvent
    val script = e.script
    if (script.isCancelled) return@EventListener
    startDelay()
  }

  private fun startDelay() {
    val landscape = window.room.house.landscape
    val context = window.house.context
    var delayScript = delayScript
    if (delayScript == null) {
      val ticker = landscape.context.ticker
      // The 1000 passed here never takes effect, because the duration is replaced below before
      // every start.
      delayScript = TimerScript(1000L)
      delayScript!!.ticker = ticker
      delayScript!!.onFinishSignal.add(onDelayFinish)
      this.delayScript = delayScript
    }

    delayScript.isPlay = isPlay()

    // A new duration is drawn from DELAY_RANGE (500 to 120000) on every call; when
    // isNotableDate(1) holds, it is drawn from HALLOWEEN_RANGE instead.
    val duration = RandomUtil.randomLong(DELAY_RANGE).toLong()
    delayScript.duration = if (context.day.isNotableDate(1)) {
      RandomUtil.randomLong(HALLOWEEN_RANGE).toLong()
    } else {
      duration
    }

    script = delayScript
    delayScript.start()
  }

  private val startPassThrough = Runnable {
    val house = window.house
    val vectorScale = house.view.vectorScale
    // Sizes, offsets and speeds are scaled against a house at IDENTITY_DISTANCE: a house at 450
    // gives 0.5, one at 225 gives 1.
    val identityFactor = IDENTITY_DISTANCE / house.distance
    var passThrough: PassThroughScript? = passThroughScript
    if (passThrough == null) {
      val ticker = house.ticker
      passThrough = PassThroughScript(this)
      passThroughScript = passThrough
      passThrough.ticker = ticker
      passThrough.onFinishSignal.add(onActionFinish)
    }

    passThrough.isPlay = isPlay()

    // y starts at 2 scaled units, and if the window is shorter than the scaled MIN_VECTOR_HEIGHT
    // the shortfall is added. Example: factor 0.5, vectorScale 2, height 20 gives y = 2 and a
    // minimum of 24, so y becomes 6 and c.y becomes 26.
    var y = 2f * identityFactor * vectorScale
    if (height < MIN_VECTOR_HEIGHT * identityFactor * vectorScale) y += MIN_VECTOR_HEIGHT * identityFactor * vectorScale - height

    val names = PROFILE_NAMES
    val rand = Random
    // nextFloat is in [0, 1), so the index always stays inside the array.
    var name = names[(names.size * rand.nextFloat()).toInt()]
    val context = house.view.context

    val moment = context.moment
    var flipX = false
    // When isNotableDate(1) holds, a HALLOWEEN_NAMES figure replaces the drawn name, is shifted in
    // y by up to 10 scaled units, and is mirrored half the time.
    if (context.day.isNotableDate(1)) {
      name = HALLOWEEN_NAMES[(HALLOWEEN_NAMES.size * rand.nextFloat()).toInt()]
      y -= 10f * identityFactor * rand.nextFloat() * vectorScale
      flipX = rand.nextFloat() < 0.5
    }

    val c = house.buildDobForKey(name)
    c.name = name

    c.scaleX = identityFactor
    c.scaleY = identityFactor
    if (flipX) c.scaleX = -c.scaleX

    c.y = height + y
    passThrough.mc = c

    passThrough.speed = RandomUtil.interpolate(25f, 25f) * vectorScale

    // About one walk in twenty uses the 50 speed base instead of 25.
    if (rand.nextFloat() < 0.05) {
      passThrough.speed = RandomUtil.interpolate(50f, 50f) * vectorScale
    }

    passThrough.left = 0f
    passThrough.right = width

    // Randomly walk in the opposite direction
    if (rand.nextFloat() > 0.5) {
      // Mirroring the dob and negating the speed together keep the figure facing the way it moves.
      c.scaleX = -c.scaleX
      passThrough.speed = -passThrough.speed
    }

    // Applied after the sign is chosen, so figures at farther houses move proportionally slower.
    passThrough.speed *= identityFactor

    // Set before start so that doContentPlay and detach act on this walk.
    script = passThrough
    passThrough.start()
  }

  private val startComeOut = Runnable {
    val house = window.house
    val vectorScale = house.view.vectorScale
    val identityFactor = IDENTITY_DISTANCE / house.distance
    val ticker = window.room.house.landscape.context.ticker
    var action = comeOutScript
    if (action == null) {
      action = ComeOutScript(this)

      comeOutScript = action
      action.ticker = ticker
      action.onFinishSignal.add(onActionFinish)
    }
    action.isPlay = isPlay()
    var y = identityFactor * vectorScale
    if (height < MIN_VECTOR_HEIGHT * identityFactor * vectorScale) y += MIN_VECTOR_HEIGHT * identityFactor * vectorScale - height

    val names = FRONT_NAMES
    val rand = Random
    var name = names[(names.size * rand.nextFloat()).toInt()]
    // subjectType is 2 for names starting with Woman and 1 otherwise. It is set from the drawn
    // front name before any HALLOWEEN_NAMES swap, so a swapped figure keeps that type.
    action.subjectType = if (name.indexOf("Woman") == 0) 2 else 1

    val context = window.room.house.landscape.context
    action.flip = false
    if (context.day.isNotableDate(1)) {
      name = HALLOWEEN_NAMES[(HALLOWEEN_NAMES.size * rand.nextFloat()).toInt()]
      if (rand.nextFloat() < 0.5) action.flip = true
    }

    val c = house.buildDobForKey(name)

    action.symbolScale = identityFactor
    action.mc = c
    action.left = 0f
    action.right = width
    // y1 and y2 are equal: the window height plus the same minimum-height offset as the walk, here
    // with a base of 1 scaled unit.
    action.y2 = height + y
    action.y1 = action.y2
    script = action
    action.start()
  }

  private val startCatSill = Runnable {
    val house = window.house
    val ticker = window.room.house.landscape.context.ticker
    val identityFactor = IDENTITY_DISTANCE / house.distance
    var action = catSillScript
    if (action == null) {
      action = CatSillScript(this)

      action.ticker = ticker
      action.onFinishSignal.add(onActionFinish)

      catSillScript = action
    }
    action.isPlay = isPlay()

    val c = window.house.buildDobForKey("CatShadow")
    c.scaleX = identityFactor
    c.scaleY = identityFactor
    // Half the time the cat shadow is mirrored.
    if (Random.nextFloat() > 0.5) c.scaleX = -c.scaleX

    action.mc = c
    action.left = 0f
    action.right = width
    // y1 lies one scaled dob height past the line at height, and y2 is that line itself.
    action.y1 = height + DisplayUtils.getScaledHeight(c)
    action.y2 = height

    script = action
    action.start()
  }

  /**
   * Starting play with no current script begins the loop with a delay; otherwise only the current
   * script's play flag follows value.
   */
  override fun doContentPlay(value: Boolean) {
    if (value && script == null) startDelay()
    script?.isPlay = value
  }

  private fun makeTapSound(forDemo: Boolean) {
    // No sound plays without a current script or a sound manager, or when forDemo is set. The
    // delay timer and pass-through walks have no tap sound.
    val script = script ?: return
    val landscape = window.room.house.landscape
    val view = landscape.view
    val sm = view.context.soundManager ?: return
    var sound: String? = null
    if (!forDemo) {
      if (script === comeOutScript) {
        sound = comeOutScript!!.tapSoundName
      } else if (script === catSillScript) {
        sound = catSillScript!!.tapSoundName
      }
    }

    if (sound == null) return
    // The addon's local x of 0 is converted to global and then to landscape view coordinates to
    // place the window horizontally.
    tempPoint.x = 0f
    val global = localToGlobal(tempPoint)
    val landscapeView = view.requireDob()
    val vLocal = landscapeView.globalToLocal(global, global)
    // Stereo pan in the range -1..1 from the horizontal position in the landscape
    val pan = vLocal.x / view.width * 2 - 1
    // Pan example: x of 0 gives -1 and half the view width gives 0. Tap sounds play at 5% of the
    // manager's volume.
    val volume = sm.getVolume() * 0.05f
    view.context.soundPlayer?.playSound("yolib/$sound", volume, pan, 0)
  }

  /**
   * Always returns false, whether or not a sound played.
   */
  override fun handleWindowTap(forDemo: Boolean): Boolean {
    makeTapSound(forDemo)
    return false
  }

  private fun startNextAction() {
    val rand = Random
    // A single draw picks the action: below 0.7 a walk (70%), from 0.7 to 0.9 a come-out (20%),
    // and the rest the cat (10%).
    val chance = rand.nextFloat()
    when {
      chance < 0.7 -> startPassThrough.run()
      chance < 0.90 -> startComeOut.run()
      else -> startCatSill.run()
    }
  }

  companion object {
    private val PROFILE_NAMES = arrayOf("ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile")
    private val FRONT_NAMES = arrayOf("ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront")
    private const val DEBUG = false

    /**
     * Bounds are in the units of TimerScript.duration.
     */
    private val DELAY_RANGE = FloatRange(500f, 120000f)
    private val HALLOWEEN_RANGE = FloatRange(500f, 0f)

    /**
     * Identity distance for scaling dobs in scripts.
     */
    private const val IDENTITY_DISTANCE = 225f

    /**
     * Minimum window height in vector units before identityFactor and vectorScale are applied.
     */
    private const val MIN_VECTOR_HEIGHT = 24f

    private val HALLOWEEN_NAMES = arrayOf("Skeleton")
  }
}
