package sky.eraser

import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeUtils

/**
 * Finds the first free name for a new authored landscape: "p" and the number after the saved
 * author counter that the check does not report taken. name stays null when none is left.
 */
class FindAvailableLandscapeName(private val check: LandscapeCheck) : Task() {
    /** The name found, null while none is (the task's own name is its label). */
    @get:JvmName("getLandscapeName")
    @set:JvmName("setLandscapeName")
    var name: String? = null
        private set

    /** The number in the name, to be saved as the author counter once the landscape is saved. */
    var authorLandscapeNumber: Long = 0
        private set

    override fun doStart() {
        val result = LandscapeUtils.findLandscapeName { check.hasLandscape(it) }
        if (result != null) {
            name = result.name
            authorLandscapeNumber = result.counter
        }
        done()
    }

    companion object {
        /**
         * The authored landscapes' directory: storage dir 1 below SDK 29, dir 6 otherwise (as
         * LandscapeUtils.authoredLandscapesDir); every attempt looks there.
         */
        fun createLandscapeCheck(saveAttempt: Int): LandscapeCheck {
            val type = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) 1 else 6
            return LandscapeDirectory(type)
        }
    }
}
