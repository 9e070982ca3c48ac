/*
 * Moves a man along an avenue, stepping Z by his Z speed each tick and moving X toward targetX in
 * proportion to the Z covered so far. Whenever actors join or leave the avenue, it links him to
 * the nearest same-direction man ahead (previousMan) and caps his speed to the slowest slower man
 * ahead. Before each car street crossing, it compares his time to clear the street with the
 * closest vehicle's time to reach him, and waits in 500 ms rounds while the vehicle would arrive
 * first. The script finishes once worldZ passes targetZ. doStart sets the start position, armature
 * and listeners that doTick and doFinish rely on.
 */
package yo.lib.gl.town.man

import dragonBones.Armature

import kotlin.math.abs

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

import app.common.Log2
import app.common.Orientation

import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.vehicle.StreetVehicle

class ManAvenueWalkScript(man: Man, private val avenue: Avenue) : ManScript(man) {
  private lateinit var armature: Armature
  /**
   * WALK moves the man; WAIT_VEHICLE holds him and, through updateTrackPlay, also pauses the body
   * animation.
   */
  private var state = WALK
  private var startX = Float.NaN
  private var startZ = Float.NaN
  var targetX = Float.NaN
  var targetZ = Float.NaN
  /**
   * Nearest car street ahead that has not been crossed yet, paired with nextVehicleStreetZ; null
   * and NaN when none is ahead.
   */
  private var nextVehicleStreet: CarStreet? = null
  private var nextVehicleStreetZ = 0f
  /**
   * When true, targetZ is checked on every tick instead of on each walk loop
   */
  @JvmField
  var checkTargetOnTick = false
  private var waitVehicleTimer: Long = -1
  /**
   * Lowest speed among slower same-direction men ahead, or -1 when there are none; synchToSiblings
   * sets it and updateSpeed applies it.
   */
  private var blockingSpeed = -1f
  /**
   * on each walk animation loop complete
   */
  private val onLoopComplete: EventListener<Event> = EventListener {
    man.controlPoint()
    if (!isRunning) return@EventListener
    onStep()
  }

  private val onActorAdded: EventListener<Any?> = EventListener { synchToSiblings() }


  private val onActorRemoved: EventListener<Any?> = EventListener { synchToSiblings() }

  override fun doStart() {
    man.previousMan = null
    var directionLabel = "Front"

    if (man.direction == 3) {
      directionLabel = "Back"
    }
    man.body.setAnimationName("walk")
    armature = checkNotNull(man.body.selectArmature(directionLabel))
    startX = man.worldX
    // With a NaN targetX the man keeps his starting X for the whole walk.
    if (java.lang.Float.isNaN(targetX)) {
      targetX = startX
    }
    startZ = man.worldZ
    synchToSiblings()
    updateNextVehicleStreet()
    man.body.startAnimation()
    man.body.isPlay = isPlay
    // This loop listener and the two avenue listeners are removed again in doFinish.
    armature.addEventListener("loopComplete", onLoopComplete)
    avenue.onActorAdded.add(onActorAdded)
    avenue.onActorRemoved.add(onActorRemoved)
  }

  override fun doPlay(play: Boolean) {
    if (man.isDisposed) return
    updateTrackPlay()
  }

  override fun doFinish() {
    man.previousMan = null
    armature.removeEventListener("loopComplete", onLoopComplete)
    avenue.onActorAdded.remove(onActorAdded)
    avenue.onActorRemoved.remove(onActorRemoved)
  }

