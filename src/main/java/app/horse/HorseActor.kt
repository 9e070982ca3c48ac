/*
 * Drives a horse sprite built from a stack of pre-rendered movie clip tracks. The companion turns
 * a texture atlas into one MovieClip per entry of a role's clip table, loading every frame by name
 * and setting pivots scaled for the atlas density. The resulting clips are wrapped in a TrackStack
 * that starts on head_down and becomes the actor's content. At runtime headDown and direction
 * choose which stop-walk track createStopWalkFrame plays, and disposal releases the stack.
 */
package app.horse

import rs.lib.mp.gl.actor.Dob
import rs.lib.mp.gl.display.MovieClipVectorSource as ClipSet
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.gl.display.TrackStack
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.TextureAtlas
import app.util.IntFormat

/**
 * The clip names are the track names that selectTrackByName looks up; role 0 matches the large
 * clip table and role 1 the small one in createClips.
 */
class HorseActor(
    val role: Int,
    clips: Array<MovieClip>
) : Dob(buildTrackStack(clips)) {
    /**
     * Chooses the head-down variants in createStopWalkFrame.
     */
    @JvmField
    var headDown = false
    // The facing: 1 left, any other value right; 0 until the part sets it.
    override var direction = 0
        set(value) {
            field = value
            // Dob mirrors the clip by the direction.
            super.direction = value
        }
    @JvmField
    var scale: Float = 1f

    /** The length of a landscape unit on screen (the part's vectorScale); the hit box and area checks are in units. */
    var unitScale = 1f

    /**
     * Frames are looked up as name, an underscore and IntFormat.formatIndex of each index in 0
     * until frameCount.
     */
    class ClipSpec(
        val name: String,
        val frameCount: Int
    )

    companion object {
        /**
         * Both tables list the same 14 clip names and differ only in frame counts, so the track
         * names are the same for either role.
         */
        private val smallClips = arrayOf(
            ClipSpec("graze_left", 51),
            ClipSpec("graze_right", 51),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 31),
            ClipSpec("start_walk_head_down_right", 31),
            ClipSpec("stop_walk_head_down_left", 31),
            ClipSpec("stop_walk_head_down_right", 31),
            ClipSpec("start_walk_left", 15),
            ClipSpec("start_walk_right", 15),
            ClipSpec("stop_walk_left", 29),
            ClipSpec("stop_walk_right", 29),
            ClipSpec("turn", 283),
            ClipSpec("walk", 49),
            ClipSpec("walk_head_down", 101)
        )

        private val largeClips = arrayOf(
            ClipSpec("graze_left", 81),
            ClipSpec("graze_right", 81),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 25),
            ClipSpec("start_walk_head_down_right", 24),
            ClipSpec("stop_walk_head_down_left", 25),
            ClipSpec("stop_walk_head_down_right", 25),
            ClipSpec("start_walk_left", 16),
            ClipSpec("start_walk_right", 16),
            ClipSpec("stop_walk_left", 16),
            ClipSpec("stop_walk_right", 15),
            ClipSpec("turn", 161),
            ClipSpec("walk", 33),
            ClipSpec("walk_head_down", 81)
        )

        /**
         * The stack starts on the head_down track.
         */
        private fun buildTrackStack(clips: Array<MovieClip>): TrackStack {
            val stack = TrackStack(clips)
            stack.name = "horse_track_stack"
            stack.selectTrackByName("head_down")
            return stack
        }

        fun getSmallClipSpecs(): Array<ClipSpec> {
            return smallClips
        }

        /** The clips of a role, shared by its horses (see [createClips]). */
        fun createSource(role: Int, atlas: TextureAtlas?): ClipSet? = createClips(role, atlas)

        fun getLargeClipSpecs(): Array<ClipSpec> {
            return largeClips
        }

        /**
         * Returns null without an atlas, throws for a role other than 0 or 1, and throws on the
         * first frame missing from the atlas.
         */
        fun createClips(role: Int, atlas: TextureAtlas?): ClipSet? {
            if (atlas == null) {
                return null
            }
            val clips = ArrayList<MovieClip>()
            val clipSpecs = when (role) {
                0 -> getLargeClipSpecs()
                1 -> getSmallClipSpecs()
                else -> throw IllegalStateException("Unexpected role=$role")
            }
            for (clip in clipSpecs) {
                val frames = ArrayList<RenderTextureDrawer>()
                for (i in 0 until clip.frameCount) {
                    val frame = atlas.findByName("${clip.name}_${IntFormat.formatIndex(i)}") ?: throw IllegalStateException("Required value was null.")
                    frames.add(frame)
                }
                val clipInstance = MovieClip(frames.toTypedArray())
                clipInstance.name = clip.name
                // Pivots are given for density id 1 and rescaled by the ratio of the atlas's
                // density scale to that one; a density id of -1 leaves the scale at 1.
                val densityId = frames[0].source.getDensityId()
                val scale = if (densityId != -1) {
                    ScreenDensity.INSTANCE.getScale(densityId) / ScreenDensity.INSTANCE.getScale(1)
                } else 1f
                // With scale 1, role 0 gets factor 0.5 and pivot (14.25, 28), with turn moving
                // pivotX to 19.75; role 1 gets factor 0.25 and pivot (14.75, 20), with turn giving
                // (22.75, 19.5).
                if (role == 0) {
                    val factor = 0.5f * scale
                    clipInstance.pivotX = 28.5f * factor
                    clipInstance.pivotY = 56f * factor
                    if (clip.name == "turn") {
                        clipInstance.pivotX += 11f * factor
                    }
                } else if (role == 1) {
                    val factor = 0.25f * scale
                    clipInstance.pivotX = 59f * factor
                    clipInstance.pivotY = 80f * factor
                    if (clip.name == "turn") {
                        clipInstance.pivotX += 32f * factor
                        clipInstance.pivotY -= 2f * factor
                    }
                }
                clips.add(clipInstance)
            }
            return ClipSet(clips.toTypedArray())
        }
    }

    /**
     * The content given to Dob at construction is a TrackStack, which this cast relies on.
     */
    val trackStack: TrackStack
        get() = content as TrackStack

    /**
     * Picks one of four stop-walk tracks by headDown and direction (1 meaning left), selects it on
     * the stack right away and wraps its player in a TrackScript. E.g. headDown true with
     * direction 0 selects stop_walk_head_down_right.
     */
    fun createStopWalkFrame(): TrackScript {
        val trackName = if (headDown) {
            if (direction == 1) {
                "stop_walk_head_down_left"
            } else {
                "stop_walk_head_down_right"
            }
        } else if (direction == 1) {
            "stop_walk_left"
        } else {
            "stop_walk_right"
        }
        val player = trackStack.selectTrackByName(trackName)
        return TrackScript(player)
    }

    override fun doBeforeChildrenDispose() {
        // The track stack is disposed before the children are.
        trackStack.dispose()
    }
}
