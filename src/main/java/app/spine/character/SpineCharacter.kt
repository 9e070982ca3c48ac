/*
 * A walking creature drawn by a Spine skeleton, wrapped in SpineObjectAdapter so the walking actor
 * can drive it. Setup scales it down, sets the walk speed and idle pose, and sets crossfade times
 * between animation pairs, with 0.1 for any pair not listed. A tap plays a jump on a second track
 * on top of whatever track 0 is playing.
 */
package app.spine.character

import creature.WalkingCreatureActor
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.common.Log2
import yo.lib.mp.gl.landscape.core.LandscapeView

class SpineCharacter(landscapeView: LandscapeView, spineObject: SpineObject) :
    WalkingCreatureActor(landscapeView, SpineObjectAdapter(spineObject)) {
    init {
        content.setScale(0.3f)
        walkAnimationName = "walk"
        speed = 500f
        spineObject.setAttachment("mouth", "mouth-grind")
        bodyCon.setAnimationName("profile")
        // Track 0 loops idle before updateHitRect measures the body.
        bodyCon.setAnimation(0, "idle", true, false)
        updateHitRect()
        spineObject.setDefaultMix(0.1f)
        spineObject.setMix("walk", "jump", 0.2f)
        spineObject.setMix("jump", "walk", 0.4f)
        spineObject.setMix("jump", "run", 0.25f)
        spineObject.setMix("walk", "shoot", 0f)
        spineObject.setMix("run", "walk", 0.5f)
        spineObject.state.setListener(EventLogger())
    }

    override fun doTap(e: PixiEvent) {
        // The jump plays once on track 1, leaving track 0 untouched; the empty animation then
        // queued on track 1 lets it mix back out.
        spineObject.setAnimation(1, "jump", false, false, 1f, 0.5f)
        spineObject.setEmptyAnimation(1, true, 0.5f)
    }

    public override fun updateLight() {
        super.updateLight()
        spineObject.setSlotColorTransform("goggles", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
    }

    private val spineObject: SpineObject
        get() = content as SpineObject

    private class EventLogger :
        SpineAnimationStateListener() {
        public override fun onEvent(
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            event: String
        ) {
            // Only events from track 5 are logged.
            if (trackIndex == 5)
                Log2.info("spine event!! $event")
        }
    }
}