  override fun doTick(timeDelta: Long) {
    if (state == WALK) {
      val z = man.worldZ + man.vz * timeDelta
      val previousMan = man.previousMan
      // The step is dropped if it would carry him past previousMan: for direction 3 that means a
      // larger Z, otherwise a Z that is not larger.
      if (previousMan != null && (z > previousMan.worldZ) == (man.direction == 3)) {
        // blocked by the man ahead
      } else {
        man.worldZ = z
      }
      // Runs even when the step was blocked.
      checkNextVehicleStreetCrossing()

      // Example: with startZ 100, targetZ 200 and worldZ 150, f is 0.5, so worldX lies halfway
      // between startX and targetX.
      val f = (man.worldZ - startZ) / (targetZ - startZ)
      man.worldX = startX + (targetX - startX) * f
      // The threat radius uses the attempted step z, not the possibly unchanged worldZ.
      val threatDiffCheck = 30 * man.getLandscapeVectorScale()
      val pois = avenue.getPois()
      if (pois != null) {
        val n = pois.size
        var bigThreat = false
        for (i in 0 until n) {
          val location = pois.get(i)
          // Any big-threat POI near him sets bigThreat.
          if (location.bigThreat && abs(z - location.z) < threatDiffCheck) bigThreat = true
        }
        man.setBigThreat(bigThreat)
      }
      if (checkTargetOnTick) {
        checkTargetZ()
      }
    } else if (state == WAIT_VEHICLE) {
      waitVehicleTimer -= timeDelta
      if (waitVehicleTimer < 0) {
        onWaitVehicleTimerFinish()
      }
    }
  }

  /**
   * Called when WALK animation loop completes
   */
  internal fun onStep() {
    if (state == WALK && !checkTargetOnTick) {
      checkTargetZ()
    }
  }

  private fun crossStreet() {
    enterState(WALK)
    updateNextVehicleStreet()
  }

  /**
   * Finishes the script once the man has passed targetZ.
   */
  private fun checkTargetZ() {
    if (targetZ.isNaN()) {
      Log2.warning("targetZ is Float.NaN")
      return
    }
    // Direction 4 walks toward smaller Z and all other directions toward larger Z. Snapping to
    // targetZ removes any overshoot from the last step.
    val reached = if (man.direction == 4) man.worldZ < targetZ else man.worldZ > targetZ
    if (!reached) return
    // reached the end point
    man.worldZ = targetZ
    finish()
  }

  private fun checkNextVehicleStreetCrossing() {
    val runTo = Orientation.getSign(man.direction).toFloat()
    // dist <= 0 once he reaches or passes the crossing point in his direction of travel. A NaN
    // nextVehicleStreetZ makes the comparison false, so no check runs when no street is ahead.
    val dist = (man.worldZ - nextVehicleStreetZ) * runTo
    if (dist <= 0) {
      checkDangerVehicle()
    }
  }

  /**
   * Checks whether a vehicle on the next street is too close to cross in front of it
   */
  private fun checkDangerVehicle() {
    val street = checkNotNull(nextVehicleStreet)

    val vehicle = findClosestDangerVehicle(street)
    if (vehicle != null) { // too close ?
      // dz is the street's depth plus a scaled margin. Example: dz 20 at vz 0.01 gives 2000 ms to
      // clear, and dx 30 at vx 0.05 gives 600 ms to collision, so he waits.
      val dz = abs(street.z1 - street.z2) + 5 * man.landscapeView.vectorScale
      val s = Orientation.getSign(vehicle.direction).toFloat()
      val dx = (man.worldX - (vehicle.worldX + s * vehicle.boundsWidth / 2)) * s
      val timeToClose = abs(dz / man.vz)
      val timeToCollision = abs(dx / vehicle.vx)
      if (timeToCollision < timeToClose) {
        // wait for the vehicle to pass
        enterState(WAIT_VEHICLE)
        // State stays WAIT_VEHICLE until a later check finds the crossing clear and crossStreet
        // returns him to WALK.
        waitVehicleTimer = 500
        return
      }
    }
    crossStreet()
  }

  private fun onWaitVehicleTimerFinish() {
    waitVehicleTimer = -1
    if (waitVehicleTimer != -1L) return
    checkNextVehicleStreetCrossing()
  }

