/*
 * Lets the user lift a creature by dragging it upward and, on release above the ground, lets it
 * descend through a ParachuteBehavior sub-script. doStart takes over the creature's script slot
 * and pauses the previous script. It saves the armature's animation name, time scale and play
 * state, then starts the walk animation. doMotion moves the creature with the pointer once an
 * upward vertical drag begins. Finishing puts back the saved animation state and script, unless
 * this script was cancelled.
 */
package yo.lib.gl.creature

import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.script.Script

class DragScript(creature: Creature) : CreatureBehavior(creature) {
    private var savedScript: Script? = null
    private var dragging = false
    private lateinit var dragScreenPoint: PointF2
    private lateinit var startScreenPoint: PointF2
    private lateinit var oldWorldPoint: PointF2
    private var savedTimeScale = 1f
    private var savedAnimation: String? = null
    private var wasPlaying = false
    private var wasAnimationPlaying = false
    private val localStartPoint: PointF2 = PointF2()
    private val localDragPoint: PointF2 = PointF2()

    override fun doFinish() {
        if (this.isCancelled) {
            return
        }

        creature.body.isPlay = wasPlaying
        val armature = checkNotNull(creature.body.currentArmature)
        armature.animation.setTimeScale(savedTimeScale)
        if (wasAnimationPlaying) {
            armature.animation.gotoAndPlay(savedAnimation)
        } else {
            armature.animation.gotoAndStop(savedAnimation)
        }

        creature.script = savedScript
    }

    override fun doMotion(e: PixiEvent) {
        // Events bubble on to other handlers only until dragging begins.
        e.bubbles = !dragging
        if (e.isDownEvent()) {
            dragScreenPoint = PointF2(creature.screenX, creature.screenY)
            // A new press cancels any running parachute sub-script and rebases the drag on the
            // creature's current screen position.
            subScript?.cancel()
        } else if (e.isMoveEvent()) {
            val dragStartPoint = actor.dragStartPoint ?: return
            // A horizontal drag before lifting ends this script instead.
            if (actor.isHorizontalDragged && !dragging) {
                finish()
                return
            }

            // dragging starts once the pointer moves upward
            if (actor.isVerticalDragged && !actor.isHorizontalDragged && e.getY() - dragStartPoint.y < 0) {
                dragging = true
            }

            if (!dragging) return

            localStartPoint.x = dragStartPoint.x
            localStartPoint.y = dragStartPoint.y
            localDragPoint.x = e.getX()
            localDragPoint.y = e.getY()
            val parent = checkNotNull(creature.parent)
            parent.globalToLocal(localStartPoint, localStartPoint)
            parent.globalToLocal(localDragPoint, localDragPoint)
            // The pointer offset in the parent's local space is added to the screen position saved
            // on press. For example, a saved y of 400, a start y of 300 and a pointer y of 250
            // give sy 350 before projection.
            var sx = dragScreenPoint.x + (localDragPoint.x - localStartPoint.x)
            var sy = dragScreenPoint.y + (localDragPoint.y - localStartPoint.y)
            creature.projector?.let {
                sx = it.toLocalX(sx, creature.worldZ)
                sy = it.toLocalY(sy, creature.worldZ)
            }

            // Heights below zero are clamped to 0, and a worldY of exactly 0 counts as ground on
            // release.
            if (sy < 0) sy = 0f
            if (creature.canDragHorizontally) creature.worldX = sx
            creature.worldY = sy
            val armature = creature.body.currentArmature
                ?: throw IllegalStateException("Required value was null.")

            // The animation plays at double speed while the creature is carried.
            armature.animation.setTimeScale(2f)
        } else if (e.isReleaseEvent()) {
            if (creature.worldY == 0f) {
                finish()
                return
            }

            val parachuteScript = ParachuteBehavior(creature, (oldWorldPoint.y))
            // Finishes only when the parachute completes uncancelled, so a press that cancels it
            // mid-fall keeps this script running.
            parachuteScript.onFinishCallbackFun = { s ->
                if (!s.isCancelled) {
                    finish()
                }
            }
            runSubScript(parachuteScript)
        }
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        creature.body.isPlay = play
    }

    override fun doStart() {
        super.doStart()
        // Returns before anything is saved or the script slot is taken.
        if (!creature.canDragUp) {
            cancel()
            return
        }

        savedScript = creature.script
        savedScript?.isPlay = false
        creature.script = this
        dragScreenPoint = PointF2(creature.screenX, creature.screenY)
        startScreenPoint = dragScreenPoint
        oldWorldPoint = PointF2(creature.worldX, creature.worldY)
        val armature = checkNotNull(creature.body.currentArmature)
        savedTimeScale = armature.animation.timeScale
        savedAnimation = armature.animation.animationName

        wasPlaying = creature.body.isPlay
        wasAnimationPlaying = armature.animation.isPlaying
        creature.body.setAnimationName(CreatureBody.WALK_ANIMATION)
        creature.body.startAnimation()
        creature.body.isPlay = isPlay
    }
}