  /**
   * Returns at once a vehicle whose body spans the man's X. Otherwise it returns the vehicle whose
   * front is nearest before him along its travel direction, skipping vehicles already past him; it
   * returns null when no vehicle is found.
   */
  private fun findClosestDangerVehicle(street: CarStreet): StreetVehicle? {
    var result: StreetVehicle?
    val n = street.actors.size
    var distanceToClosest = Float.MAX_VALUE
    result = null
    for (i in 0 until n) {
      val child = street.actors[i]
      if (child is StreetVehicle) {
        val vehicle = child
        val direction = Orientation.getSign(vehicle.direction).toFloat()
        var distance = (man.worldX - (vehicle.worldX + vehicle.boundsWidth * direction / 2)) * direction
        if (distance < 0) {
          // passes by?
          val dx = (man.worldX - (vehicle.worldX - vehicle.boundsWidth * direction / 2)) * direction
          if (dx > 0) return vehicle
          continue
        }
        if (distance < distanceToClosest) {
          distanceToClosest = distance
          result = vehicle
        }
      }
    }
    return result
  }

  private fun updateNextVehicleStreet() {
    val lastStreet = nextVehicleStreet
    nextVehicleStreet = null
    var distanceToCrossing = Float.NaN
    nextVehicleStreetZ = Float.NaN
    val n = avenue.intersections.size
    for (i in 0 until n) {
      val intersection = avenue.intersections[i]
      val street = intersection.street
      if (street !is CarStreet) continue
      if (lastStreet === street) continue
      // The crossing point lies 4 units inside the street edge on his approach side. The street
      // just crossed is skipped, so the same crossing does not fire again.
      var crossingZ = street.z1 + 4
      var distanceToMe = actor.worldZ - crossingZ
      if (man.direction == 3) {
        crossingZ = street.z2 - 4
        distanceToMe = crossingZ - actor.worldZ
      }
      if (distanceToMe < 0) continue
      if (java.lang.Float.isNaN(distanceToCrossing) || distanceToMe < distanceToCrossing) {
        nextVehicleStreetZ = crossingZ
        nextVehicleStreet = street
        distanceToCrossing = distanceToMe
      }
    }
  }

  /**
   * Play state is only recomputed on an actual change.
   */
  private fun enterState(value: Int) {
    if (state == value) return
    state = value
    updateTrackPlay()
  }

  /**
   * JvmName keeps this method from clashing on the JVM with the setter generated for the targetX
   * property.
   */
  @JvmName("setTargetXValue")
  fun setTargetX(value: Float) {
    targetX = value
  }

  @JvmName("setTargetZValue")
  fun setTargetZ(value: Float) {
    targetZ = value
  }

  private fun updateTrackPlay() {
    man.body.isPlay = isPlay && state != WAIT_VEHICLE
  }

  /**
   * Keeps only same-direction men strictly ahead and picks the nearest of them as myPrev.
   */
  private fun synchToSiblings() {
    blockingSpeed = -1f
    var myPrev: Man? = null

    for (i in 0 until avenue.actors.size) {
      val man2 = avenue.actors[i] as Man
      if (man === man2) continue
      if (man.direction != man2.direction) {
        continue
      }
      if (man2.worldZ == man.worldZ) {
        // overlapping, doesn't matter
        continue
      }
      if (man2.worldZ > man.worldZ != (man.direction == 3)) {
        continue
      }
      if (man2.speed < man.preferredSpeed && (blockingSpeed == -1f || man2.speed < blockingSpeed)) {
        blockingSpeed = man2.speed
      }
      if (myPrev == null || man2.worldZ < myPrev.worldZ == (man2.direction == 3)) {
        myPrev = man2
      }
    }
    val man1 = man
    if (man1 === myPrev) {
      Log2.warning("same man")
    }
    var newPrev: Man? = null
    // A cycle of previousMan links leaves previousMan null.
    if (myPrev != null && myPrev.findInPreviousMen(man, 0)) {
      Log2.warning("myMan prev loop, myMan.z=" + man.worldZ + ", prev.z=" + myPrev.worldZ)
    } else {
      newPrev = myPrev
    }
    man.previousMan = newPrev
    updateSpeed()
  }

  private fun updateSpeed() {
    man.speed = man.preferredSpeed
    if (blockingSpeed != -1f) {
      man.speed = blockingSpeed
    }
    man.updateZSpeed()
  }

  companion object {

    private const val WALK = 1
    private const val WAIT_VEHICLE = 2
  }
}
